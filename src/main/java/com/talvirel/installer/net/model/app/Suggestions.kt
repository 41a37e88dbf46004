/*
 * Model that pairs a suggestion's text and image with its detailed Data.
 */
package com.talvirel.installer.net.model.app

data class Suggestions (
    val value : String,
    val data : Data,
    val img: String
)
