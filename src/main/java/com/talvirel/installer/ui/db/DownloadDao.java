package com.talvirel.installer.ui.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DownloadDao {
    /**
     * Replacing deletes the old row of the URL and appends a new one, so the row written last
     * comes last in getAllDownloads.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUrl(DownloadItem item);

    @Query("DELETE FROM downloads WHERE fileUrl = :url")
    void deleteUrl(String url);

    @Query("SELECT * FROM downloads ORDER BY rowid")
    List<DownloadItem> getAllDownloads();
}
