/*
 * Tests the background services directly through Robolectric's service controllers. NService turns
 * intent extras into a download notification. DownloadService and MyJobIntentService fetch a file
 * from CatalogServer into a folder given by the intent, then stop DownloadService. The tests also
 * cover a restart scheduled on task removal, a sticky start with no intent, and a download whose
 * target folder cannot be made. MyJobIntentService's onHandleWork is called by reflection on its
 * own thread, standing in for the work that JobScheduler runs.
 */
package com.talvirel.installer

import android.app.Notification
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Environment
import com.talvirel.installer.common.NService
import com.talvirel.installer.service.DownloadService
import com.talvirel.installer.service.MyJobIntentService
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.web.MainActivity
import com.talvirel.installer.ui.web.WebViewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    /**
     * Builds a download request for the given service class: the file's URL on CatalogServer, the
     * Services folder as the target, and the file name.
     */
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
        // A percent of 45 shows as the text 45 %.
        assertEquals("45 %", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // kb 3 shows as a speed of 3 per second, and size 12.345 is rounded to two places as
        // 12.35.
        assertEquals("3МБ/c /12.35 Mb", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        // timeEnd 150 shows as 2 minutes left in the first text line.
        assertEquals("Осталось 2 мин", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!![0].toString())

        // The final notification, with no percent, keeps nothing of the progress before it.
        Robolectric.buildService(NService::class.java, Intent(app, NService::class.java).putExtra("title", "big-game.apk")
            .putExtra("msg", "big-game.apk").putExtra("id", 9)).create().startCommand(0, 2)
        val done = shadowOf(manager).getNotification(9)
        // Without a percent, the notification has a progress maximum of 0, so no progress bar.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals("big-game.apk", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(done.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    }

    @Test
    fun downloadServiceSavesFileAndStops() {
        val intent = downloadIntent(DownloadService::class.java, "big-game.apk")
        val controller = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        val file = File(Environment.getExternalStorageDirectory(), "Services/big-game.apk")
        // The service stops itself once the download ends, and the saved file has the full
        // 2,500,000 bytes.
        Host.waitFor("download service stopped") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
        assertEquals(2500000L, file.length())
        assertEquals(0, WebViewFragment.dwnsCounter)

        // Removed from recents, it sets its restart with the same download.
        controller.get().onTaskRemoved(Intent())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(intent.getStringExtra("url"), shadowOf(alarm.operation).savedIntent.getStringExtra("url"))
        // A sticky restart comes without an intent; a start for a file already there completes at once.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2))
        // The same file is already there, so this start ends with a stop and nothing is left
        // counted in dwnsCounter.
        controller.withIntent(intent).startCommand(0, 3)
        Host.waitFor("download service stopped again") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
        assertEquals(0, WebViewFragment.dwnsCounter)
    }

    @Test
    fun servicesEndDownloadsThatFailBeforeStarting() {
        // A file stands where the download folder would be made.
        val blocker = File(Environment.getExternalStorageDirectory(), "Blocked").apply { writeText("-") }
        val path = File(blocker, "Games").path
        // Making the download folder fails on the blocking file, and the service still stops.
        Robolectric.buildService(DownloadService::class.java, downloadIntent(DownloadService::class.java, "big-game.apk")
            .putExtra("path", path)).create().startCommand(0, 1)
        Host.waitFor("download service stopped") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }

        val work = downloadIntent(MyJobIntentService::class.java, "installer-2.6.0.apk").putExtra("path", path)
        val service = Robolectric.buildService(MyJobIntentService::class.java).create().get()
        // onHandleWork is not public, so it is called by reflection on a separate thread, and join
        // waits for it to return.
        val handle = MyJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        Thread { handle.invoke(service, work) }.apply { start(); join() }
        // The job stops DownloadService even when its own download fails before starting.
        Host.waitFor("job stopped the download service") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
        assertEquals(0, WebViewFragment.dwnsCounter)
    }

    @Test
    fun jobIntentServiceSavesFileAndStops() {
        val work = downloadIntent(MyJobIntentService::class.java, "installer-2.6.0.apk")
        MyJobIntentService.enqueueWork(app, work)
        // enqueueWork schedules exactly one job; single fails if there is none or more than one.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(MyJobIntentService::class.java.name, job.service.className)
        // The system's part: JobScheduler binds the service and its worker thread runs onHandleWork.
        val service = Robolectric.buildService(MyJobIntentService::class.java).create().get()
        val handle = MyJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        Thread { handle.invoke(service, work) }.apply { start(); join() }
        Host.waitFor("job stopped the download service") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
        // The job's download saves the 4096-byte installer into the Services folder.
        assertEquals(4096L, File(Environment.getExternalStorageDirectory(), "Services/installer-2.6.0.apk").length())
    }
}
