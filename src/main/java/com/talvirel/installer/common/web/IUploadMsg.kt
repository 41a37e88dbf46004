package com.talvirel.installer.common.web

import android.net.Uri
import android.webkit.ValueCallback

/**
 * MyWebChromeClient hands the page's chooser callback to its fragment through setUploadMsg.
 */
interface IUploadMsg {
    fun setUploadMsg(filePathCallback: ValueCallback<Array<Uri>>)
}
