package com.talvirel.installer.common.web

import android.net.Uri
import android.webkit.ValueCallback

/**
 * MyWebChromeClient hands the chooser callback of its fragment to setUploadMsg.
 */
interface IUploadMsg {
    fun setUploadMsg(filePathCallback: ValueCallback<Array<Uri>>)
}
