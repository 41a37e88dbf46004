/*
 * Parses a JSON string into T with Gson, reversing toJSON.
 */
package com.talvirel.installer.common.extentions

import com.google.gson.Gson

inline fun <reified T : JSONConvertable> String.toObject(): T {
    val gson = Gson()
    return gson.fromJson(this, T::class.java)
}
