/*
 * Orders FileInfo entries by size: smallest first by default, largest first when reverse is set.
 * Null entries throw.
 */
package com.talvirel.installer.common.comparator

import com.talvirel.installer.ui.files.model.FileInfo

class ComparatorSize(private val reverse: Boolean = false) : Comparator<FileInfo?> {
    override fun compare(file1: FileInfo?, file2: FileInfo?): Int {
        return if (reverse) file2!!.size.compareTo(file1!!.size) else file1!!.size.compareTo(file2!!.size)
    }

    override fun equals(other: Any?): Boolean = false

    override fun hashCode(): Int = javaClass.hashCode()
}
