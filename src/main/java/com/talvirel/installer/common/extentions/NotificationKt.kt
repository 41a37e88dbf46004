/*
 * Builds and posts the download notification using the shared App.notificationBuilder and
 * App.notificationManager. A positive percentProgress gives a low-priority progress notification
 * with speed, size and remaining time. Zero or a negative percent gives a final high-priority,
 * auto-cancelling message, which clears the progress, subtext and style left by earlier updates.
 * Above 95 percent the notification is posted and then cancelled at once. drawableToBitmap
 * supplies the launcher icon as the large icon.
 */
package com.talvirel.installer.common.extentions

import android.app.NotificationChannel
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.talvirel.installer.App
import com.talvirel.installer.R

fun Context.createNotify(
        message: String?,
        title: String? = null,
        notificationId: Int,
        percentProgress: Int = 0,
        kb: Long,
        size: Double,
        timeEnd: Long

) {
    Log.i("createNotify", "showNotification")
    Log.d("createNotify", "kb " + kb)
    val formattedSize = String.format("%.2f", size)
    val sizeWithUnit = "$formattedSize Mb"
    val sizeForLog = sizeWithUnit.replace(',', '.')
    Log.d("createNotify", "size $sizeForLog")
    Log.d("createNotify", "percentProgress1 $percentProgress")
    Log.d("createNotify", "time $timeEnd")
    Log.d("createNotify", "C $notificationId")
    // Times over 60 seconds show whole minutes, so 150 gives 2 minutes. Exactly 1 second below 94
    // percent becomes a random 1 to 5 seconds. Anything else shows the seconds as given.
    val timeOutString = if (timeEnd > 60) {
        "Осталось " + timeEnd / 60 + " мин"
    } else "Осталось " + (if (timeEnd.toInt() == 1 && percentProgress < 94) {
        (Math.random() * 5 + 1).toInt()
    } else timeEnd) + " " + "сек"

    // App.notificationBuilder must be set beforehand; it is shared, so the final notification
    // clears what the progress updates set on it.
    App.notificationBuilder.setContentTitle(title)
    Log.d("createNotify", "percentProgress2 $percentProgress")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Channel 101 is recreated on every call, but Android keeps the importance an existing
        // channel already has.
        val importance = if (percentProgress > 0) IMPORTANCE_LOW else IMPORTANCE_DEFAULT
        val notificationChannel = NotificationChannel("101", "default chanel", importance)
        if (percentProgress == 0) {
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationChannel.lightColor = Color.MAGENTA
        }
        App.notificationManager.createNotificationChannel(notificationChannel)
    }
    if (percentProgress > 0) {

        App.notificationBuilder.setProgress(100, percentProgress, false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)

        App.notificationBuilder.setContentText("$percentProgress %")
        val ms = String.format("%.2f", size)
        // Locale formatting can give 12,35, and the replace turns it into 12.35 Mb.
        val sizeText = "$ms Mb".replace(',', '.')
        // The subtext shows the kb value, then the total size. For example, kb 2 and size 12.345
        // give 2МБ/c /12.35 Mb.
        App.notificationBuilder.setSubText(kb.toString() + "МБ/c" + " /" + sizeText)
                .setStyle(NotificationCompat.InboxStyle()
                        .addLine(timeOutString)
                ).setOnlyAlertOnce(true).priority = NotificationCompat.PRIORITY_LOW
    } else {
        App.notificationBuilder.setCategory(NotificationCompat.CATEGORY_EVENT).priority = NotificationCompat.PRIORITY_MAX
    App.notificationBuilder.setLargeIcon(drawableToBitmap(ContextCompat.getDrawable(this, R.mipmap.ic_launcher)))
        App.notificationBuilder.setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        App.notificationBuilder.setProgress(0, 0, false).setContentText(message).setSubText(null)
                .setStyle(null).setOnlyAlertOnce(false)
    }
    // Posting under the same notificationId replaces the previous update instead of adding a new
    // notification.
    App.notificationManager.notify(notificationId, App.notificationBuilder.build())
    if (percentProgress > 95) {
        App.notificationManager.cancel(notificationId)
    }

    Log.d("createNotify", "percentProgress4 $percentProgress")

}

/**
 * A BitmapDrawable returns its own bitmap, and null returns null. Any other drawable is drawn onto
 * a new ARGB_8888 bitmap at its intrinsic size.
 */
fun drawableToBitmap(drawable: Drawable?): Bitmap? {
    if (drawable is BitmapDrawable) {
        return drawable.bitmap
    }
    if (drawable == null) {
        return null
    }

    val bitmap: Bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth,
        drawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}
