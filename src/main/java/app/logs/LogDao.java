package app.logs;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.entities.LogEntry;

import java.util.List;

/**
 * Access to the FTP transfer log table; LogDaoImpl is its Room implementation.
 */
@Dao
public interface LogDao {
    @Insert
    void insert(LogEntry logEntry);

    /**
     * Room re-runs the query and emits a new list whenever the log table changes. There is no
     * ORDER BY, so row order is not fixed.
     */
    @Query("select * from log")
    LiveData<List<LogEntry>> getAll();

    @Query("SELECT COUNT(id) FROM log")
    int getCount();

    @Query("delete from log")
    void deleteAll();
}
