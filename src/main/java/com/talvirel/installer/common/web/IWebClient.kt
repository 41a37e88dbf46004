/*
 * Declares a single callback that takes an HTML string.
 */
package com.talvirel.installer.common.web

interface IWebClient {
    fun callbackJS(html: String)
}
