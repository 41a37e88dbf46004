package com.talvirel.installer.sai

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Installs APKs through one PackageInstaller session and reports the outcome as one-time events:
 * "package_installed", or "installation_failed" with arrayOf(packageName, reason).
 */
class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    class Event(private val type: String, private val payload: Any?) {
        var isConsumed = false
            private set

        fun type() = type

        fun consume(): Any? {
            isConsumed = true
            return payload
        }
    }

    private val mEvents = MutableLiveData<Event>()
    val events: LiveData<Event> = mEvents

    /**
     * An .apk file is written as it is; any other file is read as a zip and its .apk entries are
     * written. Runs on its own thread; the result comes back through the session's IntentSender.
     */
    fun installPackagesFromZip(files: List<File>) {
        Thread {
            try {
                val installer = getApplication<Application>().packageManager.packageInstaller
                val sessionId = installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                )
                installer.openSession(sessionId).use { session ->
                    for (file in files) {
                        if (file.extension.equals("apk", ignoreCase = true)) {
                            file.inputStream().use { write(session, file.name, file.length(), it) }
                        } else {
                            ZipFile(file).use { zip ->
                                for (entry in zip.entries()) {
                                    if (entry.isDirectory || !entry.name.endsWith(".apk", ignoreCase = true)) continue
                                    zip.getInputStream(entry).use {
                                        write(session, File(entry.name).name, entry.size, it)
                                    }
                                }
                            }
                        }
                    }
                    session.commit(statusReceiver(sessionId))
                }
            } catch (e: Exception) {
                mEvents.postValue(Event("installation_failed", arrayOf<String?>(null, e.toString())))
            }
        }.start()
    }

    private fun write(session: PackageInstaller.Session, name: String, size: Long, input: InputStream) {
        session.openWrite(name, 0, size).use { out ->
            input.copyTo(out)
            session.fsync(out)
        }
    }

    private fun statusReceiver(sessionId: Int): android.content.IntentSender {
        val app = getApplication<Application>()
        val action = "${app.packageName}.INSTALL_STATUS.$sessionId"
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The installer always names a status; an answer without one is no installer's.
                if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }
                context.unregisterReceiver(this)
                val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    mEvents.value = Event("package_installed", packageName)
                } else {
                    val reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    mEvents.value = Event("installation_failed", arrayOf(packageName, reason))
                }
            }
        }, IntentFilter(action))
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(app, sessionId, Intent(action).setPackage(app.packageName), flags)
            .intentSender
    }
}
