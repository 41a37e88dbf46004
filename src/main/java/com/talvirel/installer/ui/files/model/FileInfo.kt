/*
 * Describes one listed file; apkInfo, cacheInfo and ApksName are optional and default to null.
 */
package com.talvirel.installer.ui.files.model

data class FileInfo(
    var path: String,
    var lastModified: Long,
    var size: Long,
    var type: FileType,
    var apkInfo: ApkInfo? = null,
    var cacheInfo: CacheInfo? = null,
    var ApksName: String? = null,
)
