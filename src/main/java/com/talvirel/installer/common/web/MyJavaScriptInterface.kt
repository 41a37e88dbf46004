/*
 * Exposes a method to page scripts that shows the given HTML text in a dialog.
 */
package com.talvirel.installer.common.web

import android.app.AlertDialog
import android.content.Context
import android.webkit.JavascriptInterface

class MyJavaScriptInterface(private val ctx: Context) {

    /**
     * Only methods with this annotation can be called from JavaScript.
     */
    @JavascriptInterface
    fun showHTML(html: String?) {
        // The dialog cannot be dismissed by back or outside taps, so only OK closes it.
        AlertDialog.Builder(ctx).setTitle("HTML").setMessage(html)
            .setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show()
    }
}
