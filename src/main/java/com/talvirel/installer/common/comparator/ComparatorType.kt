package com.talvirel.installer.common.comparator

import com.talvirel.installer.ui.files.model.FileInfo

class ComparatorType(private val reverse: Boolean = false) : Comparator<FileInfo?> {
    override fun compare(file1: FileInfo?, file2: FileInfo?): Int {
        // FileType declaration order by default; reverse gives the opposite order. A null entry
        // throws NullPointerException.
        return if (reverse) file2!!.type.compareTo(file1!!.type) else file1!!.type.compareTo(file2!!.type)
    }

    override fun equals(other: Any?): Boolean = false

    override fun hashCode(): Int = javaClass.hashCode()
}
