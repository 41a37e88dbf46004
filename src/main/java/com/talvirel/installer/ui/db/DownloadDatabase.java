package com.talvirel.installer.ui.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {DownloadItem.class}, version = 1, exportSchema = false)
public abstract class DownloadDatabase extends RoomDatabase {
    public abstract DownloadDao downloadDao();
}
