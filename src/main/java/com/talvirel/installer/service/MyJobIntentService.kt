/*
 * Downloads a file as queued JobIntentService work and reports progress in a notification.
 * enqueueWork hands an intent with url, path and filename extras to the system queue, and
 * onHandleWork starts one FileDownloader task for it. The task's listener keeps timing and size
 * fields across its callbacks, turning each progress call into a percent, speed and remaining-time
 * estimate. started increments the shared WebViewFragment.dwnsCounter and passes the task to a
 * WrapperDownloadListener wrapper, whose methods are empty here; completed and error undo the
 * increment, cancel the notification and stop DownloadService. Toasts from onCreate and onDestroy
 * are posted through a Handler.
 */
package com.talvirel.installer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.ui.web.WebViewFragment

import java.text.DecimalFormat

import com.talvirel.installer.common.web.WrapperDownloadListener

/*
JobIntentService requires three pieces of information to work properly:
1) A job ID.
2) The JobIntentService class name
3) The work item intent being placed into a queue
 */
class MyJobIntentService : JobIntentService() {
    /**
     * Holds the service itself; completed and error use it to build the intent that stops
     * DownloadService.
     */
    var context: Context = this

    companion object {
        private const val TAG = "MyJobIntentService"
        private const val JOB_ID = 2
        /**
         * Both arguments are forced with !!, so a null context or intent throws
         * NullPointerException before any work is queued; every item shares JOB_ID 2.
         */
        fun enqueueWork(context: Context?, intent: Intent?) {
            enqueueWork(context!!, MyJobIntentService::class.java, JOB_ID, intent!!)
        }
    }

    override fun onCreate() {
        super.onCreate()
        showToast("Job Execution Started")
    }

    override fun onHandleWork(intent: Intent) {
        // Every wrapper callback is empty, so the toast, add, remove and status calls the download
        // listener makes through listener.wrapper have no visible effect.
        val listener = WrapperDownloadListener(object : WrapperDownloadListener.Wrapper {
            override fun showCustomToast(resIdRes: Int) {}
            override fun showCustomToast(msg: String) {}

            override fun addDownloadTask(taskId: Int, name: String, path: String) {}
            override fun removeDownloadTask(taskId: Int, name: String, path: String) {
            }

            override fun checkDownloadStatus() {

            }
        })

        // These extras may be null; path and filename are forced with !! only later, inside the
        // listener callbacks.
        val url = intent.getStringExtra("url")
        val path = intent.getStringExtra("path")
        val filename = intent.getStringExtra("filename")


        // With true as the second argument, setPath treats path as a directory rather than a full
        // file path.
        FileDownloader.getImpl().create(
            url
        ).setPath(
            path, true
        ).addHeader("x-downloader", "pdalifeapp")
            .setListener(object : FileDownloadListener() {
                // These fields belong to this one task's listener; startTime is set in started and
                // read by every progress call.
                var startTime: Long = 0
                var beetWeenTime: Long = 0
                var currentTime: Long = 0
                // Size in whole megabytes, truncated by integer division.
                var sizeFile: Int = 0
                var start = 0
                lateinit var fName: String
                var speedString = ""
                var timeEndString = ""


                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                }

                override fun started(task: BaseDownloadTask) {
                    WebViewFragment.dwnsCounter++

                    listener.wrapper.showCustomToast(R.string.download_started)

                    // fName is assigned only here. completed and error count and remove the
                    // download only when started has run first.
                    fName = filename!!
                    start = -1
                    // nanoTime gives a monotonic base, so elapsed time does not jump if the wall
                    // clock changes.
                    startTime = System.nanoTime()

                    Log.i("TAG", "add fName = $fName")
                    listener.wrapper.addDownloadTask(task.id, fName, path!!)

                    listener.wrapper.checkDownloadStatus()

                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    currentTime = System.nanoTime()
                    // For example, totalBytes 5,500,000 gives 5, and anything under 1,048,576
                    // bytes gives 0.
                    sizeFile = totalBytes / (1024 * 1024)
                    Log.d("WrapperDownloadListener", "sizeFile: $sizeFile")
                    val currentDownloaded = soFarBytes / (1024 * 1024)
                    Log.d("WrapperDownloadListener", "currentDownloaded: $currentDownloaded")
                    // Remaining whole megabytes, used below to estimate the time left.
                    val differenceSizeFile = sizeFile-currentDownloaded
                    Log.d("WrapperDownloadListener", "differenceSizeFile: $differenceSizeFile")
                    // files under 1 Mb have sizeFile == 0
                    val percent: Int = if (sizeFile > 0) currentDownloaded * 100 / sizeFile else 0
                    Log.d("WrapperDownloadListener", "percent: $percent %")
                    // Whole seconds since started. Under one second this is 0, so the estimate is
                    // skipped and speedString and timeEndString keep their previous values, which
                    // are empty on early calls.
                    beetWeenTime = (currentTime - startTime)/1000000000
                    Log.d("WrapperDownloadListener", "time: $beetWeenTime сек")
                    if (beetWeenTime!=0L){
                        // Average speed since the start, for example 20 Mb after 8 s gives 2.5
                        // Mb/s. Depending on the locale, DecimalFormat may print a comma, which
                        // the subtext replaces with a dot.
                        val speed: Double = (currentDownloaded.toDouble()/beetWeenTime)
                        speedString = DecimalFormat("#0.0").format(speed) + " Mb/s"
                        Log.d("WrapperDownloadListener", "speed: $speedString")
                        // Seconds left are the remaining megabytes divided by the speed, for
                        // example 80 Mb at 2.5 Mb/s gives 32 s.
                        val endTime = differenceSizeFile/speed

                        if (endTime>60.0){
                            // Shown in whole minutes, for example 150 s gives "2 мин".
                            val endTimeMin = endTime.toInt()/60
                            timeEndString = "$endTimeMin мин"
                            Log.d("WrapperDownloadListener", "end time: $endTimeMin мин")
                        }else {
                            timeEndString = "${endTime.toInt()} сек"
                            Log.d("WrapperDownloadListener", "end time: ${endTime.toInt()} сек")

                        }
                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // The channel is rebuilt on every progress call. It gets default
                        // importance while percent is 0 and low importance once progress shows.
                        var importance = NotificationManager.IMPORTANCE_DEFAULT

                        if (percent > 0) {
                            importance = NotificationManager.IMPORTANCE_LOW
                        }

                        val channel = NotificationChannel("101", "default channel", importance)
                        // Register the channel with the system. You can't change the importance
                        // or other notification behaviors after this.

                        if (percent == 0) {
                            //без света и вибрации
                            channel.enableLights(false)
                            channel.enableVibration(false)
                            //цвет индикатора пурпурный
                            channel.lightColor = Color.MAGENTA
                        }
                        App.notificationManager.createNotificationChannel(channel)
                    }


                    // Nothing is posted until at least one whole percent is reached, so files
                    // under 1 Mb never get a progress notification.
                    if (percent > 0) {
                        App.notificationBuilder.setProgress(100, percent, false)

                        App.notificationBuilder
                            .setContentTitle(fName)
                            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                            .setContentText("$percent %")
                            .setSubText("$speedString / $sizeFile Mb".replace(',','.'))
                            .setStyle(
                                NotificationCompat.InboxStyle()
                                    .addLine("До завершения загрузки: $timeEndString")
                            )
                            .setOnlyAlertOnce(true)
                            .setPriority(Notification.PRIORITY_LOW)

                        // The task id is used as the notification id so that completed and error
                        // can cancel this same notification.
                        App.notificationManager.notify(task.id, App.notificationBuilder.build())
                    }
                }


                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                }

                override fun completed(task: BaseDownloadTask) {
                    // This balances the increment in started, which an already downloaded file
                    // skips. paused leaves the counter unchanged.
                    if (this::fName.isInitialized) WebViewFragment.dwnsCounter--

                    listener.wrapper.showCustomToast(R.string.loading_is_complete)

                    App.notificationManager.cancel(task.id) //Удаление уведомления

                    // Reading fName before started has set it throws, as does path!! on a missing
                    // extra. Both are caught, so completion still cancels the notification and
                    // stops the service.
                    try {
                        listener.wrapper.removeDownloadTask(task.id, fName, path!!)
                    }catch (e:Exception){}


                    App.notificationManager.cancel(task.id) //Удаление уведомления
                    listener.wrapper.checkDownloadStatus()

                    // Both completion and error end by stopping DownloadService.
                    val intentService = Intent(context, DownloadService::class.java)
                    stopService(intentService)

                }

                override fun error(task: BaseDownloadTask, e: Throwable) {
                    // This balances the increment in started, when it has run.
                    val started = this::fName.isInitialized
                    if (started) WebViewFragment.dwnsCounter--

                    listener.wrapper.showCustomToast(e.toString())

                    // removeDownloadTask is called only when started has set fName.
                    if (started) listener.wrapper.removeDownloadTask(task.id, fName,path!!)
                    listener.wrapper.checkDownloadStatus()

                    // Uses the task id, matching the id that progress posted under.
                    App.notificationManager.cancel(task.id) //Удаление уведомления

                    val intentService = Intent(context, DownloadService::class.java)
                    stopService(intentService)
                }

                override fun warn(task: BaseDownloadTask) {}
            }).start()
    }
    /**
     * The toast is posted to the handler, so it appears after the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        showToast("Job Execution Finished")
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the service, which is the main
     * thread. Toasts from onHandleWork's background thread are therefore shown there.
     */
    val mHandler = Handler()
    /* showToast("Text") invocation can be used to display quick (Toast)
     messages on the UI from this IntentService
     */
    fun showToast(text: CharSequence?) {
        // Uses the service as the toast context and a short duration.
        mHandler.post {
            Toast.makeText(
                this@MyJobIntentService,
                text, Toast.LENGTH_SHORT
            ).show()
        }
    }
}
