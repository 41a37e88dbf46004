package com.talvirel.installer.common.web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.talvirel.installer.ui.web.WebViewFragment

class MyWebChromeClient(val fragment: WebViewFragment)
    : WebChromeClient() {
    override fun onShowFileChooser(
        mWebView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        fragment.setUploadMsg(filePathCallback)
        // Built from the page's file input settings, such as accepted types.
        val intent = fileChooserParams.createIntent()
        try {
            fragment.startActivityForResult(intent, WebViewFragment.REQUEST_SELECT_FILE)
        } catch (e: Exception) {
            // Nothing could be opened to pick a file: the page is answered with none at once.
            fragment.uploadMessage = null
            filePathCallback.onReceiveValue(null)
        }
        // True means the callback is answered: above, or later from the result returned under
        // REQUEST_SELECT_FILE.
        return true
    }

}
