package com.talvirel.installer.common.web

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs every request URL to stdout, then passes the request on with the given user agent.
 */
class UserAgentInterceptor(private val userAgent: String, private val useDarkTheme: Boolean = false) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        println("myurl: " + chain.request().url)
        return chain.proceed(
                chain.request().newBuilder()
                        .header("User-Agent", userAgent)
                        .build()
        )
    }
}
