/*
 * Lists the kinds of cache a CacheInfo entry can be classified as.
 */
package com.talvirel.installer.ui.files.model

enum class CacheType {
    OBB,
    DATA,
    COMBO,
    UNKNOWN,
}
