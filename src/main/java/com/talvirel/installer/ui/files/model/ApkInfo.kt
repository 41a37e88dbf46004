/*
 * Holds an APK's icon and metadata, with "?" and "unknown" as default text values.
 */
package com.talvirel.installer.ui.files.model

import android.graphics.drawable.Drawable

data class ApkInfo(
    var iconDrawable: Drawable,
    var version: String = "?",
    var name: String = "unknown",
    var packageName: String = "unknown",
)
