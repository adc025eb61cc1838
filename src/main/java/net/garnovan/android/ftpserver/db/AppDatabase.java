package net.garnovan.android.ftpserver.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.entities.LogEntry;
import app.logs.LogDao;

/**
 * The Room database of the FTP transfer log; Room.databaseBuilder loads AppDatabase_Impl for it.
 */
@Database(entities = {LogEntry.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {
    // Room generates the implementation behind this getter.
    public abstract LogDao getLogDao();
}
