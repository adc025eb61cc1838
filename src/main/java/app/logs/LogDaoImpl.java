/*
 * Implements LogDao over a Room database for the log table: inserting an entry, deleting all rows,
 * counting rows, and an observable query of every row. insert and deleteAll each open a
 * transaction, run one statement and end the transaction in a finally block. Delete statements are
 * SharedSQLiteStatement objects acquired for each call and released afterwards, so the compiled
 * statement can be reused. getAll returns LiveData from the database's invalidation tracker, which
 * reruns the query when the log table is invalidated. Every query and write goes through the
 * single RoomDatabase passed to the constructor.
 */
package app.logs;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import app.entities.LogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class LogDaoImpl implements LogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogEntry> __insertionAdapterOfLogEntry;

  private final EntityDeletionOrUpdateAdapter<LogEntry> __deletionAdapterOfLogEntry;

  /**
   * Each acquire on these shared statements must be paired with a release, or the compiled
   * statement cannot be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUser;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTimeRange;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserAndTimeRange;

  public LogDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogEntry = new EntityInsertionAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is stored as NULL through nullif, so the column's own default applies; any
        // other id is inserted as given, and a row that breaks a constraint aborts the statement
        // with an exception.
        return "INSERT OR ABORT INTO `log` (`timestamp`,`username`,`command`,`file`,`success`,`reply_code`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final LogEntry value) {
        // Bind indices 1 to 7 follow the column list; null strings are bound explicitly as NULL
        // rather than passed to bindString.
        if (value.getTimestamp() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTimestamp());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        if (value.getCommand() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCommand());
        }
        if (value.getFile() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFile());
        }
        // The int fields success, reply code and id are bound as longs; the id goes to the nullif
        // placeholder.
        stmt.bindLong(5, value.getSuccess());
        stmt.bindLong(6, value.getReplyCode());
        stmt.bindLong(7, value.getId());
      }
    };
    this.__deletionAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, so the other fields of the passed entry are ignored.
        return "DELETE FROM `log` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final LogEntry value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from log";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from log where username = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTimeRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both ends of the range are inclusive.
        final String _query = "delete from log where timestamp >= ? and timestamp <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUserAndTimeRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from log where username = ? and timestamp >= ? and timestamp <= ?";
        return _query;
      }
    };
  }

  /**
   * Gives the anonymous Callable in getAll access to the database field.
   */
  static RoomDatabase getDatabase(LogDaoImpl dao) {
    return dao.__db;
  }

  /**
   * No type converters are needed, since every column maps to a String or an int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // The transaction is marked successful only after the statement runs; if it throws,
      // endTransaction() ends the transaction without committing.
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // The statement is released after the transaction ends, even when the delete throws.
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(final LogEntry logEntry) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Inside the transaction, so a failing insert leaves nothing committed.
      this.__insertionAdapterOfLogEntry.insert(logEntry);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public LiveData<List<LogEntry>> getAll() {
    // One query object serves every rerun of call(); it is released only in finalize, when the
    // Callable is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from log", 0);
    // Listing "log" makes any change to that table rerun the query; false means the query is not
    // wrapped in a transaction.
    return this.__db.getInvalidationTracker().createLiveData(new String[]{"log"}, false, new Callable<List<LogEntry>>() {
      @Override
      public List<LogEntry> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(LogDaoImpl.getDatabase(LogDaoImpl.this), _statement, false, null);
        try {
          // Column positions are looked up by name on each run, and a missing column throws
          // instead of reading the wrong data.
          final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfUsername = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfCommand = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "command");
          final int _cursorIndexOfFile = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfSuccess = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "success");
          final int _cursorIndexOfReplyCode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "reply_code");
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // The list is sized to the cursor's row count up front.
          final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpCommand;
            if (_cursor.isNull(_cursorIndexOfCommand)) {
              _tmpCommand = null;
            } else {
              _tmpCommand = _cursor.getString(_cursorIndexOfCommand);
            }
            final String _tmpFile;
            if (_cursor.isNull(_cursorIndexOfFile)) {
              _tmpFile = null;
            } else {
              _tmpFile = _cursor.getString(_cursorIndexOfFile);
            }
            final int _tmpSuccess;
            _tmpSuccess = _cursor.getInt(_cursorIndexOfSuccess);
            final int _tmpReplyCode;
            _tmpReplyCode = _cursor.getInt(_cursorIndexOfReplyCode);
            // The constructor takes no id, so it is set separately below.
            LogEntry logEntry = new LogEntry(_tmpTimestamp,_tmpUsername,_tmpCommand,_tmpFile,_tmpSuccess,_tmpReplyCode);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            logEntry.setId(_tmpId);
            _result.add(logEntry);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int getCount() {
    // COUNT(id) skips rows whose id is NULL.
    final String _sql = "SELECT COUNT(id) FROM log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    // Runs synchronously on the calling thread, unlike the deferred query in getAll.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate without GROUP BY yields exactly one row, so the 0 fallback only covers a
      // cursor with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Here the query is released as soon as the cursor is closed, because it is used only once.
      _statement.release();
    }
  }
}
