package com.talvirel.installer.ui.web

import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.annotation.RequiresApi

class WebViewChromeClient : WebChromeClient() {
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPermissionRequest(request: PermissionRequest?) {
        super.onPermissionRequest(request)
        request!!.grant(request.resources)
    }
}
