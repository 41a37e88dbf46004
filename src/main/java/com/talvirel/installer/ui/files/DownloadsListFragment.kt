/*
 * Shows the active downloads in a reversed RecyclerView and publishes its adapter through App's
 * shared updateDownload field. While the fragment is visible, a loop on the IO dispatcher reads
 * progress from FileDownloader for each id in App's shared idsDownloadList. For each id it derives
 * speed, time and percent figures and posts them to the main thread. Lifecycle callbacks start the
 * loop and stop it through fragmentVisible. A remove click deletes the download's database row,
 * clears the FileDownloader task, drops it from the shared lists and rebuilds the adapter.
 */
package com.talvirel.installer.ui.files

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.App.Companion.idsDownloadList
import com.talvirel.installer.App.Companion.pathsDownloadList
import com.talvirel.installer.App.Companion.updateDownload
import com.talvirel.installer.R
import com.talvirel.installer.common.Activity
import com.talvirel.installer.common.base.BaseAdapter
import com.talvirel.installer.common.base.BaseFragment
import com.talvirel.installer.common.extentions.app
import com.talvirel.installer.common.extentions.baseActivity
import com.talvirel.installer.ui.files.adapter.DownloadListAdapter
import com.talvirel.installer.ui.files.adapter.IRemoveItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DownloadsListFragment :
    BaseFragment(R.layout.fragment_downloads_list), BaseAdapter.OnItemClicked {

    lateinit var adapter: DownloadListAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter = DownloadListAdapter(requireContext())
        // onItemClick reassigns this shared field whenever it swaps in a new adapter.
        updateDownload = adapter
        requireView().findViewById<Button>(R.id.btn_to_up).setOnClickListener {
            baseActivity.onBackPressed()
        }
        requireView().findViewById<Button>(R.id.btn_to_file_manager)
            .setOnClickListener {
                baseActivity.navigateToScreen(Activity.Files.Fragment.FILE_MANAGER)

            }
        val manager = LinearLayoutManager(requireContext())
        manager.orientation = LinearLayoutManager.VERTICAL
        // With reverseLayout, adapter position 0 sits at the bottom of the vertical list.
        manager.stackFromEnd = true
        manager.reverseLayout = true
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter

        adapter.setOnClick(this)

    }
    /**
     * Loop condition for upd(). onPause clears it, so polling ends after the current pass and
     * sleep; onResume sets it again.
     */
    var fragmentVisible = false
    override fun onResume() {
        super.onResume()
        fragmentVisible = true
        // onViewCreated also calls upd, and each call launches a separate polling coroutine with
        // its own sample arrays.
        upd()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentVisible = true

        upd()


    }

    override fun onPause() {
        super.onPause()
        fragmentVisible = false

    }

    // Polls the active downloads every 10 seconds while the fragment is visible
    // and pushes speed, remaining time and percentage to the list items.
    private fun upd(){
        // Slots are indexed like idsDownloadList, so index i holds the figures for
        // idsDownloadList[i]; an index of 255 or more throws inside the try.
        val percents = IntArray(255)
        val speed = LongArray(255)
        val time = LongArray(255)
        val oldSpeed = LongArray(255)
        val oldTime = LongArray(255)
        GlobalScope.launch(Dispatchers.IO) {
            while (fragmentVisible) {
                // Any exception in a pass is swallowed, and the loop then rechecks fragmentVisible
                // and starts the next pass at once, skipping the sleep.
                try {
                    for (i in 0 until  idsDownloadList.size){

                        Log.d(
                            "DownloadsListFragment",
                            "idsDownloadList.size: ${idsDownloadList.size}")
                        val now = FileDownloader.getImpl().getSoFar(
                            idsDownloadList[i])

                        val total = FileDownloader.getImpl().getTotal(
                            idsDownloadList[i])

                        // Scales the byte counts; for example, now = 819200 gives 819200/8/1024/10
                        // = 10. timeSample is now divided by the scaled total, or 0 when that is
                        // zero.
                        val speedSample = now/8/1024/10
                        val totalSample = total/8/1024/10
                        val timeSample = if (totalSample == 0L) 0 else (now)/totalSample
                        speed[i] = speedSample
                        time[i] = timeSample

                        // For example, with now = 50 and total = 200, 5000/200 = 25; times 100
                        // gives 2500, and divided by 100 gives 25.
                        val percent = if (total == 0L) {
                            0
                        } else {
                            (now * 100 / total * 100).toInt() / 100
                        }

                        percents[i] = percent

                        // Views may only be touched on the main thread; the lambda reads the
                        // shared arrays when it runs, not when it is posted.
                        GlobalScope.launch(Dispatchers.Main) {
                            try {
                                // Takes the i-th attached child view, not adapter position i; a
                                // missing child throws, and the inner catch swallows it.
                                val row = requireView().findViewById<RecyclerView>(R.id.list).getChildAt(i)
                                val progressText =
                                    row.findViewById<TextView>(R.id.txt_progress)
                                val speedSum =
                                    speed[i].toFloat() + oldSpeed[i].toFloat()
                                oldSpeed[i] = speed[i]
                                // Averages the current and previous samples, then divides by 10:
                                // speeds of 10 and 6 give (16/2)/10 = 0.8.
                                val averageSpeed =
                                    (speedSum/2)/10
                                val timeSum =
                                    time[i].toFloat() + oldTime[i]
                                oldTime[i] = time[i]
                                val minutesLeft =
                                    (timeSum/2) / 2000

                                // Only the last index gets its text and bar set directly; every
                                // index still reaches updateProgress.
                                if (i == idsDownloadList.size - 1){
                                    progressText.text = "$averageSpeed МБ/с – ${percents[i]}%, Осталось ${minutesLeft.toInt()} мин."
                                    row.findViewById<ProgressBar>(R.id.progress).progress = percents[i]
                                }

                            }catch (e: Exception){

                            }
                            // This call sits outside the inner try, so it runs even when the
                            // direct row update failed.
                            adapter.updateProgress(i, percent)

                        }


                    }

                    TimeUnit.SECONDS.sleep(10)

                    // Once no ids remain, the loop waits another 10 seconds and detaches the
                    // adapter; view?. skips the step if the view is gone.
                    if (idsDownloadList.isEmpty()){
                        TimeUnit.SECONDS.sleep(10)
                        GlobalScope.launch(Dispatchers.Main) {
                            view?.findViewById<RecyclerView>(R.id.list)?.adapter = null
                        }
                    }

                }catch (e: Exception){}
            }
        }

    }

    override fun onItemClick(position: Int, extra: String?, removeItem: IRemoveItem?) {
        // A null extra compares unequal here, so only the exact "remove" extra deletes anything.
        if (extra.equals("remove")) {
            // The toast shows before the try, so it appears even if the removal fails.
            Toast.makeText(requireContext(), R.string.download_removed, Toast.LENGTH_LONG)
                .show()

            try {
                // position indexes allDownloads, idsDownloadList and pathsDownloadList alike, so
                // all three must keep the same order.
                val databaseItem =
                    App.database!!.downloadDao().allDownloads[position]

                val delString = databaseItem.fileUrl

                Log.d("DownloadsListFragment", "onItemClick: $delString")
                App.database?.downloadDao()?.deleteUrl(delString!!)
                // The task is paused first; clear then discards FileDownloader's data for that id
                // and path.
                FileDownloader.getImpl().pause(idsDownloadList[position])
                FileDownloader.getImpl()
                    .clear(idsDownloadList[position], pathsDownloadList[position])
                app.removeIdDownload(idsDownloadList[position])
                app.removePathDownload(pathsDownloadList[position])
                app.removeNameDownload(pathsDownloadList[position])


                val list = requireView().findViewById<RecyclerView>(R.id.list)
                list.removeView(list.layoutManager!!.findViewByPosition(position))
                adapter.notifyItemRemoved(position)
                adapter.notifyItemRangeChanged(
                    position,
                    App.database!!.downloadDao().allDownloads.size,
                                )
                // After the old adapter is notified, a new adapter replaces it and
                // App.updateDownload follows, so the list is rebuilt from scratch.
                adapter = DownloadListAdapter(requireContext())
                updateDownload = adapter
                requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
                adapter.notifyDataSetChanged()
                requireView().findViewById<RecyclerView>(R.id.list).invalidate()
            } catch (e: Exception) {

            }

        }
    }

}
