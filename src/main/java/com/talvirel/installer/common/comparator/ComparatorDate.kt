/*
 * Orders FileInfo entries by lastModified: newest first by default, oldest first when reverse is
 * set. Null entries throw, and equals always returns false.
 */
package com.talvirel.installer.common.comparator

import com.talvirel.installer.ui.files.model.FileInfo

class ComparatorDate(private val reverse: Boolean = false) : Comparator<FileInfo?> {

    override fun compare(file1: FileInfo?, file2: FileInfo?): Int {
        return if (reverse) file1!!.lastModified.compareTo(file2!!.lastModified) else
            file2!!.lastModified.compareTo(file1!!.lastModified)
    }

    override fun equals(other: Any?): Boolean = false

    override fun hashCode(): Int = javaClass.hashCode()
}
