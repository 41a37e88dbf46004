/*
 * Gson model of one suggestion's details, with each field read from the JSON key of the same name,
 * except weight, which is read from "weight()".
 */
package com.talvirel.installer.net.model.app

import com.google.gson.annotations.SerializedName

data class Data (
    val id : Int,
    val title : String,
    val icon : String,
    val hash : String,
    val alias : String,
    val os_alias : String,
    val subdomain : Int,
    @SerializedName("weight()")
    val weight : Int,
    val len : Int,
    val llen : Int,
    val sort_weight : Int,
    val sort_weight_ord : Int,
    val url : String
)
