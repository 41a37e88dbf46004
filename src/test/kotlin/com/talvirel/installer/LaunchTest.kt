package com.talvirel.installer

import android.view.View
import android.webkit.WebView
import com.talvirel.installer.stubs.CatalogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun setUp() { Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    @Test
    fun launcherShowsCatalogueWithSplashAndFloatingButton() {
        val activity = Host.launch().get()
        val web = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://catalog.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.findViewById<View>(R.id.nvView) != null && activity.findViewById<View>(R.id.toolbar).isShown)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("splash"))

        Host.idle(6500)
        assertNull(activity.supportFragmentManager.findFragmentByTag("splash"))
        val button = activity.findViewById<View>(R.id.btn_to_installer)
        assertEquals((56 * activity.resources.displayMetrics.density).toInt(), button.layoutParams.width)
    }
}
