/*
 * Shows the download queue kept in App.database's download table, rereading getAllDownloads() for
 * the item count, for each bind and for each remove tap, so the table holds the rows rather than
 * the adapter. The last row shows a progress bar with speed, percent and time left, and every
 * other row shows the queued label. A remove tap tells the inherited click listener, deletes the
 * URL from the table, clears the FileDownloader task by the id and path in App's lists, and
 * animates the row out. update() and updateProgress() redraw every row.
 */
package com.talvirel.installer.ui.files.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.common.base.BaseAdapter

class DownloadListAdapter(var context: Context) : BaseAdapter<DownloadListAdapter.DownloadViewHolder>(),
    IUpdateDownload {

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_app_load, parent, false)
        return DownloadViewHolder(view)
    }

    public override fun getItemCount(): Int {
        // Queries the table on every call and throws if App.database is still null.
        return App.database!!.downloadDao().getAllDownloads().size
    }

    public override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {

        val holder = holder.itemView
        // Read again here, so the row reflects the table at bind time even if the table changed
        // after getItemCount.
        val lists = App.database!!.downloadDao().getAllDownloads()
        // A reused row may have been hidden by a removal.
        holder.findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        // An exception while filling the row, such as an index past a list that shrank, is caught,
        // and the row keeps its earlier text.
        try {
            val fileName = lists[position].fileName
            val progress = lists[position].progress
            val timeToEnd = lists[position].timeToEnd
            val speed = lists[position].speed

            // Only the last item in the list is the active download; the rest are queued
            if (position == lists.size - 1) {
                Log.d("DownloadListAdapter", "position: $position")
                Log.d("DownloadListAdapter", "progress: $progress")
                holder.findViewById<ProgressBar>(R.id.progressBar2).progress = progress
                holder.findViewById<ProgressBar>(R.id.progressBar2).visibility = View.VISIBLE
                // With speed "1 MB/s", progress 40 and timeToEnd "2 min", this reads "1 MB/s –
                // 40%, Осталось 2 min".
                holder.findViewById<TextView>(R.id.nameTextViewID2)
                    .text = "$speed – $progress%, Осталось $timeToEnd"
            } else {
                holder.findViewById<ProgressBar>(R.id.progressBar2).visibility = View.INVISIBLE
                holder.findViewById<TextView>(R.id.nameTextViewID2)
                    .text = context.getString(R.string.stack)
            }

            holder.findViewById<TextView>(R.id.title_file).text = fileName

            holder.findViewById<ImageView>(R.id.ic_file)
                .setImageDrawable(
                    holder.context.resources.getDrawable(R.drawable.ic_file_app))

            holder.findViewById<ImageView>(R.id.imageView1ID2).setOnClickListener {
                // The row's position and the table as they are now, with its id and path read
                // before the listener removes them from App's lists.
                val position = (holder.layoutParams as RecyclerView.LayoutParams).bindingAdapterPosition
                val lists = App.database!!.downloadDao().getAllDownloads()
                val id = App.idsDownloadList.getOrNull(position)
                val path = App.pathsDownloadList.getOrNull(position)
                // The listener hears of the removal before the table row is deleted.
                clicked?.onItemClick(position, "remove")
                // Hidden at once; the bind step makes the container visible again when this holder
                // is reused.
                holder.findViewById<LinearLayout>(R.id.container).visibility = View.GONE
                try {
                    val url = lists[position].fileUrl
                    Log.d("DownloadsListFragment", "onItemClick: $url")
                    App.database?.downloadDao()?.deleteUrl(url)

                    // A null id or path fails the cast, and the inner catch then skips the
                    // remaining steps, including the removal notice.
                    FileDownloader.getImpl().clear(id as Int, path as String)
                    App.database!!.downloadDao().getAllDownloads()
                        .removeAt(position)
                    notifyItemRemoved(position)


                } catch (ex: Exception) {
                }
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Redraws every row whatever item and prc are; each rebind takes its progress from the table.
     */
    fun updateProgress(item: Int, prc: Int) {
        notifyDataSetChanged()
    }

    /**
     * Holds no view references, so views are looked up by id on every bind.
     */
    class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun update() {
        notifyDataSetChanged()
    }
}
