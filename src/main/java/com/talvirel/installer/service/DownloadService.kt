/*
 * Downloads one file per start command through FileDownloader, taking the source from the "url"
 * extra and the target from "path" and "filename", and reports progress in a notification keyed by
 * the download task id. The anonymous FileDownloadListener keeps timing and size fields shared
 * between its callbacks. started() must run before progress() reads fName. completed() or error()
 * cancels the notification, lowers WebViewFragment.dwnsCounter when started() had raised it, and
 * stops the service. The last start intent is kept so that onTaskRemoved can schedule the same
 * download again one second later.
 */
package com.talvirel.installer.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.ui.web.WebViewFragment
import java.text.DecimalFormat
import com.talvirel.installer.common.web.WrapperDownloadListener

/**
 * Скачивает файл на устройство
 */
class DownloadService : Service() {

    /**
     * Holds the service itself; completed() and error() build their stop intents from it.
     */
    var context: Context = this
    /** The start that is running, handed on again when the service is restarted. */
    private var startIntent: Intent? = null

    /**
     * The service is only started, never bound, so binding gets no interface.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Each delivered intent starts a further download and replaces startIntent, so a restart after
     * the task is removed repeats only the latest request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed comes without an intent.
        if (intent != null) startServiceWithNotification(intent.also { startIntent = it })
        return START_STICKY
    }

    fun startServiceWithNotification(intent: Intent) {
        // The calls made through listener.wrapper in the callbacks below reach these bodies, all
        // of which are empty.
        val listener = WrapperDownloadListener(object : WrapperDownloadListener.Wrapper {
            override fun addDownloadTask(taskId: Int, name: String, path: String) {}
            override fun removeDownloadTask(taskId: Int, name: String, path: String) {}
            override fun checkDownloadStatus() {}
            override fun showCustomToast(resIdRes: Int) {}
            override fun showCustomToast(msg: String) {}
        })
        // These extras may be null; started() asserts filename and path with !!, so a start
        // without them throws once the download begins.
        val url = intent.getStringExtra("url")
        val path = intent.getStringExtra("path")
        val filename = intent.getStringExtra("filename")
        // The download runs asynchronously; the listener's callbacks report this single task, and
        // its id names the notification.
        FileDownloader.getImpl().create(url)
            .setPath(path, true)
            .addHeader("x-downloader", "demo-client")
            .setListener(object : FileDownloadListener() {
                var start = 0

                var startTime: Long = 0
                var currentTime: Long = 0
                var beetWeenTime: Long = 0
                var speedString = ""
                var timeEndString = ""

                var sizeFile = 0
                lateinit var fName: String

                override fun warn(task: BaseDownloadTask) {}
                override fun started(task: BaseDownloadTask) {
                    WebViewFragment.dwnsCounter++
                    listener.wrapper.showCustomToast(R.string.download_started)
                    // Besides naming the notification, an initialized fName is what completed()
                    // and error() test to learn that started() has run.
                    fName = filename!!
                    start = -1
                    startTime = System.nanoTime()
                    Log.i("TAG", "add fName = $fName")
                    listener.wrapper.addDownloadTask(task.id, fName, path!!)
                    listener.wrapper.checkDownloadStatus()
                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

                    currentTime = System.nanoTime()
                    // Sizes are truncated to whole megabytes. For example, totalBytes 5,242,880
                    // gives 5 and soFarBytes 2,621,440 gives 2, so percent is 2 * 100 / 5 = 40 and
                    // advances only in whole-megabyte steps.
                    sizeFile = totalBytes / (1024 * 1024)
                    Log.d("WrapperDownloadListener", "sizeFile: $sizeFile")
                    val currentDownloaded = soFarBytes / (1024 * 1024)
                    Log.d("WrapperDownloadListener", "currentDownloaded: $currentDownloaded")
                    val differenceSizeFile = sizeFile - currentDownloaded
                    Log.d("WrapperDownloadListener", "differenceSizeFile: $differenceSizeFile")

                    // Files below 1 Mb have no whole-megabyte size to divide by
                    val percent = if (sizeFile > 0) currentDownloaded * 100 / sizeFile else 0
                    Log.d("WrapperDownloadListener", "percent: $percent %")

                    // Integer division yields whole seconds, so during the first second the speed
                    // and remaining time keep their previous strings.
                    beetWeenTime = (currentTime - startTime) / 1_000_000_000
                    Log.d("WrapperDownloadListener", "time: $beetWeenTime сек")

                    if (beetWeenTime != 0L) {
                        // For example, 2 Mb after 4 s gives 0.5 Mb/s; with 3 Mb left, endTime is 3
                        // / 0.5 = 6, shown as "6 сек", while 150 would be shown as 150 / 60 = "2
                        // мин".
                        val speed = currentDownloaded.toDouble() / beetWeenTime
                        speedString = DecimalFormat("#0.0").format(speed) + " Mb/s"
                        Log.d("WrapperDownloadListener", "speed: $speedString")
                        val endTime = differenceSizeFile / speed
                        if (endTime > 60) {
                            val endTimeInt = endTime.toInt() / 60
                            timeEndString = "$endTimeInt мин"
                            Log.d("WrapperDownloadListener", "end time: $endTimeInt мин")

                        } else {
                            val endTimeInt = endTime.toInt()
                            timeEndString = "$endTimeInt сек"
                            Log.d("WrapperDownloadListener", "end time: $endTimeInt сек")
                        }
                    }

                    val importance: Int
                    // On Android O and later, channel "101" is created again on every progress
                    // call. It gets default importance while percent is 0 and low importance after
                    // that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (percent > 0) importance = NotificationManager.IMPORTANCE_LOW else importance = NotificationManager.IMPORTANCE_DEFAULT
                        val channel = NotificationChannel(
                            "101", "default channel", importance
                        )
                        if (percent == 0) {
                            channel.enableLights(false)
                            channel.enableVibration(false)
                            channel.setLightColor(Color.MAGENTA)
                        }
                        App.notificationManager.createNotificationChannel(channel)
                    }
                    // No notification is posted until at least one whole megabyte has arrived and
                    // percent is above zero.
                    if (percent > 0) {
                        App.notificationBuilder.setProgress(100, percent, false)
                        App.notificationBuilder
                            .setContentTitle(fName)
                            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                            .setContentText("$percent %")
                            .setSubText((speedString + " / " + "$sizeFile Mb").replace(',', '.'))
                            .setStyle(
                                NotificationCompat.InboxStyle()
                                    .addLine("До завершения загрузки: $timeEndString")
                            )
                            .setOnlyAlertOnce(true) // заставляет уведомление звучать световым
                            // и звуком только при первом его появлении
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                        // Using task.id as the notification id lets each progress call update the
                        // same entry and lets completed() and error() cancel it.
                        App.notificationManager.notify(
                            task.id, App.notificationBuilder.build()
                        )
                    }
                }

                override fun completed(task: BaseDownloadTask) {
                    // An already downloaded file completes without started().
                    if (this::fName.isInitialized) WebViewFragment.dwnsCounter--
                    listener.wrapper.showCustomToast(R.string.loading_is_complete)
                    App.notificationManager.cancel(task.id)
                    // If started() never ran, fName is uninitialized and reading it throws, which
                    // this catch absorbs.
                    try {
                        listener.wrapper.removeDownloadTask(task.id, fName, path!!)
                    } catch (e: Exception) {}
                    App.notificationManager.cancel(task.id)
                    listener.wrapper.checkDownloadStatus()
                    val targetServiceIntent = Intent(this@DownloadService.context,
                        DownloadService::class.java,)
                    // Stops this service through an explicit intent for its own class.
                    stopService(targetServiceIntent)
                }

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
                override fun error(task: BaseDownloadTask, e: Throwable) {
                    // Same guard as in completed(): only a download that went through started()
                    // raised dwnsCounter and has a name to remove.
                    val started = this::fName.isInitialized
                    if (started) WebViewFragment.dwnsCounter--
                    listener.wrapper.showCustomToast(e.toString())
                    if (started) listener.wrapper.removeDownloadTask(task.id, fName, path!!)
                    listener.wrapper.checkDownloadStatus()
                    App.notificationManager.cancel(task.id)
                    val targetServiceIntent = Intent(this@DownloadService.context,
                        DownloadService::class.java,)
                    stopService(targetServiceIntent)
                }
                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                }

            }).start()
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("DownloadService", "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("DownloadService", "onDestroy")
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // An explicit intent for this service carries the last start's extras, so the restart
        // repeats the same url, path and filename.
        val restartServiceIntent =
            Intent(applicationContext, this.javaClass)
        restartServiceIntent.setPackage(packageName)
        startIntent?.extras?.let { restartServiceIntent.putExtras(it) }
        val restartServicePendingIntent = PendingIntent.getService(
            applicationContext,
            1,
            restartServiceIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val alarmService = applicationContext.getSystemService(
            Context.ALARM_SERVICE
        ) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so the one-shot restart fires about one
        // second later or at the next wake-up.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent)

    }

}
