/*
 * Handles a download started from a web page. It builds a file name from the URL and
 * Content-Disposition, and reads the save folder from the "location" preference, which falls back
 * to a Download folder on external storage. Then it logs the URL. The Wrapper interface declares
 * the host callbacks for download tasks, status checks and toasts.
 */
package unnamed

import android.os.Environment
import android.util.Log
import android.webkit.DownloadListener
import com.talvirel.installer.ui.web.WebViewFragment
import com.pixplicity.easyprefs.library.Prefs

class WrapperDownloadListener(val wrapper: Wrapper) : DownloadListener {

    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?,
        mimetype: String?, contentLength: Long
    ) {
        // url!! throws NullPointerException if the platform passes a null URL.
        val name = WebViewFragment.getFileName(url!!, contentDisposition)
        val location = Prefs.getString(
            "location",
            Environment.getExternalStorageDirectory().toString() + "/Download/"
        )
        Log.d("WrapperDownloadListener", "onDownloadStart: " + url)
        // The listener built here gets a no-op wrapper and is not kept
        WrapperDownloadListener(object : Wrapper {
            override fun removeDownloadTask(taskId: Int, name: String, path: String) { }

            override fun addDownloadTask(taskId: Int, name: String, path: String) { }

            override fun checkDownloadStatus() { }

            override fun showCustomToast(msg: String) {  }

            override fun showCustomToast(resIdRes: Int) { }
        })
    }

    /**
     * Tasks are identified by an integer id together with a name and path, and toasts can take
     * literal text or a string resource id.
     */
    interface Wrapper {
        fun addDownloadTask(taskId: Int, name: String, path: String)

        fun removeDownloadTask(taskId: Int, name: String, path: String)

        fun checkDownloadStatus()

        fun showCustomToast(msg: String)

        fun showCustomToast(resIdRes: Int)
    }

}
