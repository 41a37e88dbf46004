package com.talvirel.installer.sai.utils.saf

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.text.TextUtils
import java.nio.charset.StandardCharsets

object FileUtils {
    /**
     * Turns an external-storage documents URI into a directory path ending in a slash: the primary
     * volume maps to the external storage directory, another volume to /storage/<volume id>.
     * Throws IllegalArgumentException for any other document.
     */
    @JvmStatic
    fun getFullPathFromContentUri(context: Context, uri: Uri): String {
        require(uri.authority == "com.android.externalstorage.documents") { "Not a storage document: $uri" }
        val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
        val relative = parts.getOrElse(1) { "" }.trim('/')
        val volume = if (parts[0].equals("primary", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().path
        } else {
            "/storage/" + parts[0]
        }
        return if (relative.isEmpty()) "$volume/" else "$volume/$relative/"
    }

    @JvmStatic
    fun buildValidFatFilename(name: String): String {
        if (TextUtils.isEmpty(name) || "." == name || ".." == name) {
            return "(invalid)"
        }
        val res = StringBuilder(name.length)
        for (i in 0 until name.length) {
            val c = name[i]
            if (isValidFatFilenameChar(c)) {
                res.append(c)
            } else {
                res.append('_')
            }
        }

        trimFilename(res, 255)
        return res.toString()
    }

    /**
     * Trim the target file name so that it does not exceed the given limit in UTF-8
     * byte length. A trimmed name gets "..." in its middle.
     *
     * @param res       target file name.
     * @param sizeLimit expected byte size limit.
     */
    private fun trimFilename(res: StringBuilder, sizeLimit: Int) {
        var fileName = res.toString()
        var sizeDiff = fileName.toByteArray(StandardCharsets.UTF_8).size - sizeLimit
        if (sizeDiff > 0) {
            while (sizeDiff > 0) {
                res.deleteCharAt(res.length / 2)
                fileName = res.toString()
                sizeDiff = fileName.toByteArray(StandardCharsets.UTF_8).size - sizeLimit + 3
            }
            res.insert(res.length / 2, "...")
        }
    }

    private fun isValidFatFilenameChar(c: Char): Boolean {
        return if (0x00.toChar() <= c && c <= 0x1F.toChar()) {
            false
        } else when (c) {
            '"', '*', '/', ':', '<', '>', '?', '\\', '|', 0x7F.toChar() -> false
            else -> true
        }
    }
}
