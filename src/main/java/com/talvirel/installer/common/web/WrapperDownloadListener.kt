/*
 * Starts a file download whenever the WebView hands one off, saving it into the Download folder of
 * external storage. It keeps a shared count of active downloads in WebViewFragment.dwnsCounter in
 * step with the host's own task list. The host, through Wrapper, gets toasts, each task added or
 * removed, and a status check after every change. Each download gets its own listener, so the file
 * name it records belongs to that task alone.
 */
package com.talvirel.installer.common.web

import android.os.Environment
import android.util.Log
import android.webkit.DownloadListener
import androidx.annotation.StringRes
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.R
import com.talvirel.installer.ui.web.WebViewFragment

class WrapperDownloadListener(val wrapper: Wrapper) : DownloadListener {

    /**
     * Callbacks the host supplies; the listener calls them from the download events of each task.
     */
    interface Wrapper {
        fun showCustomToast(@StringRes resIdRes: Int)
        fun showCustomToast(msg: String)
        fun addDownloadTask(taskId: Int, name: String, path: String)
        fun removeDownloadTask(taskId: Int, name: String, path: String)
        fun checkDownloadStatus()
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The url!! throws if the WebView passes a null URL; the name comes from the URL or the
        // Content-Disposition header.
        val filename = WebViewFragment.getFileName(url!!, contentDisposition)
        val path = Environment.getExternalStorageDirectory().toString() + "/Download/"

        // The true flag in setPath makes path a folder, so the library picks the file name inside
        // it.
        FileDownloader.getImpl().create(url)
            .setPath(path, true)
            .addHeader("x-downloader", "pdalifeapp")

            .setListener(object : FileDownloadListener() {
                // Only started() sets this; completed() and error() count and remove the download
                // only when started() has run for this task.
                lateinit var fName: String
                override fun warn(task: BaseDownloadTask) {}
                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
                // The counter goes up only here, so it changes only for tasks that really start.
                override fun started(task: BaseDownloadTask) {
                    WebViewFragment.dwnsCounter += 1
                    wrapper.showCustomToast(R.string.download_started)
                    fName = filename
                    Log.i("TAG", "add fName = $fName")
                    wrapper.addDownloadTask(task.id, fName, path)
                    wrapper.checkDownloadStatus()
                }

                override fun completed(task: BaseDownloadTask) {
                    if (this::fName.isInitialized) WebViewFragment.dwnsCounter = WebViewFragment.dwnsCounter - 1
                    wrapper.showCustomToast(R.string.loading_is_complete)
                    try {
                        // If started() never ran, reading fName throws
                        // UninitializedPropertyAccessException; the catch swallows it and the
                        // status check still runs.
                        wrapper.removeDownloadTask(task.id, fName, path)
                    } catch (ex: Exception) {
                    }
                    wrapper.checkDownloadStatus()
                }

                override fun error(task: BaseDownloadTask, e: Throwable) {
                    val started = this::fName.isInitialized
                    if (started) WebViewFragment.dwnsCounter = WebViewFragment.dwnsCounter - 1
                    // The error text from the Throwable is shown as is, not a string resource.
                    wrapper.showCustomToast(e.toString())
                    if (started) wrapper.removeDownloadTask(task.id, fName, path)
                    wrapper.checkDownloadStatus()
                }
            }).start()
    }
}
