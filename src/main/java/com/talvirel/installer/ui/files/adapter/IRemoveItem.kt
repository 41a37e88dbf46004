/*
 * Callback a listener uses to make an adapter drop a row.
 */
package com.talvirel.installer.ui.files.adapter

interface IRemoveItem {
    fun remove(position: Int)
}
