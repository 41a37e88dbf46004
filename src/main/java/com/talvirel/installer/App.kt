/*
 * Holds download state and shared services for the whole process in a companion object, and fills
 * them in when the application is created. onCreate first stores the instance. It then builds a
 * download notification builder and gets the notification manager, opens the Room download
 * database and sets up Prefs, so the lateinit members, the database and Prefs are only usable
 * after it has run. The add and remove methods append to or take from the shared lists. Only
 * removing a name also notifies the registered updateDownload listener.
 */
package com.talvirel.installer

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.multidex.MultiDexApplication
import androidx.room.Room
import com.talvirel.installer.ui.db.DownloadDatabase
import com.talvirel.installer.ui.files.adapter.IUpdateDownload
import com.pixplicity.easyprefs.library.Prefs

class App : MultiDexApplication(), LifecycleOwner {

    var lifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    companion object {
        lateinit var appInstance: App

        const val TEST_URL = "https://staging.example/"
        const val TEST_URL_WITHOUT_SLESH = "https://staging.example"
        const val USE_TEST_URL = false

        val download_path_external = "${Environment.getExternalStorageDirectory()}/Download/"
        /**
         * A String path on API 30 and later and Unit below it, typed Any, so callers must check
         * its type before using it as a path.
         */
        val download_path_storage: Any =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "${Environment.getStorageDirectory()}/Download/"
            } else {
                Unit
            }
        var updateDownload: IUpdateDownload? = null
        lateinit var notificationBuilder: NotificationCompat.Builder
        lateinit var notificationManager: NotificationManager
        var idsDownloadList: MutableList<Int> = mutableListOf()
        /**
         * Filled only by addProgress, which inserts at the front, so index 0 holds the most
         * recently added value.
         */
        var progressDownloadList = arrayListOf<Int>()
        var namesDownloadList: MutableList<String> = mutableListOf()
        var pathsDownloadList: MutableList<String> = mutableListOf()
        var database: DownloadDatabase? = null
    }

    fun addIdDownload(id: Int) {
        idsDownloadList.add(id)
    }

    fun removeIdDownload(id: Int) {
        // Removes only the first matching id, because Kotlin resolves remove on a MutableList<Int>
        // to remove(element), not to removal by index.
        idsDownloadList.remove(id)
    }

    fun addNameDownload(name: String) {
        namesDownloadList.add(name)
    }

    fun removeNameDownload(name: String) {
        namesDownloadList.remove(name)
        updateDownload?.update()
    }

    fun addPathDownload(path: String) {
        pathsDownloadList.add(element = path)
    }

    fun addProgress(progress: Int) {
        progressDownloadList.add(0, progress)
    }

    fun removePathDownload(path: String) {
        pathsDownloadList.remove(element = path)
    }

    override fun onCreate() {
        // Assigned first because the notification builder below, and DeviceMemoryUtil later, read
        // appInstance.
        appInstance = this

        notificationBuilder =
            NotificationCompat.Builder(
                appInstance,
                "101"
            )
                .setSmallIcon(R.drawable.ic_download)
                .setOnlyAlertOnce(true)
        notificationManager =
            getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager

        // Main-thread queries are allowed, so database calls made from the UI thread do not throw.
        database = Room.databaseBuilder(
            applicationContext,
            DownloadDatabase::class.java,
            "download_db"
        )
            .allowMainThreadQueries()
            .build()

        // Built here so that Prefs calls such as the one in SlideActivity work once the
        // application has started.
        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()
        super.onCreate()
    }
}
