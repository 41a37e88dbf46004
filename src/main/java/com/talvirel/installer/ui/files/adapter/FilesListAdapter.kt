/*
 * Lists APK, APKS and cache entries from a FileInfo list that the caller passes in and that the
 * adapter sorts and shrinks in place. sort reorders that list with a comparator chosen by
 * TypeSort, redraws, and then calls the ISortComplete back. Row taps and remove-icon taps go to
 * the inherited clicked listener. A remove tap also hands over this adapter as IRemoveItem, so the
 * listener can call remove, which drops the entry, rebinds the rows after it and reports
 * "remove_complete".
 */
package com.talvirel.installer.ui.files.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.talvirel.installer.R
import com.talvirel.installer.common.TypeSort
import com.talvirel.installer.common.base.BaseAdapter
import com.talvirel.installer.common.comparator.ComparatorDate
import com.talvirel.installer.common.comparator.ComparatorName
import com.talvirel.installer.common.comparator.ComparatorSize
import com.talvirel.installer.common.comparator.ComparatorType
import com.talvirel.installer.ui.files.model.FileInfo
import com.talvirel.installer.ui.files.model.FileType

class FilesListAdapter(private val filesInfoList: ArrayList<FileInfo>) :
    BaseAdapter<FilesListAdapter.FileViewHolder>(), IRemoveItem {

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_app, parent, false)
        return FileViewHolder(view)
    }

    public override fun getItemCount(): Int {
        return filesInfoList.size
    }

    /**
     * Any TypeSort value outside these four leaves the list as it is and never calls sortComplete.
     */
    public fun sort(typeSort: TypeSort, sortComplete : ISortComplete) {
        when (typeSort) {
            TypeSort.NAME -> {
                filesInfoList.sortWith(ComparatorName(filesInfoList))
                update(sortComplete)
            }
            TypeSort.DATE -> {
                filesInfoList.sortWith(ComparatorDate())
                update(sortComplete)
            }
            TypeSort.SIZE -> {
                filesInfoList.sortWith(ComparatorSize())
                update(sortComplete)
            }
            TypeSort.TYPE -> {
                // sortWith is stable, so sorting by name and then by type leaves entries of one
                // type in name order.
                filesInfoList.sortWith(ComparatorName(filesInfoList))
                filesInfoList.sortWith(ComparatorType())
                update(sortComplete)
            }
            else -> {}
        }
    }
    private fun update(sortComplete: ISortComplete) {
        notifyDataSetChanged()
        sortComplete.sortComplete()
    }

    public override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val holder = holder.itemView
        val fileInfo = filesInfoList[position]

        // The three checks are separate, so a row of any other type keeps the title and icon its
        // holder last showed.
        if (fileInfo.type == FileType.APK) {
            // For name "Maps" and version "1.2" this shows "Maps v1.2"; a null apkInfo prints
            // "null vnull".
            holder.findViewById<TextView>(R.id.title_file).text =
                "${fileInfo.apkInfo?.name} v${fileInfo.apkInfo?.version}"
            holder.findViewById<ImageView>(R.id.ic_file).setImageDrawable(fileInfo.apkInfo?.iconDrawable)
        }
        if (fileInfo.type == FileType.APKS) {
            holder.findViewById<TextView>(R.id.title_file).text = fileInfo.ApksName
            holder.findViewById<ImageView>(R.id.ic_file)
                .setImageDrawable(ContextCompat.getDrawable(holder.context, R.drawable.ic_file_app))
        }
        if (fileInfo.type == FileType.CACHE) {
            var package_name = fileInfo.cacheInfo?.name
            var appName: String? = null

            // Looks for an APK entry whose package name equals the cache name; when several match,
            // the last one wins.
            for (file: FileInfo in filesInfoList) {
                if (file.apkInfo?.packageName == package_name) {
                    appName = file.apkInfo!!.name
                }
            }

            val finalText =
                if (appName != null) {
                    "${holder.context.getString(R.string.cache_for)} $appName"
                } else
                    package_name!!

            holder.findViewById<TextView>(R.id.title_file).text = finalText
            holder.findViewById<ImageView>(R.id.ic_file)
                .setImageDrawable(ContextCompat.getDrawable(holder.context, R.drawable.ic_file_zip))
        }

        // position is fixed at bind time; remove rebinds the rows after it so their captured
        // positions stay current.
        holder.setOnClickListener {
            clicked?.onItemClick(position)
        }
        holder.findViewById<ImageView>(R.id.imageView7).setOnClickListener {
            clicked?.onItemClick(position, "remove", this)
        }
    }
    /**
     * Called back by the click listener after a "remove" tap.
     */
    public override fun remove(position: Int) {
        filesInfoList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, filesInfoList.size)
        clicked?.onItemClick(position, "remove_complete")
    }

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
