package com.talvirel.installer.common.comparator

import com.talvirel.installer.ui.files.model.FileInfo
import com.talvirel.installer.ui.files.model.FileType

/**
 * filesInfo supplies the APK names used to sort cache entries.
 */
class ComparatorName(private val filesInfo: ArrayList<FileInfo>, val reverse: Boolean = false) : Comparator<FileInfo?> {
    override fun compare(left: FileInfo?, right: FileInfo?): Int {
        val leftKey = sortKey(left)
        val rightKey = sortKey(right)
        // A null key sorts before any name, so the order stays consistent.
        return compareValues(leftKey, rightKey)
    }

    // Cache entries are sorted by the name of the APK with the matching package, if there is one
    private fun sortKey(file: FileInfo?) = when (file?.type) {
        FileType.APK -> file.apkInfo?.name
        FileType.CACHE -> {
            var result: String? = null
            // Every entry is scanned, so the last APK whose package name matches supplies the key.
            for (info in filesInfo) {
                if (info.apkInfo?.packageName == file.cacheInfo?.name) {
                    result = info.apkInfo?.name
                }
            }
            result ?: file.cacheInfo?.name
        }
        else -> file?.path
    }

    override fun equals(other: Any?): Boolean = false

    override fun hashCode(): Int = filesInfo.hashCode()
}
