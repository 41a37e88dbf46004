package com.talvirel.installer.ui.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One queued or running download, keyed by its URL.
 */
@Entity(tableName = "downloads")
public class DownloadItem {
    @PrimaryKey
    @NonNull
    public String fileUrl;
    public String fileName;
    public int progress;
    public String speed;
    public String timeToEnd;

    public DownloadItem(@NonNull String fileUrl, String fileName, int progress, String speed, String timeToEnd) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.progress = progress;
        this.speed = speed;
        this.timeToEnd = timeToEnd;
    }
}
