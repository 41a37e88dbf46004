/*
 * Runs one file download as a foreground WorkManager job and reports its progress through a
 * notification, a database row and the work's progress data. startWork creates a settable future,
 * shows a starting notification, then starts a FileDownloader task whose listener drives the rest.
 * started registers the task's id, name and path with the App instance. Each progress callback
 * recomputes the percent, average speed and remaining time and pushes them out. completed, paused
 * and error clear those registrations and settle the future, and startWork returns without
 * waiting, so the work ends only when one of those callbacks sets a result.
 */
package com.talvirel.installer.ui.files.workmanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.workDataOf
import com.google.common.util.concurrent.ListenableFuture
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.ui.db.DownloadItem
import java.io.IOException
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Input data is read under the keys url, path and filename; filename is dereferenced with !! in
 * started and url in progress, so a missing value throws inside those callbacks.
 */
class WorkManagerDownloadFiles(private val context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {

    /**
     * Created anew in each startWork call before the download starts, so it exists before any
     * listener callback can set it; each terminal callback completes it.
     */
    private lateinit var mFuture: SettableFuture<Result>

    override fun startWork(): ListenableFuture<Result> {
        Log.d(TAG, "Start job")

        mFuture = SettableFuture.create()

        createNotificationChannel()
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.start_download))
            .setProgress(100, 0, false)
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        // Promotes the worker to foreground with the starting notification; showProgress posts
        // under the same NOTIFICATION_ID, so its updates replace this notification rather than
        // adding new ones.
        setForegroundAsync(ForegroundInfo(NOTIFICATION_ID, notification))

        try {
            val url = inputData.getString("url")
            val path = inputData.getString("path")
            val filename = inputData.getString("filename")

            // setPath with true treats path as a directory, so the downloader chooses the file
            // name inside it.
            FileDownloader.getImpl().create(url)
                .setPath(path, true)
                .addHeader("x-downloader","pdalifeapp")
                .setListener( object : FileDownloadListener() {
                    // State kept across callbacks of this one task: the start time for the speed
                    // figure, the last speed and remaining-time strings, and the file name
                    // captured in started for removal later.
                    var start = 0
                    var timeEndString = ""
                    var speedString = ""
                    var sizeFile = 0
                    var currentTime: Long = 0
                    var startTime: Long = 0
                    var beetWeenTime: Long = 0
                    var fName = ""

                    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
                    override fun started(task: BaseDownloadTask) {

                        fName = filename!!

                        start = -1
                        startTime = System.nanoTime()

                        Log.i("TAG", "add fName = $fName")
                        // The same id, name and path are removed again in completed, paused and
                        // error.
                        App.appInstance.addIdDownload(task.id)
                        App.appInstance.addNameDownload(fName)
                        App.appInstance.addPathDownload("$path")
                    }
                    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        currentTime = System.nanoTime()

                        // Whole megabytes by integer division, shown as the size in the
                        // notification; for example, 5,500,000 bytes gives 5.
                        sizeFile = totalBytes / 1048576
                        Log.d("WrapperDownloadListener", "sizeFile: $sizeFile")

                        // Fractional megabytes, used for the speed and remaining-size arithmetic
                        // below.
                        val currentDownloaded = soFarBytes / 1048576.0
                        Log.d("WrapperDownloadListener", "currentDownloaded: $currentDownloaded")

                        val differenceSizeFile = totalBytes / 1048576.0 - currentDownloaded
                        Log.d("WrapperDownloadListener", "differenceSizeFile: $differenceSizeFile")

                        // Counted in bytes; an unknown total of 0 keeps the percent at 0. For
                        // example, 3 of 5 MB gives 60.
                        val percent = if (totalBytes > 0) (soFarBytes * 100L / totalBytes).toInt() else 0
                        Log.d("WrapperDownloadListener", "percent: $percent %")

                         // elapsed time in seconds
                         beetWeenTime = (currentTime - startTime) / 1000000000
                         Log.d("WrapperDownloadListener", "time: $beetWeenTime сек")

                         // The elapsed seconds are whole numbers, so this is skipped during the
                         // first second, and the speed and time strings keep their previous
                         // values, empty at first.
                         if (beetWeenTime != 0L) {
                             // Megabytes per whole second. For example, 12 MB after 4 s gives 3.0;
                             // below one it is shown in kilobytes.
                             val speed = (currentDownloaded / (beetWeenTime.toDouble()))
                             val df = DecimalFormat("#0.0")
                             val stringSpeedKb = df.format(if (speed < 1) speed * 1024 else speed)

                             if (speed < 1) {
                                 speedString = "$stringSpeedKb Kb/s"
                             } else {
                                 speedString = "$stringSpeedKb Mb/s"
                             }
                             Log.d("WrapperDownloadListener", "speed: $speedString")

                             // Remaining seconds at the average speed so far; for example, 8 MB
                             // left at 2.0 MB/s gives 4.0.
                             val endTime = differenceSizeFile / speed

                             // Picks the largest unit that fits and truncates to it; for example,
                             // 5000 s gives 1 hour and 300 s gives 5 minutes.
                             if (endTime >= 86400) {
                                 val timeDays = endTime.toInt() / 86400
                                 timeEndString = "$timeDays д"
                             } else if (endTime > 3600 && endTime < 86400) {
                                 val timeHours = endTime.toInt() / 3600
                                 timeEndString = "$timeHours ч"
                            } else if (endTime > 60 && endTime < 3600) {
                                 val timeMinutes = endTime.toInt() / 60
                                 timeEndString = "$timeMinutes мин"
                                 Log.d("WrapperDownloadListener", "end time: $timeMinutes мин")
                             } else {
                                 timeEndString = "${endTime.toInt()} сек"
                                 Log.d("WrapperDownloadListener", "end time: ${endTime.toInt()} сек")
                             }
                         }

                        // Writes the current state for this url on every progress callback;
                        // completed later deletes the row by the task's url.
                        App.database!!.downloadDao().insertUrl(DownloadItem(url!!, filename, percent, speedString, timeEndString))

                        // Progress data and the notification update run in a coroutine on the IO
                        // dispatcher, so this callback returns without waiting for them.
                        GlobalScope.launch(Dispatchers.IO) {
                            val outputData = workDataOf(ARG_PROGRESS to percent)
                            setProgressAsync(outputData)
                            showProgress(percent, speedString, sizeFile.toString(), timeEndString, "$filename")
                        }
                    }
                     override fun completed(task: BaseDownloadTask) {
                         try {
                             App.appInstance.removeNameDownload(fName)
                             App.appInstance.removeIdDownload(task.id)
                             App.appInstance.removePathDownload("$path")

                             Log.d(TAG, "url background: ${task.url}")
                             App.database?.downloadDao()?.deleteUrl(task.url)

                             // Settling the future ends the work; an exception from the cleanup or
                             // the row deletion above yields failure instead.
                             mFuture.set(Result.success())
                         } catch (e: Exception) {
                             mFuture.set(Result.failure())
                         }
                     }
                     override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                         App.appInstance.removeNameDownload(fName)
                         App.appInstance.removeIdDownload(task.id)
                         App.appInstance.removePathDownload("$path")

                         // A pause is reported as failure for this work.
                         mFuture.set(Result.failure())
                     }
                     override fun error(task: BaseDownloadTask, e: Throwable) {
                         // The future is settled before the cleanup below runs.
                         mFuture.set(Result.failure())
                         Log.d(TAG, "error: ${e.message}")

                         App.appInstance.removeNameDownload(fName)
                         App.appInstance.removeIdDownload(task.id)
                         App.appInstance.removePathDownload("$path")

                     }
                     override fun warn(task: BaseDownloadTask) {}
                }).start()

        } catch (e: IOException) {
            // Only IOException from setting up the download is caught here and shown as a long
            // toast; other exceptions propagate out of startWork.
            Toast.makeText(App.appInstance, App.appInstance.getString(R.string.error_downloading_update), Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

        Log.d(TAG, "Finish job")
        // Returned while the download is still running; a listener callback settles it later.
        return mFuture
    }

    /**
     * Subtext joins speed and size with commas turned into dots, so a locale-formatted "2,5 Mb/s /
     * 40 Mb" becomes "2.5 Mb/s / 40 Mb"; the remaining time goes in an inbox-style line.
     */
    internal fun showProgress(progress: Int, speedString: String, sizeFile: String, timeEndString: String, filename: String) {

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentTitle(filename)
            .setProgress(100, progress, false)
            .setContentText("$progress %")
            .setSubText("$speedString / ${(sizeFile + " Mb").replace(',', '.')}")
            .setStyle(NotificationCompat.InboxStyle().addLine(context.getString(R.string.time_to_end) + timeEndString))
            .build()

        // Both branches post the same notification under the same id; only how the manager is
        // obtained differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
        } else {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once, with TAG as its visible name and low importance;
            // later calls find it and leave it unchanged.
            if (App.notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val importance = NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(CHANNEL_ID, TAG, importance)
                App.notificationManager.createNotificationChannel(channel)
            }
        }
    }

    companion object {
        /**
         * Key under which the percent is published as work progress.
         */
        const val ARG_PROGRESS = "Progress"
        private const val DELAY_DURATION: Long = 100
        const val CHANNEL_ID = "Job progress"
        const val NOTIFICATION_ID = 42
        const val TAG = "WorkManagerDownloadFile"
    }
}
