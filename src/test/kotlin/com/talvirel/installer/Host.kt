package com.talvirel.installer

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.liulishuo.filedownloader.services.FileDownloadService
import com.talvirel.installer.common.TypeSort
import com.talvirel.installer.common.base.BaseActivity
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.files.FileManagerActivity
import com.talvirel.installer.ui.web.MainActivity
import com.talvirel.installer.ui.web.WebViewFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Does the host's part for the tests: the catalogue stand-in on loopback, the manifest's
 * androidx-startup provider (WorkManager), and a fresh start of the process-wide state that a
 * new process would have.
 */
object Host {
    private var downloadService: IBinder? = null
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    /** The volume App saw when its statics were made, in the first test of this sandbox. */
    private val sdcard by lazy { File(App.download_path_external).parentFile!! }

    fun start(): CatalogServer {
        // The screens of an earlier test go with its process (SplashFragment.instance is shared).
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        val server = CatalogServer.install()
        // A device always has its primary external storage volume. It stays at one place, as
        // App keeps its Download path in a static, and starts empty as on a new device.
        sdcard.deleteRecursively()
        sdcard.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        ShadowEnvironment.addExternalDir("emulated/0")
        // A 16 GiB volume with half of it free, in 4 KiB blocks.
        ShadowStatFs.registerStats(sdcard, 4194304, 2097152, 2097152)
        val screens = BaseActivity::class.java.getDeclaredField("screenList").apply { isAccessible = true }
        (screens.get(null) as MutableList<*>).clear()
        WebViewFragment.dwnsCounter = 0
        FileManagerActivity.current = TypeSort.NAME
        WebViewFragment.backCaller = null
        App.idsDownloadList.clear(); App.namesDownloadList.clear(); App.pathsDownloadList.clear()
        // WorkManager and androidx.startup keep their instances in statics; a new process starts without.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talvirel.installer.androidx-startup")
        // FileDownloader binds its download service; Android would create it and hand over its binder.
        // Its singletons outlive a test here, as in one process, so the service is made once too.
        val app = RuntimeEnvironment.getApplication()
        val binder = downloadService ?: Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java)
            .create().get().onBind(Intent()).also { downloadService = it }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FileDownloadService.SeparateProcessService::class.java), binder
        )
        return server
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched.add(it); idle() }

    /** Runs the main looper for the given time, letting background threads post back. */
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        do {
            Thread.sleep(20)
            looper.idleFor(minOf(left, 100), TimeUnit.MILLISECONDS)
            left -= 100
        } while (left > 0)
        looper.idle()
    }

    /** Launches the catalogue screen and waits until the splash has gone. */
    fun launchPastSplash(): MainActivity = launch().get().also { idle(4500) }

    /** Idles the main looper until the condition holds (up to about 20 s of real time). */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
