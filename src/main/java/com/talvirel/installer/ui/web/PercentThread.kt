/*
 * Runs as a background thread that, once a second per active download, reads progress from
 * FileDownloader for each id in App.idsDownloadList and writes the numbers into the caller's
 * shared arrays. From those figures it posts the percentage to the fragment's progress bar on the
 * UI thread and rebuilds the shared App notification, including a remaining-time line written into
 * timesText. The loop runs until App.idsDownloadList is empty, and every array must have at least
 * as many slots as that list.
 */
package com.talvirel.installer.ui.web

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.common.extentions.drawableToBitmap
import com.talvirel.installer.common.extentions.baseActivity
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class PercentThread (
    private val soFaridNow: LongArray,
    private val totalidnow: LongArray,
    private val webViewFragment: WebViewFragment,
    private val timeleftidnow: LongArray,
    private val speedidnow: LongArray,
    private val percentProgressnow: IntArray,
    private val timesText: Ref.ObjectRef<String>,
    private val maxSec: Int,
    private val minSec: Int,
    private val title: String,
    private val notificationId: Int
) : Thread() {
    override fun run() {
        try {
            // Counts outer passes; each pass sleeps one second per download, so with one download
            // it is roughly the number of elapsed seconds.
            var passes = 0
            while (App.idsDownloadList.isNotEmpty()) {
                passes++
                val size = App.idsDownloadList.size
                for (i in 0 until size) {
                    TimeUnit.SECONDS.sleep(1)
                    soFaridNow[i] =
                        FileDownloader.getImpl().getSoFar(App.idsDownloadList[i])
                    totalidnow[i] =
                        FileDownloader.getImpl().getTotal(App.idsDownloadList[i])
                    Log.d(webViewFragment.TAG,"getTotal: " + totalidnow[i])
                    Log.d(webViewFragment.TAG,"getSoFar: " + soFaridNow[i])
                    // Whole megabytes of the total divided by whole megabytes done; under 1 MB
                    // done gives 0. For example 100 MB total with 25 MB done gives 4.
                    timeleftidnow[i] = if (soFaridNow[i] < 1024 * 1024) 0 else
                        totalidnow[i] / 1024 / 1024 / (soFaridNow[i] / 1024 / 1024)
                    // Average megabytes per pass, using whole-number division: 30 MB after 10
                    // passes gives 3, and anything under 1 MB per pass gives 0.
                    speedidnow[i] = soFaridNow[i] / passes / 1024 / 1024
                    Log.d(webViewFragment.TAG,"time: " + timeleftidnow[i])
                    Log.d(webViewFragment.TAG,"speed: " + speedidnow[i])
                    // A total of 0 leaves the previous percentage in place rather than dividing by
                    // zero.
                    if (totalidnow[i] != 0L) {
                        // Integer arithmetic: 512 of 2048 bytes gives 51200 / 2048 = 25, then 25 *
                        // 100 / 100 = 25.
                        percentProgressnow[i] =
                            (soFaridNow[i] * 100 / totalidnow[i] * 100).toInt() / 100
                    }
                    // View changes must happen on the main thread; the catch skips the update when
                    // the fragment no longer has a view.
                    webViewFragment.baseActivity.uiHandler.post{
                        try {
                            webViewFragment.requireView().findViewById<ProgressBar>(R.id.progressBar).progress =
                                percentProgressnow[i]

                        } catch (e: Exception) {
                        }
                    }
                    // No notification is built until at least one percent has been downloaded.
                    if (percentProgressnow[i] > 0) {
                        // Values above 60 are shown in minutes, so 150 becomes "2 мин".
                        if (timeleftidnow[i] > 60) {
                            timesText.element = "Осталось " + timeleftidnow[i] / 60 + " мин"
                        } else if (timeleftidnow[i].toInt() == 1 && percentProgressnow[i] < 94) {
                            // Picks a whole number from minSec to maxSec inclusive; with minSec 5
                            // and maxSec 10 the range is 5 to 10.
                            timesText.element = "Осталось " + (Math.random() * (maxSec - minSec + 1) + minSec).toInt() + " сек"
                        } else {
                            timesText.element = "Осталось " + timeleftidnow[i] + " сек"
                        }
                        App.notificationBuilder.setContentTitle(title)


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            //Set the importance level
                            val importance = if (percentProgressnow[i] > 0)
                                NotificationManager.IMPORTANCE_LOW
                            else NotificationManager.IMPORTANCE_DEFAULT
                            // The channel with id "101" is recreated on every update with the
                            // importance chosen above.
                            val notificationChannel = NotificationChannel(
                                "101",
                                "default chanel",
                                importance
                            )
                            if (percentProgressnow[i] == 0) {
                                notificationChannel.enableLights(false)
                                notificationChannel.enableVibration(false)
                                notificationChannel.lightColor = Color.MAGENTA
                            }
                            App.notificationManager.createNotificationChannel(notificationChannel)
                        }
                        if (percentProgressnow[i] > 0) {
                            // The subtitle shows the speed and the total size in megabytes with
                            // two decimals; commas are replaced by dots so locales with a decimal
                            // comma show 12.50 rather than 12,50.
                            App.notificationBuilder
                                .setProgress(100, percentProgressnow[i], false)
                                .setCategory(Notification.CATEGORY_PROGRESS)
                                .setContentText(percentProgressnow[i].toString() + " %")
                                .setSubText(
                                    speedidnow[i].toString() + "МБ/c /" +
                                            (String.format("%.2f", totalidnow[i].toDouble() / 1024.0 / 1024.0) + " Mb").replace(
                                        ',',
                                        '.'
                                    )
                                )
                                .setStyle(
                                    NotificationCompat.InboxStyle()
                                        .addLine(timesText.element.toString())
                                )
                                .setOnlyAlertOnce(true)
                                .priority = NotificationCompat.PRIORITY_LOW
                        } else {
                            App.notificationBuilder.setCategory(Notification.CATEGORY_EVENT)
                                .priority = NotificationCompat.PRIORITY_MAX
                            App.notificationBuilder.setLargeIcon(
                                drawableToBitmap(ContextCompat.getDrawable(
                                    App.appInstance,
                                    R.mipmap.ic_launcher
                                ))
                            )
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        }
                        // All downloads share App.notificationBuilder, and each download posts
                        // under the notificationId given to this thread.
                        App.notificationManager.notify(notificationId, App.notificationBuilder.build())
                        Log.d(webViewFragment.TAG,"run: "+notificationId)
                        // Above 90 percent the notification is removed right after being posted.
                        if (percentProgressnow[i] > 90) {
                            App.notificationManager.cancel(notificationId)
                        }
                        Log.d("createNotify", "percentProgress4 " + percentProgressnow[i])
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including an index past the end of the shared arrays, ends the whole
            // loop and stops the thread.
            e.printStackTrace()
        }
    }

}
