/*
 * A started, unbound service that reads download progress values from the start intent and hands
 * them to createNotify to show a notification.
 */
package com.talvirel.installer.common

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talvirel.installer.R
import com.talvirel.installer.common.extentions.createNotify

class NService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private val notificationBuilder =
        NotificationCompat.Builder(
            this,
            "101"
        )

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("NService", "onStartCommand: $startId")
        Log.i("TAG", "ForegroundNotificationService")


        val title = intent.getStringExtra("title")
        val msg = intent.getStringExtra("msg")
        // Missing extras fall back to zero, and a missing id falls back to -1.
        val percent = intent.getIntExtra("percent", 0)
        val kb = intent.getLongExtra("kb",0L)
        val size = intent.getDoubleExtra("size",0.0)
        val timeEnd = intent.getLongExtra("timeEnd",0L)
        val id = intent.getIntExtra("id", -1)
        notificationBuilder.setSmallIcon(R.drawable.ic_download)
            .setContentText(msg)
        createNotify(msg, title, id, percent,kb,size,timeEnd)
        // Not sticky, so the system does not restart the service with a null intent, which the
        // non-null intent parameter could not accept.
        return START_NOT_STICKY

    }


}
