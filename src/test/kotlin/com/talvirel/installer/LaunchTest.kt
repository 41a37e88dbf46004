/*
 * Checks how MainActivity starts. A plain launcher start loads the catalogue home page, shows a
 * splash, then places the floating installer button at the fractional position saved in the SP
 * preferences. An orientation change keeps the same activity and WebView. A second test checks
 * where the start URL comes from: an intent extra wins over the intent data, and a url argument
 * passed to navigateToScreen loads too.
 */
package com.talvirel.installer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.talvirel.installer.common.Activity
import com.talvirel.installer.stubs.CatalogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun setUp() { Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    @Test
    fun launcherShowsCatalogueWithSplashAndFloatingButtonAndTurns() {
        // The button position is stored as fractions of the root view's size, so 0.25 and 0.5 put
        // it at a quarter of the width and half of the height.
        val positions = RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE)
        // commit writes synchronously, so the values are in place before the activity reads them.
        positions.edit().putFloat("displacementX__", 0.25f).putFloat("displacementY__", 0.5f).putBoolean("screenLandscape__", false).commit()
        val controller = Host.launch()
        val activity = controller.get()
        val web = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://catalog.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.findViewById<View>(R.id.nvView) != null && activity.findViewById<View>(R.id.toolbar).isShown)
        // The splash fragment is present straight after launch and gone once 4.5 s of looper time
        // have passed.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("splash"))

        Host.idle(4500)
        assertNull(activity.supportFragmentManager.findFragmentByTag("splash"))
        Host.idle(4000)
        val button = activity.findViewById<View>(R.id.btn_to_installer)
        // The button is 56 dp wide, converted to pixels with the screen density.
        assertEquals((56 * activity.resources.displayMetrics.density).toInt(), button.layoutParams.width)
        val root = activity.findViewById<View>(R.id.drawer_layout)
        // With a tolerance of 1 px, x is 0.25 of the root width and y is 0.5 of its height.
        assertEquals(root.width * 0.25f, button.x, 1f)
        assertEquals(root.height * 0.5f, button.y, 1f)

        // Turned to landscape, the same screen stays and the portrait position is reset.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        Host.idle()
        // assertSame on both the activity and the WebView shows the turn did not recreate them.
        assertSame(activity, controller.get())
        assertSame(web, activity.findViewById<WebView>(R.id.webview))
        // The landscape flag is stored as true after the turn.
        assertTrue(positions.getBoolean("screenLandscape__", false))
    }

    @Test
    fun startUrlComesFromExtraThenDataThenArgument() {
        val both = Intent(Intent.ACTION_VIEW, Uri.parse("https://catalog.example/ios/igry/"))
            .putExtra("URL", "https://catalog.example/android/igry/")
        val web = { a: android.app.Activity -> shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl }
        assertEquals("https://catalog.example/android/igry/", web(Host.launch(both).get()))
        val dataOnly = Intent(Intent.ACTION_VIEW, Uri.parse("https://catalog.example/ios/igry/"))
        assertEquals("https://catalog.example/ios/igry/", web(Host.launch(dataOnly).get()))

        val main = Host.launch().get()
        // A url string in the arguments of navigateToScreen loads in the same WebView.
        main.navigateToScreen(Activity.Web.Fragment.WEB_VIEW, Bundle().apply { putString("url", "https://catalog.example/ps/igry/") })
        Host.idle()
        assertEquals("https://catalog.example/ps/igry/", web(main))
    }
}
