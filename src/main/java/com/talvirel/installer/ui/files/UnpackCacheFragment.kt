/*
 * Extracts a zip archive given by the "path" argument into shared storage under Android, showing
 * progress and then a success or failure message. onActivityCreated loads a banner ad, wires the
 * cancel button and starts UnpackThread, which opens the archive, inspects entry names to pick
 * Android/data, Android/obb or Android itself as the destination, and clears old obb folders.
 * zip4j extracts on its own thread while UnpackThread polls the progress monitor and then reports
 * back through runOnUiThread. The zipFile field is shared: the worker assigns it and the cancel
 * button flags its monitor.
 */
package com.talvirel.installer.ui.files

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.talvirel.installer.R
import com.talvirel.installer.common.base.BaseFragment
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor

class UnpackCacheFragment : BaseFragment(R.layout.fragment_unpack_cache) {

    /**
     * Null until the worker opens the archive, so a cancel before that point only navigates back.
     */
    var zipFile: ZipFile? = null
    var runnable = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adRequestBanner: AdRequest = AdRequest.Builder().build()
        requireView().findViewById<AdView>(R.id.adView).loadAd(adRequestBanner)
        requireView().findViewById<Button>(R.id.cancel_unpack)
            .setOnClickListener {
                // Stops an extraction that is still running.
                zipFile?.progressMonitor?.isCancelAllTasks = true
                requireActivity().onBackPressed()
            }
        // A missing argument yields null, which makes File() throw in the worker and ends in the
        // failure message.
        val path = arguments?.getString("path")
        Log.i("TAG", "path " + path);
        unpack(path)
    }

    private fun unpack(filepath: String?) {
        runnable = true
        // Runs on a plain thread because reading headers, deleting folders and polling all block.
        UnpackThread(filepath, this).start()
    }

    /**
     * Calls requireView and requireActivity, which throw once the fragment is detached; those
     * throws are caught inside run.
     */
    private class UnpackThread(
        private val filepath: String?,
        private val fragment: UnpackCacheFragment
    ) : Thread() {

        override fun run() {
            try {
                val sourceFile = File(filepath)
                fragment.zipFile = ZipFile(sourceFile)
                if (fragment.zipFile?.isEncrypted == true) {
                    // Encrypted archives get a fixed built-in password; the archive is opened the
                    // same way whether or not it matches.
                    fragment.zipFile?.setPassword("downloadedfrompdalife".toCharArray())
                }
                // With this flag extractAll returns at once and the work runs on zip4j's own
                // thread, which is why the monitor is polled below.
                fragment.zipFile?.setRunInThread(true)
                val fileNames = fragment.zipFile?.fileHeaders
                var containsData = false
                var containsObb = false
                // Iterating the header list itself lets iterator.remove drop entries before
                // extractAll reads the same list.
                val iterator = fileNames!!.iterator()
                while (iterator.hasNext()) {
                    val fileHeader = iterator.next()
                    val nameFileToUnzip = fileHeader.fileName
                    // "obb" matches anywhere in the entry path; "data" only as a whole folder name,
                    // so a package such as com.mydatagame stays an obb.
                    if (nameFileToUnzip.contains("obb")) {
                        containsObb = true
                    }
                    if (nameFileToUnzip.split("/").contains("data")) {
                        containsData = true
                    }
                    // macOS metadata entries are dropped from extraction
                    if (nameFileToUnzip.contains("_MACOSX")) {
                        iterator.remove()
                    }
                    // For each obb entry, the folder it will land in under Android/obb is emptied
                    // first; for example, entry com.game/main.obb clears /Android/obb/com.game.
                    if (nameFileToUnzip.contains(".obb")) {
                        val path = Environment.getExternalStorageDirectory().absolutePath + "/Android/obb/" + nameFileToUnzip
                        val folder = File(path)
                        val obbBase = File(Environment.getExternalStorageDirectory().absolutePath + "/Android/obb").canonicalFile
                        val file = File(folder.parent).canonicalFile
                        // The canonical check keeps deletion strictly inside Android/obb; entries
                        // whose parent resolves outside it, or to the obb folder itself, are
                        // skipped.
                        if (file.path.startsWith(obbBase.path + File.separator)) {
                            if (file.isDirectory) {
                                // Only direct children are deleted before the folder itself.
                                for (children in file.list()) {
                                    File(file, children).delete()
                                }
                            }
                            file.delete()
                        }
                    }
                }
                val path = Environment.getExternalStorageDirectory().absolutePath + "/Android"
                // Destination table: data only gives Android/data, obb only gives Android/obb, and
                // both or neither give Android.
                val pathData = if (containsData && !containsObb) Environment.getExternalStorageDirectory().absolutePath + "/Android/data" else path
                val pathObb = if (containsObb && !containsData) Environment.getExternalStorageDirectory().absolutePath + "/Android/obb" else pathData
                val destFile = File(pathObb)
                Log.i("TAG", "dest file = $destFile")
                if (!destFile.exists()) {
                    destFile.mkdirs()
                }
                fragment.zipFile?.extractAll(destFile.toString())
                val progressMonitor = fragment.zipFile!!.progressMonitor
                // Checks about every 250 ms; exceptions inside the loop, such as requireView on a
                // detached fragment, are swallowed so polling continues until zip4j leaves BUSY.
                while (progressMonitor.state == ProgressMonitor.State.BUSY) {
                    try {
                        fragment.requireView().findViewById<ProgressBar>(R.id.progresscache3).setProgress(progressMonitor.percentDone)
                        sleep(250)
                        Log.i("TAG", "while1 = " + progressMonitor.percentDone)
                    } catch (e: Exception) {
                    }
                }
                // A failed or cancelled extraction ends in the failure message below.
                if (progressMonitor.result != ProgressMonitor.Result.SUCCESS) throw Exception(progressMonitor.exception)
                // UI changes are posted to the main thread; the button text becomes OK, and its
                // listener still just goes back.
                fragment.requireActivity().runOnUiThread(Runnable {
                    fragment.requireView().findViewById<ProgressBar>(R.id.progresscache3).setProgress(100)
                    fragment.requireView().findViewById<Button>(R.id.cancel_unpack).setText(android.R.string.ok)
                    fragment.requireView().findViewById<TextView>(R.id.txt_status)
                        .setText(fragment.getString(R.string.cache_unpacked_successfully))
                })
            } catch (e: Exception) {
                Log.d("TAG", "run2: " + e.message)
                // The inner try drops the message when the fragment is no longer attached.
                try {
                    fragment.requireActivity().runOnUiThread(Runnable {
                        fragment.requireView().findViewById<TextView>(R.id.txt_status)
                            .setText(fragment.getString(R.string.unable_to_unzip_cache))
                    })
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
