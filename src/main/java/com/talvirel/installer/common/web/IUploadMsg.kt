package com.talvirel.installer.common.web

import android.net.Uri
import android.webkit.ValueCallback

/**
 * MyWebChromeClient casts its fragment to this type and hands the chooser callback to set1.
 */
interface IUploadMsg {
    fun set1(filePathCallback: ValueCallback<Array<Uri>>)
}
