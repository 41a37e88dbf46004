/*
 * Checks the account header. Header HTML, as the page's script would report it, is fed to the
 * HTMLOUT JavaScript interface; the avatar, the notification counter and the bell appear, and the
 * sign-in item hides. The test then finishes a logout page load through the WebViewClient and
 * checks that the views revert and the preference flags change.
 */
package com.talvirel.installer

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.pixplicity.easyprefs.library.Prefs
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.web.WebViewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageHeaderTest {
    /**
     * Keeps CatalogServer's request log, used to confirm the avatar was fetched.
     */
    private lateinit var server: CatalogServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    @Test
    fun signedInHeaderShowsCountersAndAvatarAndLogoutHidesThem() {
        val main = Host.launchPastSplash()
        val web = main.findViewById<WebView>(R.id.webview)
        main.findViewById<View>(R.id.sign_item).performClick()
        assertEquals("https://catalog.example/login/", shadowOf(web).lastLoadedUrl)

        // The header carries an avatar image, a notification counter of 3 and a message counter of
        // 0.
        val header = """<a><img id="m-app-user_avatar" src="https://catalog.example/img/icon.png"></a>
            <span id="m-app-noty_counter">3</span><span id="m-app-msg_counter">0</span>"""
        (shadowOf(web).getJavascriptInterface("HTMLOUT") as WebViewFragment.MyJavaInterface).processHTML("<head>$header</head>")
        val person = main.findViewById<ImageView>(R.id.img_person)
        val notify = main.findViewById<TextView>(R.id.txt_notify_count)
        // The header is applied asynchronously, so the test waits until the icons are visible.
        Host.waitFor("account icons") { person.visibility == View.VISIBLE && notify.visibility == View.VISIBLE }
        assertEquals("3", notify.text.toString())
        // A counter of 0 keeps the message badge INVISIBLE, while the counter of 3 is shown.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.txt_message_count).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.img_bell).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.sign_item).visibility)
        assertEquals("visible", Prefs.getString("user", ""))
        // The avatar URL from the header is fetched from CatalogServer.
        Host.waitFor("avatar") { server.requests.contains("/img/icon.png") }

        // Finishing a load of the logout URL signs the user out.
        shadowOf(web).webViewClient.onPageFinished(web, "https://catalog.example/logout")
        assertEquals(View.GONE, person.visibility)
        assertEquals(View.INVISIBLE, notify.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.sign_item).visibility)
        // Logout sets these three preferences to visible, gone and ok respectively.
        assertEquals(listOf("visible", "gone", "ok"), listOf("logout", "user", "signout").map { Prefs.getString(it, "") })
    }
}
