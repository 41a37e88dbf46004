/*
 * Activity helpers. app casts the application to App, and showCustomToast inflates a custom layout
 * and shows it as a long toast near the top. color uses the theme-aware lookup on API 23 and
 * later. startNotificationService starts NService as a foreground service with download figures as
 * extras, and stopNotificationService stops it.
 */
package com.talvirel.installer.common.extentions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.common.NService

val Activity.app
    get() = application as App

val AppCompatActivity.fragmentTransaction: FragmentTransaction
    get() {
        return supportFragmentManager.beginTransaction()
    }

fun Activity.showCustomToast(resId: Int) {
    showCustomToast(getString(resId))
}

@SuppressLint("RestrictedApi")
fun Activity.showCustomToast(string: String) {
    val inflater = layoutInflater
    val layout = inflater.inflate(
        R.layout.layout_custom_toast,
        findViewById(R.id.custom_toast_container)
    )

    val text : TextView =layout.findViewById(R.id.text)
    text.text = string

    with (Toast(applicationContext)) {
        setGravity(
            Gravity.TOP, 0, 40)
        duration = Toast.LENGTH_LONG
        view = layout
        show()
    }
}

fun Activity.color(idColor: Int): Int {
    // Below API 23 only the theme-less getColor overload exists.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        resources.getColor(idColor)
    } else {
        resources.getColor(idColor, theme)
    }
}


fun Activity.startNotificationService(
    msg: String = "", id: Int, percent: Int = 0, kb: Long, size: Double, timeEnd: Long
) {
    Log.i("TAG", "startNotificationService")
    val intent = Intent(this, NService::class.java)
    intent.putExtra("title", msg)
    // A negative percent sends only the title; otherwise the id and all transfer figures are added
    // as extras.
    if (percent >= 0) {
        intent.putExtra("percent", percent)
        intent.putExtra("kb", kb)
        intent.putExtra("size", size)
        intent.putExtra("timeEnd", timeEnd)
        intent.putExtra("id", id)
        intent.putExtra("timeEnd", timeEnd)
    }

    // On API 26 and later this becomes startForegroundService, so NService must call
    // startForeground soon after it starts.
    ContextCompat.startForegroundService(this, intent)
}
fun getNotify(){
  NotificationCompat.Builder(App.appInstance, "101")

}

/**
 * The explicit intent for NService is enough to stop the service that startNotificationService
 * launched.
 */
fun Activity.stopNotificationService() {
    Log.i("TAG", "stopNotificationService")
    val intent = Intent(this, NService::class.java)
    stopService(intent)
}
