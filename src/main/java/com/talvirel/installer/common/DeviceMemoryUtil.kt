/*
 * Measures storage and returns sizes as formatted text or byte counts, each paired with a success
 * flag. The private measuring methods write byte totals into this object's fields as a side
 * effect, and the public methods call them first and then read those fields, so results depend on
 * the call order inside each method. Internal figures come from StorageStatsManager on the first
 * listed storage volume. External figures come from StatFs on the second external files directory,
 * and only while primary shared storage reports mounted.
 */
package com.talvirel.installer.common

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import com.talvirel.installer.App
import java.io.File
import java.util.UUID

object DeviceMemoryUtil {
    // <String, Boolean> - response, success
    private var freeInternalStorage: Long = 0
    private val error = "Something went wrog"
    private var totalInternalStorage: Long = 0
    private var totalExternalMemory: Long = 0
    private var freeExternalMemory: Long = 0
    private val noExternalMemoryDetected = "No external Storage detected"

    /**
     * Checks only the primary shared storage state; the callers look for the secondary volume
     * themselves.
     */
    private fun externalMemoryAvailable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    private fun getTotalExternalMemorySize(): Pair<String, Boolean> {
        val externalDirs: Array<out File> = ContextCompat.getExternalFilesDirs(App.appInstance, null)
        return if (externalMemoryAvailable()) {
            // Index 0 of getExternalFilesDirs is primary storage. Index 1 exists only when a
            // secondary volume is present, and is null while it is not mounted; otherwise this
            // reports the generic error.
            if (externalDirs.size > 1 && externalDirs[1] != null) {
                val path = File(externalDirs[1].path)
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val totalBlocks = stat.blockCountLong
                // Total bytes are block count times block size: 1,000,000 blocks of 4096 bytes
                // give 4,096,000,000 bytes.
                totalExternalMemory = totalBlocks * blockSize
                Pair(formatSize(totalBlocks * blockSize), true)
            } else {
                Pair(error, false)
            }
        } else {
            Pair(noExternalMemoryDetected, false)
        }
    }

    private fun getAvailableExternalMemorySize(): Pair<String, Boolean> {
        val externalDirs: Array<out File> = ContextCompat.getExternalFilesDirs(App.appInstance, null)
        return if (externalMemoryAvailable()) {
            if (externalDirs.size > 1 && externalDirs[1] != null) {
                val path = File(externalDirs[1].path)
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                // Counts the blocks available to the app, which can be fewer than the free blocks.
                val availableBlocks = stat.availableBlocksLong
                freeExternalMemory = availableBlocks * blockSize
                Pair(formatSize(availableBlocks * blockSize), true)
            } else {
                Pair(error, false)
            }
        } else {
            Pair(noExternalMemoryDetected, false)
        }
    }

    fun getUsedExternalMemorySize(): Pair<String, Boolean> {
        return if (externalMemoryAvailable()) {
            // Both calls are made to fill totalExternalMemory and freeExternalMemory, which the
            // subtraction below reads; their strings are not used.
            val total = getTotalExternalMemorySize()
            val free = getAvailableExternalMemorySize()
            if (total.second && free.second) {
                val used = totalExternalMemory - freeExternalMemory
                Pair(formatSize(used), true)
            } else {
                Pair(error, false)
            }
        } else {
            Pair(noExternalMemoryDetected, false)
        }
    }

    private fun formatSize(size: Long): String {
        return Formatter.formatFileSize(App.appInstance, size)
    }

    fun getTotalInternalStorage(): Pair<String, Boolean> {
        // The fields are read only after showStorageVolumes has refreshed them; on failure the
        // error text is returned instead of the old values.
        if (showStorageVolumes()) {
            return Pair(formatSize(totalInternalStorage), true)
        }
        return Pair(error, false)
    }

    fun getFreeInternalStorageVolume(): Pair<String, Boolean> {
        if (showStorageVolumes()) {
            return Pair(formatSize(freeInternalStorage), true)
        }
        return Pair(error, false)
    }

    private fun showStorageVolumes(): Boolean {
        val storageManager =
            App.appInstance.applicationContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val storageStatsManager =
            App.appInstance.applicationContext.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager

        var isStorageVolumes = false

        // Only the first listed volume is measured
        for (storageVolume in storageManager.storageVolumes) {
            val uuidStr = storageVolume.uuid
            // A volume without a UUID is queried through UUID_DEFAULT, the primary volume.
            val uuid: UUID =
                if (uuidStr == null) StorageManager.UUID_DEFAULT else UUID.fromString(uuidStr)
            try {
                freeInternalStorage = storageStatsManager.getFreeBytes(uuid)
                totalInternalStorage = storageStatsManager.getTotalBytes(uuid)
                isStorageVolumes = true
            } catch (e: Exception) {
                // stats unavailable, report failure
            }
            break
        }
        return isStorageVolumes
    }

    /**
     * Adds external and internal totals only when both succeed, e.g. 64,000,000,000 plus
     * 32,000,000,000 gives 96,000,000,000 bytes. With external storage mounted but no secondary
     * volume, it returns 0 and false even if the internal query succeeded.
     */
    fun getTotalInternalExternalMemory(): Pair<Long, Boolean> {
        return if (externalMemoryAvailable()) {
            if (getTotalExternalMemorySize().second) {
                if (getTotalInternalStorage().second) {
                    Pair(totalExternalMemory + totalInternalStorage, true)
                } else {
                    Pair(0L, false)
                }
            } else {
                Pair(0L, false)
            }
        } else {
            if (getTotalInternalStorage().second) {
                Pair(totalInternalStorage, true)
            } else {
                Pair(0L, false)
            }
        }
    }

    /**
     * Sums free bytes, uses internal alone when primary shared storage is not mounted, and returns
     * zero and false whenever the internal query fails.
     */
    fun getTotalFreeStorage(): Pair<Long, Boolean> {
        return if (externalMemoryAvailable()) {
            // Each call re-queries the stats. Without a secondary volume, the external call fails
            // and no external bytes are counted.
            if (getFreeInternalStorageVolume().second) {
                getFreeInternalStorageVolume()
                if (!getAvailableExternalMemorySize().second) freeExternalMemory = 0
                Pair(freeExternalMemory + freeInternalStorage, true)
            } else {
                Pair(0L, false)
            }
        } else {
            if (getFreeInternalStorageVolume().second) {
                getFreeInternalStorageVolume()
                Pair(freeInternalStorage, true)
            } else {
                Pair(0L, false)
            }
        }
    }

}
