/*
 * Implementers get a default toJSON that serializes them with Gson.
 */
package com.talvirel.installer.common.extentions

import com.google.gson.Gson

interface JSONConvertable {
    fun toJSON() : String = Gson().toJson(this)
}
