/*
 * Hook for redrawing a download list, implemented by DownloadListAdapter.
 */
package com.talvirel.installer.ui.files.adapter

interface IUpdateDownload {
    public fun update()
}
