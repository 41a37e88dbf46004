/*
 * Shows a list of Suggestions in a RecyclerView, one row per entry, inflated from item_search.
 * Binding puts the entry's value into the text view and has Picasso load its img, with the
 * launcher icon shown while loading and on failure. Each holder listens for clicks on its
 * item_container and passes the row's adapter position to the OnNoteListener given at
 * construction.
 */
package com.talvirel.installer.ui.web.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvirel.installer.R
import com.talvirel.installer.common.base.BaseAdapter
import com.talvirel.installer.net.model.app.Suggestions
import com.squareup.picasso.Picasso

class SearchListAdapter(
    private val array: List<Suggestions>,
    private val onNoteListener: OnNoteListener,
) : BaseAdapter<SearchListAdapter.SearchViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false)
        return SearchViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        // Both views are looked up again on every bind instead of being kept in the holder.
        holder.itemView.findViewById<TextView>(R.id.text).text = array[position].value
        Picasso.with(holder.itemView.context)
            .load(array[position].img)
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .into(holder.itemView.findViewById<ImageView>(R.id.img))
    }

    /**
     * Declared inner so that onClick can reach the adapter's onNoteListener.
     */
    inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * If the inflated row has no item_container, this stays null, no click listener is
         * attached and the row never reports clicks.
         */
        private val itemContainer: LinearLayout? = itemView.findViewById(R.id.item_container)

        override fun onClick(v: View) {
            // adapterPosition is the row's current place in the adapter, so it can differ from the
            // position used at bind time.
            val pos = adapterPosition
            when (v.id) {
                R.id.item_container -> onNoteListener.onNoteClick(pos)
            }
        }

        init {
            itemContainer?.setOnClickListener(this)
        }
    }

    interface OnNoteListener {
        fun onNoteClick(position: Int)
    }

}
