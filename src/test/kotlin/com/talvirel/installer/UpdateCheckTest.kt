package com.talvirel.installer

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.talvirel.installer.stubs.CatalogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private lateinit var server: CatalogServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    @Test
    fun newerBuildShowsPanelAndApplyDownloadsAndOpensInstaller() {
        val main = Host.launch().get()
        val panel = main.findViewById<View>(R.id.fr)
        Host.waitFor("update panel") { panel.visibility == View.VISIBLE }
        assertEquals("2.6.0", main.findViewById<TextView>(R.id.newver).text.toString())
        assertEquals("2.5.9", main.findViewById<TextView>(R.id.oldver).text.toString())
        assertEquals("Новый список загрузок; исправления", main.findViewById<TextView>(R.id.desc).text.toString())

        main.findViewById<View>(R.id.btn_upd_ignore).performClick()
        assertEquals(View.INVISIBLE, panel.visibility)

        main.findViewById<View>(R.id.btn_upd_apply).performClick()
        assertEquals(View.GONE, panel.visibility)
        var opened: Intent? = null
        Host.waitFor("installer intent") {
            opened = shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: opened
            opened != null
        }
        val file = File(Environment.getExternalStorageDirectory(), "Download/installer-2.6.0.apk")
        assertEquals(4096L, file.length())
        assertEquals("content", opened!!.data!!.scheme)
        assertEquals("com.talvirel.installer.provider", opened!!.data!!.authority)
        assertTrue(opened!!.data!!.path!!.endsWith("/Download/installer-2.6.0.apk"))
    }

    @Test
    fun olderBuildShowsNoPanel() {
        server.data.getAsJsonObject("update").addProperty("timestamp", "1600000000")
        val main = Host.launch().get()
        Host.waitFor("update check") { server.requests.contains("/apk/json/") }
        Host.idle(500)
        assertEquals(View.GONE, main.findViewById<View>(R.id.fr).visibility)
    }
}
