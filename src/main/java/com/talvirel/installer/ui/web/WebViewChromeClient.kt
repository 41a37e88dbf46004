package com.talvirel.installer.ui.web

import android.net.Uri
import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.annotation.RequiresApi
import com.talvirel.installer.App
import com.talvirel.installer.R

class WebViewChromeClient : WebChromeClient() {
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPermissionRequest(request: PermissionRequest?) {
        // Only the catalogue's own pages are granted; any other origin gets the base denial.
        if (request!!.origin.host == Uri.parse(App.appInstance.getString(R.string.link_talvirel)).host) {
            request.grant(request.resources)
        } else super.onPermissionRequest(request)
    }
}
