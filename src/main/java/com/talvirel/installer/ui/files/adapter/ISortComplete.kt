/*
 * Called once FilesListAdapter has reordered and redrawn its list.
 */
package com.talvirel.installer.ui.files.adapter

interface ISortComplete {
    public fun sortComplete()
}
