/*
 * Drives the file manager screen end to end under Robolectric. Each test writes real files into
 * the Download folder on external storage: APKs packed by the aapt tool, and zip archives made
 * with zip4j. It then opens FileManagerActivity through MainActivity's navigation drawer and
 * checks list rows, sorting, deletion, install sessions, cache unpacking and the folder setting.
 * Host.start wipes storage and shared statics before each test, and CatalogServer is uninstalled
 * after it. Rows are found by their title text, and titles idles the main looper before reading
 * them. answerSession acts as the system installer by sending a status intent to the newest
 * session's receiver.
 */
package com.talvirel.installer

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pixplicity.easyprefs.library.Prefs
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.files.AllAppsListFragment
import com.talvirel.installer.ui.files.FileManagerActivity
import com.talvirel.installer.ui.web.WebViewFragment
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    /**
     * The Download folder under external storage, which the file manager lists by default and
     * where every test file is written.
     */
    private lateinit var folder: File
    /**
     * Scratch folder in the app cache for the manifests aapt reads, kept out of the listed folder
     * so they never show up as rows.
     */
    private lateinit var work: File
    /**
     * Set by openFileManager; the settings test reaches the update panel and the WebView through
     * it.
     */
    private lateinit var main: com.talvirel.installer.ui.web.MainActivity

    /**
     * Host.start must run first, because it deletes and recreates the external storage root;
     * folders made before it would be wiped.
     */
    @Before fun setUp() {
        Host.start()
        folder = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        work = File(RuntimeEnvironment.getApplication().cacheDir, "made").apply { mkdirs() }
    }
    @After fun tearDown() = CatalogServer.uninstall()

    /** An APK with a real binary manifest, packaged by Debian's aapt as the build does. */
    private fun apk(name: String, pkg: String, label: String, version: String): File {
        // Each APK gets its own subfolder named after the output file, so two APKs built in one
        // test never overwrite each other's manifest.
        val manifest = File(File(work, name).apply { mkdirs() }, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="1" android:versionName="$version"><application android:label="$label"/></manifest>""")
        val out = File(folder, name)
        // aapt links against the framework resources so the android: attributes resolve, and -f
        // overwrites an APK left from an earlier call.
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).redirectErrorStream(true).start()
        // The merged output is read before waitFor so a full pipe cannot block the process, and it
        // serves as the failure message when the exit code is not 0.
        assertEquals(p.inputStream.bufferedReader().readText(), 0, p.waitFor())
        return out
    }

    /**
     * Writes each map entry as a stream. With a password, every entry is encrypted with
     * ZIP_STANDARD, and zip4j needs the password on the ZipFile as well as the flag on each entry.
     */
    private fun zip(name: String, entries: Map<String, String>, password: String? = null): File {
        val out = File(folder, name)
        val zip = if (password == null) ZipFile(out) else ZipFile(out, password.toCharArray())
        for ((entry, text) in entries) {
            val params = ZipParameters().apply {
                fileNameInZip = entry
                if (password != null) { isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD }
            }
            zip.addStream(text.byteInputStream(), params)
        }
        zip.close()
        return out
    }

    /**
     * Robolectric only records started activities, so the test pulls intents from the queue until
     * it finds FileManagerActivity's. If none appears, generateSequence ends on null and first
     * throws. setup() then runs the activity through create, start and resume.
     */
    private fun openFileManager(): ActivityController<FileManagerActivity> {
        main = Host.launchPastSplash()
        main.findViewById<NavigationView>(R.id.nvView).menu.performIdentifierAction(R.id.load_item, 0)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == FileManagerActivity::class.java.name }
        return Robolectric.buildActivity(FileManagerActivity::class.java, intent).setup().also { Host.idle() }
    }

    /**
     * Reads every adapter position through its view holder, so every row must be laid out; the 50
     * ms idle lets the adapter bind after a change.
     */
    private fun titles(activity: Activity): List<String> {
        Host.idle(50)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title_file).text.toString()
        }
    }

    /**
     * A title that is not listed gives index -1, no view holder matches it, and the !! fails the
     * test.
     */
    private fun row(activity: Activity, title: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        return list.findViewHolderForAdapterPosition(titles(activity).indexOf(title))!!.itemView
    }

    @Test
    fun listsApksBundlesAndCachesSortsAndDeletes() {
        apk("alpha.apk", "com.alpha.racer", "Alpha Racer", "1.2").setLastModified(3_000_000)
        // A zip named after the APK's package with an obb entry lists as that app's cache, titled
        // with the label read from the APK. other.zip lists by name without its extension, and
        // notes.txt is left out. The repeated 20000 and 60000 characters make the file sizes
        // differ.
        zip("com.alpha.racer.zip", mapOf("com.alpha.racer/main.obb" to "x".repeat(20000))).setLastModified(1_000_000)
        zip("bundle.apks", mapOf("base.apk" to "y")).setLastModified(2_000_000)
        zip("other.zip", mapOf("data/com.other/files/a.txt" to "z".repeat(60000))).setLastModified(4_000_000)
        File(folder, "notes.txt").writeText("not listed")
        val controller = openFileManager()
        val fm = controller.get()
        val cache = "Кэш для Alpha Racer"
        // Compared as a set, because the default name order is not what this line checks.
        assertEquals(setOf("Alpha Racer v1.2", "bundle.apks", cache, "other"), titles(fm).toSet())

        shadowOf(fm).clickMenuItem(R.id.sort_date)
        assertEquals(listOf("other", "Alpha Racer v1.2", "bundle.apks", cache), titles(fm))
        shadowOf(fm).clickMenuItem(R.id.sort_size)
        val files = mapOf("Alpha Racer v1.2" to "alpha.apk", "bundle.apks" to "bundle.apks", cache to "com.alpha.racer.zip", "other" to "other.zip")
        // Size order is checked by mapping each title back to its file and requiring the lengths
        // to be ascending.
        val sizes = titles(fm).map { File(folder, files.getValue(it)).length() }
        assertEquals(sizes.sorted(), sizes)
        shadowOf(fm).clickMenuItem(R.id.sort_type)
        assertEquals(listOf("Alpha Racer v1.2", "bundle.apks"), titles(fm).take(2))
        // The chosen sort is kept in a static, which Host.start resets to NAME for the next test.
        assertEquals(com.talvirel.installer.common.TypeSort.TYPE, FileManagerActivity.current)

        // The delete confirmation is a child fragment of the list fragment tagged APPS, under the
        // tag delete.
        fun dialog() = (fm.supportFragmentManager.findFragmentByTag("APPS") as AllAppsListFragment)
            .childFragmentManager.findFragmentByTag("delete") as DialogFragment
        row(fm, "other").findViewById<View>(R.id.imageView7).performClick()
        Host.idle()
        // Declining leaves both the file and its row in place.
        dialog().requireView().findViewById<View>(R.id.btn_no).performClick()
        Host.idle()
        assertTrue(File(folder, "other.zip").exists() && titles(fm).contains("other"))

        row(fm, "other").findViewById<View>(R.id.imageView7).performClick()
        Host.idle()
        dialog().requireView().findViewById<View>(R.id.btn_yes).performClick()
        Host.idle()
        assertFalse(File(folder, "other.zip").exists())
        assertEquals(3, titles(fm).size)

        row(fm, "bundle.apks").findViewById<View>(R.id.imageView7).performClick()
        Host.idle()
        // The file disappears after the dialog opens but before Yes is pressed, so the deletion
        // fails. The app shows the read-error toast and keeps the row.
        File(folder, "bundle.apks").delete()
        dialog().requireView().findViewById<View>(R.id.btn_yes).performClick()
        Host.idle()
        assertEquals(fm.getString(R.string.error_reading_files), ShadowToast.getTextOfLatestToast())
        assertTrue(titles(fm).contains("bundle.apks"))
    }

    /** Plays the system installer: answers the app's last session through its status receiver. */
    private fun answerSession(count: Int, status: Int, message: String?) {
        // count is how many commit broadcasts must have been seen: 1 for the first install in a
        // test, 2 for the second.
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's commit sends an empty status broadcast; only after it is the session left alone.
        Host.waitFor("committed session $count") { shadowOf(app).broadcastIntents.count { it.action!!.contains(".INSTALL_STATUS.") && !it.hasExtra(PackageInstaller.EXTRA_STATUS) } >= count }
        val installer = app.packageManager.packageInstaller
        // The newest session is the one with the highest id. Its shadow keeps the receiver in a
        // private field, which is read by reflection to deliver the result as the system would.
        val shadow = Shadow.extract<Any>(installer.openSession(installer.mySessions.maxOf { it.sessionId }))
        val receiver = shadow.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(shadow) as IntentSender
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.alpha.racer")
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null)
    }

    @Test
    fun installsApkAndReportsInstallerFailureForBundle() {
        val apk = apk("alpha.apk", "com.alpha.racer", "Alpha Racer", "1.2")
        // The bundle holds a base.apk entry, built from the APK's text, and an extra readme.txt.
        zip("bundle.apks", mapOf("base.apk" to apk.readText(Charsets.ISO_8859_1), "readme.txt" to "-"))
        val fm = openFileManager().get()
        // Tapping an APK row starts an install session, which answerSession then completes with
        // success.
        row(fm, "Alpha Racer v1.2").performClick()
        answerSession(1, PackageInstaller.STATUS_SUCCESS, null)
        Host.waitFor("installed") { fm.findViewById<View>(R.id.btn_ok_install)?.visibility == View.VISIBLE }
        assertEquals(fm.getString(R.string.installer_end), fm.findViewById<TextView>(R.id.txt_install).text.toString())
        assertEquals(View.INVISIBLE, fm.findViewById<View>(R.id.progress_install).visibility)
        fm.findViewById<View>(R.id.btn_ok_install).performClick()
        Host.idle()
        // OK on the install panel returns to the list.
        assertTrue(fm.findViewById<View>(R.id.list).isShown)

        row(fm, "bundle.apks").performClick()
        answerSession(2, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_OLDER_SDK")
        Host.waitFor("failure") { fm.findViewById<View>(R.id.btn_ok_install)?.visibility == View.VISIBLE }
        // On failure, the installer's status message is shown after the error prefix.
        assertEquals("Ошибка установки: INSTALL_FAILED_OLDER_SDK",
            fm.findViewById<TextView>(R.id.txt_install).text.toString())
    }

    @Test
    fun unpacksEncryptedObbCacheAndReportsBrokenZip() {
        // Encrypted with the password the app uses, so unpacking should succeed and write the obb
        // under Android/obb.
        zip("com.alpha.racer.zip", mapOf("com.alpha.racer/main.obb" to "obb-data"), password = "downloadedfrompdalife")
        // Holds both obb/ and data/ entries, each of which must land under the matching folder in
        // Android/.
        zip("com.both.zip", mapOf("obb/com.both/main.obb" to "o", "data/com.both/files/save.txt" to "d"))
        File(folder, "broken.zip").writeText("this is not a zip")
        // A different password, which the app cannot open.
        zip("com.locked.zip", mapOf("com.locked/main.obb" to "o"), password = "another-password")
        val fm = openFileManager().get()
        // The row is titled with the zip name, because no APK gives it a label.
        row(fm, "com.alpha.racer").performClick()
        Host.waitFor("unpacked") {
            fm.findViewById<TextView>(R.id.txt_status)?.text == fm.getString(R.string.cache_unpacked_successfully)
        }
        assertEquals(100, fm.findViewById<ProgressBar>(R.id.progresscache3).progress)
        assertEquals("obb-data", File(Environment.getExternalStorageDirectory(), "Android/obb/com.alpha.racer/main.obb").readText())
        // Closes the unpack panel so the next row can be tapped.
        fm.findViewById<View>(R.id.cancel_unpack).performClick()
        Host.idle()

        row(fm, "com.both").performClick()
        val android = File(Environment.getExternalStorageDirectory(), "Android")
        Host.waitFor("both unpacked") { File(android, "data/com.both/files/save.txt").exists() && File(android, "obb/com.both/main.obb").exists() }
        fm.findViewById<View>(R.id.cancel_unpack).performClick()
        Host.idle()

        row(fm, "broken").performClick()
        Host.waitFor("failure text") { fm.findViewById<TextView>(R.id.txt_status)?.text == fm.getString(R.string.unable_to_unzip_cache) }
        fm.findViewById<View>(R.id.cancel_unpack).performClick()
        Host.idle()

        // A zip that can't be read with the app's password fails midway, and says so.
        row(fm, "com.locked").performClick()
        Host.waitFor("failure for the locked zip") { fm.findViewById<TextView>(R.id.txt_status)?.text == fm.getString(R.string.unable_to_unzip_cache) }
    }

    @Test
    fun settingsStoreChosenFolderUsedByFileManagerAndDownloads() {
        // Games holds one bundle, which must be the only row once Games is chosen.
        val games = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
        File(games, "bundle.apks").writeText("-")
        val fm = openFileManager().get()
        shadowOf(fm).clickMenuItem(R.id.settings)
        Host.idle()
        val path = fm.findViewById<TextView>(R.id.txt_path)
        // Before anything is picked, the path shows the standard-path string.
        assertEquals(fm.getString(R.string.standart_path), path.text.toString())

        // Taps the path, expects a document-tree picker request, and answers it with the given
        // tree URI.
        fun pick(tree: String) {
            path.performClick()
            val picker = shadowOf(fm).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            shadowOf(fm).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(tree)))
        }
        pick("content://com.android.providers.downloads.documents/tree/downloads")
        // A tree from the downloads provider is rejected with the select-file error toast.
        assertEquals(fm.getString(R.string.error_select_file), ShadowToast.getTextOfLatestToast())
        // The storage root: the update panel's Apply saves the APK inside it.
        val root = Environment.getExternalStorageDirectory()
        // primary%3A decodes to primary:, the storage root, shown as its path with a trailing
        // slash.
        pick("content://com.android.externalstorage.documents/tree/primary%3A")
        assertEquals(root.path + "/", path.text.toString())
        Host.waitFor("update panel") { main.findViewById<View>(R.id.fr).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.btn_upd_apply).performClick()
        // Applying the update downloads the 4096-byte installer into the chosen root. A
        // dwnsCounter of 0 means no download is still running.
        Host.waitFor("update in the root") { File(root, "installer-2.6.0.apk").length() == 4096L && WebViewFragment.dwnsCounter == 0 }
        pick("content://com.android.externalstorage.documents/tree/primary%3AGames")
        assertEquals(games.path + "/", path.text.toString())
        // The chosen folder is saved under the location preference with its trailing slash.
        assertEquals(games.path + "/", Prefs.getString("location", ""))

        fm.onBackPressed()
        Host.idle()
        // Back from settings, the list shows the new folder's contents.
        assertEquals(listOf("bundle.apks"), titles(fm))

        // A download started from the WebView, with content length 4096, must be saved into the
        // chosen Games folder.
        shadowOf(main.findViewById<WebView>(R.id.webview)).downloadListener
            .onDownloadStart("https://catalog.example/files/installer-2.6.0.apk", "ua", null, "application/octet-stream", 4096)
        Host.waitFor("download into the chosen folder") { File(games, "installer-2.6.0.apk").length() == 4096L }
        // FileDownloader's callbacks outlive a test here, so the queue is let finish.
        Host.waitFor("queue done") { App.database!!.downloadDao().allDownloads.isEmpty() && WebViewFragment.dwnsCounter == 0 }
    }
}
