package com.talvirel.installer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.db.DownloadItem
import com.talvirel.installer.ui.files.ActivityActiveDownloaded
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import com.talvirel.installer.ui.web.WebViewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private lateinit var server: CatalogServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    private fun rows() = App.database!!.downloadDao().allDownloads

    private fun badge(main: android.app.Activity) = (main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        .navigationIcon as BadgeDrawerArrowDrawable)

    @Test
    fun webDownloadsQueueOneAfterAnotherWithCountAndNotification() {
        val main = Host.launchPastSplash()
        val web = main.findViewById<WebView>(R.id.webview)
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("https://catalog.example/files/big-game.apk", "ua", null, "application/vnd.android.package-archive", 2500000)
        listener.onDownloadStart("https://catalog.example/files/installer-2.6.0.apk", "ua",
            "attachment; filename=\"update.apk\"", "application/vnd.android.package-archive", 4096)
        assertEquals(listOf("big-game.apk", "update.apk"), rows().map { it.fileName })
        assertEquals("2", main.findViewById<TextView>(R.id.txt_count).text.toString())
        assertTrue(badge(main).isEnabled)

        val folder = File(Environment.getExternalStorageDirectory(), "Download")
        val percents = mutableSetOf<Int>()
        Host.waitFor("both files") { rows().mapTo(percents) { it.progress }; File(folder, "installer-2.6.0.apk").length() == 4096L }
        assertTrue(percents.toString(), percents.any { it in 1..99 })
        Host.waitFor("queue empty") { rows().isEmpty() && WebViewFragment.dwnsCounter == 0 }
        Host.idle(200)
        assertEquals(2500000L, File(folder, "big-game.apk").length())
        assertEquals(listOf("/files/big-game.apk", "/files/installer-2.6.0.apk"), server.requests.filter { it.startsWith("/files/") }.distinct())
        assertFalse(badge(main).isEnabled)
        assertEquals(View.GONE, main.findViewById<View>(R.id.txt_count).visibility)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertTrue(titles.toString(), titles.any { it == "big-game.apk" || it == "update.apk" })
    }

    @Test
    fun failingUrlEndsWorkAsFailedAndClearsCount() {
        val main = Host.launchPastSplash()
        shadowOf(main.findViewById<WebView>(R.id.webview)).downloadListener
            .onDownloadStart("https://catalog.example/files/missing.apk", "ua", null, "application/octet-stream", 0)
        assertTrue(badge(main).isEnabled)
        val work = WorkManager.getInstance(main)
        Host.waitFor("failed work") { work.getWorkInfosForUniqueWork("ANY_WORK").get().firstOrNull()?.state == WorkInfo.State.FAILED }
        Host.waitFor("count cleared") { WebViewFragment.dwnsCounter == 0 && !badge(main).isEnabled }
        assertTrue(App.idsDownloadList.isEmpty())
    }

    @Test
    fun downloadsScreenShowsActiveLastRowAndRemoves() {
        val dao = App.database!!.downloadDao()
        dao.insertUrl(DownloadItem("https://catalog.example/files/installer-2.6.0.apk", "update.apk", 0, "0", "0"))
        dao.insertUrl(DownloadItem("https://catalog.example/files/big-game.apk", "big-game.apk", 40, "1,5 Mb/s", "3 сек"))
        for (id in listOf(76, 77)) {
            App.appInstance.addIdDownload(id)
            App.appInstance.addPathDownload(File(Environment.getExternalStorageDirectory(), "Download").path)
        }
        val main = Host.launchPastSplash()
        main.findViewById<NavigationView>(R.id.nvView).menu.performIdentifierAction(R.id.downloadable_item, 0)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == ActivityActiveDownloaded::class.java.name }
        val controller = Robolectric.buildActivity(ActivityActiveDownloaded::class.java, intent).setup()
        val screen = controller.get()
        Host.idle()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        assertEquals("big-game.apk", row(1).findViewById<TextView>(R.id.title_file).text.toString())
        assertEquals("1,5 Mb/s – 40%, Осталось 3 сек", row(1).findViewById<TextView>(R.id.nameTextViewID2).text.toString())
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.progressBar2).visibility)
        assertEquals(screen.getString(R.string.stack), row(0).findViewById<TextView>(R.id.nameTextViewID2).text.toString())
        assertEquals(View.INVISIBLE, row(0).findViewById<View>(R.id.progressBar2).visibility)
        // The polling pass writes the active row's line, and goes on after the screen was left and came back.
        val line = "0.0 МБ/с – 0%, Осталось 0 мин."
        Host.waitFor("progress line") { row(1).findViewById<TextView>(R.id.txt_progress).text.toString() == line }
        controller.pause()
        row(1).findViewById<TextView>(R.id.txt_progress).text = ""
        controller.resume()
        Host.waitFor("progress line after resume") { row(1).findViewById<TextView>(R.id.txt_progress).text.toString() == line }

        row(0).findViewById<View>(R.id.imageView1ID2).performClick()
        Host.idle()
        assertEquals(listOf("big-game.apk"), rows().map { it.fileName })
        assertEquals(screen.getString(R.string.download_removed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(77), App.idsDownloadList)

        screen.findViewById<View>(R.id.btn_to_up).performClick()
        assertTrue(screen.isFinishing)
        controller.pause()
    }
}
