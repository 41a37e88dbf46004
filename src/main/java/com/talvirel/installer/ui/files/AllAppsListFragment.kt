package com.talvirel.installer.ui.files

import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.common.Activity
import com.talvirel.installer.common.TypeSort
import com.talvirel.installer.common.base.BaseAdapter
import com.talvirel.installer.common.base.BaseFragment
import com.talvirel.installer.common.extentions.baseActivity
import com.talvirel.installer.ui.files.adapter.FilesListAdapter
import com.talvirel.installer.ui.files.adapter.IRemoveItem
import com.talvirel.installer.ui.files.adapter.ISortComplete
import com.talvirel.installer.ui.files.dialog.DeleteConfirmDialog
import com.talvirel.installer.ui.files.model.ApkInfo
import com.talvirel.installer.ui.files.model.CacheInfo
import com.talvirel.installer.ui.files.model.CacheType
import com.talvirel.installer.ui.files.model.FileInfo
import com.talvirel.installer.ui.files.model.FileType
import java.io.File
import net.lingala.zip4j.ZipFile

/**
 * The file manager's list: APKs, APKS files and cache zips of the download folder ("location").
 */
class AllAppsListFragment : BaseFragment(R.layout.fragment_file_manager), BaseAdapter.OnItemClicked,
    ISortComplete {

    private val filesInfo = ArrayList<FileInfo>()
    private lateinit var adapter: FilesListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        filesInfo.clear()
        File(Prefs.getString("location", App.download_path_external)).listFiles()
            ?.mapNotNullTo(filesInfo) { readFile(it) }
        adapter = FilesListAdapter(filesInfo)
        adapter.setOnClick(this)
        val list = requireView().findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        adapter.sort(FileManagerActivity.current, this)
    }

    private fun readFile(file: File): FileInfo? {
        if (!file.isFile) return null
        return when (file.extension.lowercase()) {
            "apk" -> FileInfo(file.path, file.lastModified(), file.length(), FileType.APK, apkInfo = readApk(file))
            "apks" -> FileInfo(file.path, file.lastModified(), file.length(), FileType.APKS, ApksName = file.name)
            "zip" -> FileInfo(
                file.path, file.lastModified(), file.length(), FileType.CACHE,
                cacheInfo = CacheInfo(file.nameWithoutExtension, readCacheType(file))
            )
            else -> null
        }
    }

    private fun readApk(file: File): ApkInfo {
        val pm = requireContext().packageManager
        val info = pm.getPackageArchiveInfo(file.path, 0)
        val appInfo = info?.applicationInfo
            ?: return ApkInfo(ContextCompat.getDrawable(requireContext(), R.drawable.ic_file_app)!!)
        appInfo.sourceDir = file.path
        appInfo.publicSourceDir = file.path
        return ApkInfo(appInfo.loadIcon(pm), info.versionName ?: "?", appInfo.loadLabel(pm).toString(), info.packageName)
    }

    private fun readCacheType(file: File): CacheType = try {
        val names = ZipFile(file).use { zip -> zip.fileHeaders.map { it.fileName } }
        val obb = names.any { it.contains("obb") }
        val data = names.any { it.contains("data") }
        when {
            obb && data -> CacheType.COMBO
            obb -> CacheType.OBB
            data -> CacheType.DATA
            else -> CacheType.UNKNOWN
        }
    } catch (e: Exception) {
        CacheType.UNKNOWN
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        FileManagerActivity.current = when (item.itemId) {
            R.id.sort_name -> TypeSort.NAME
            R.id.sort_date -> TypeSort.DATE
            R.id.sort_size -> TypeSort.SIZE
            R.id.sort_type -> TypeSort.TYPE
            R.id.settings -> {
                baseActivity.navigateToScreen(Activity.Files.Fragment.SETTINGS)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        adapter.sort(FileManagerActivity.current, this)
        return true
    }

    override fun onItemClick(position: Int, extra: String?, removeItem: IRemoveItem?) {
        val fileInfo = filesInfo.getOrNull(position) ?: return
        when (extra) {
            null -> {
                val screen = if (fileInfo.type == FileType.CACHE) Activity.Files.Fragment.UNPACKER_CACHE
                else Activity.Files.Fragment.INSTALL_APKS_FILE
                baseActivity.navigateToScreen(screen, Bundle().apply { putString("path", fileInfo.path) })
            }
            "remove" -> DeleteConfirmDialog.newInstance(fileInfo.path, removeItem, position)
                .show(childFragmentManager, "delete")
        }
    }

    override fun sortComplete() {
        view?.findViewById<RecyclerView>(R.id.list)?.scrollToPosition(0)
    }
}
