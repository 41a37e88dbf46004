/*
 * Base RecyclerView adapter that holds one optional click listener. Callers set it through
 * setOnClick, and subclasses invoke it with a position, optional extra text and an IRemoveItem.
 */
package com.talvirel.installer.common.base

import androidx.recyclerview.widget.RecyclerView
import com.talvirel.installer.ui.files.adapter.IRemoveItem

abstract class BaseAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    interface OnItemClicked {
        fun onItemClick(position: Int, extra: String? = null, removeItem: IRemoveItem? = null)
    }

    protected var clicked: OnItemClicked? = null

    fun setOnClick(onClick: OnItemClicked?) {
        this.clicked = onClick
    }
}
