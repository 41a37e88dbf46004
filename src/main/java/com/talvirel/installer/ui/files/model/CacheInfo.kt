/*
 * Pairs a cache entry's name with its CacheType classification.
 */
package com.talvirel.installer.ui.files.model

data class CacheInfo(
    var name: String,
    var cacheType: CacheType,
)
