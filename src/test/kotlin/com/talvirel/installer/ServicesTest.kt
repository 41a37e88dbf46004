package com.talvirel.installer

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Environment
import com.talvirel.installer.common.NService
import com.talvirel.installer.service.DownloadService
import com.talvirel.installer.service.MyJobIntentService
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.web.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Host.start()
        // FileDownloader is set up by MainActivity on a real start.
        Robolectric.buildActivity(MainActivity::class.java).create()
    }
    @After fun tearDown() = CatalogServer.uninstall()

    private fun downloadIntent(type: Class<*>, name: String) = Intent(app, type)
        .putExtra("url", "https://catalog.example/files/$name")
        .putExtra("path", File(Environment.getExternalStorageDirectory(), "Services").path)
        .putExtra("filename", name)

    @Test
    fun notificationServicePostsDownloadNotificationFromExtras() {
        val intent = Intent(app, NService::class.java).putExtra("title", "big-game.apk").putExtra("msg", "big-game.apk")
            .putExtra("percent", 45).putExtra("kb", 3L).putExtra("size", 12.345).putExtra("timeEnd", 150L).putExtra("id", 9)
        Robolectric.buildService(NService::class.java, intent).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(9)
        assertEquals("big-game.apk", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("45 %", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("3МБ/c /12.35 Mb", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals("Осталось 2 мин", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!![0].toString())
    }

    @Test
    fun downloadServiceSavesFileAndStops() {
        Robolectric.buildService(DownloadService::class.java, downloadIntent(DownloadService::class.java, "big-game.apk"))
            .create().startCommand(0, 1)
        val file = File(Environment.getExternalStorageDirectory(), "Services/big-game.apk")
        Host.waitFor("download service stopped") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
        assertEquals(2500000L, file.length())
    }

    @Test
    fun jobIntentServiceSavesFileAndStops() {
        val work = downloadIntent(MyJobIntentService::class.java, "installer-2.6.0.apk")
        MyJobIntentService.enqueueWork(app, work)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(MyJobIntentService::class.java.name, job.service.className)
        // The system's part: JobScheduler binds the service and its worker thread runs onHandleWork.
        val service = Robolectric.buildService(MyJobIntentService::class.java).create().get()
        val handle = MyJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        Thread { handle.invoke(service, work) }.apply { start(); join() }
        Host.waitFor("job stopped the download service") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
        assertEquals(4096L, File(Environment.getExternalStorageDirectory(), "Services/installer-2.6.0.apk").length())
    }
}
