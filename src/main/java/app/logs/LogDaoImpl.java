package app.logs;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import app.entities.LogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import u0.d0_2;
import u0.h_2;
import u0.i_2;
import u0.u_2;
import u0.x_2;

import y0.n_2;

public final class LogDaoImpl implements LogDao {
  private final u_2 __db;

  private final i_2<LogEntry> __insertionAdapterOfLogEntry;

  private final h_2<LogEntry> __deletionAdapterOfLogEntry;

  private final d0_2 __preparedStmtOfDeleteAll;

  private final d0_2 __preparedStmtOfDeleteByUser;

  private final d0_2 __preparedStmtOfDeleteByTimeRange;

  private final d0_2 __preparedStmtOfDeleteByUserAndTimeRange;

  public LogDaoImpl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogEntry = new i_2<LogEntry>(__db) {
      @Override
      public String e() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the key; INSERT OR ABORT fails
        // on a conflicting key.
        return "INSERT OR ABORT INTO `log` (`timestamp`,`username`,`command`,`file`,`success`,`reply_code`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void i(final n_2 stmt, final LogEntry value) {
        // Null strings are bound as SQL NULL; the binding index follows the column order in the
        // INSERT.
        if (value.getTimestamp() == null) {
          stmt.N0(1);
        } else {
          stmt.g0(1, value.getTimestamp());
        }
        if (value.getUsername() == null) {
          stmt.N0(2);
        } else {
          stmt.g0(2, value.getUsername());
        }
        if (value.getCommand() == null) {
          stmt.N0(3);
        } else {
          stmt.g0(3, value.getCommand());
        }
        if (value.getFile() == null) {
          stmt.N0(4);
        } else {
          stmt.g0(4, value.getFile());
        }
        stmt.u0(5, value.getSuccess());
        stmt.u0(6, value.getReplyCode());
        stmt.u0(7, value.getId());
      }
    };
    this.__deletionAdapterOfLogEntry = new h_2<LogEntry>(__db) {
      @Override
      public String e() {
        return "DELETE FROM `log` WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "delete from log";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUser = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "delete from log where username = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTimeRange = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "delete from log where timestamp >= ? and timestamp <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUserAndTimeRange = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "delete from log where username = ? and timestamp >= ? and timestamp <= ?";
        return _query;
      }
    };
  }

  static u_2 getDatabase(LogDaoImpl dao) {
    return dao.__db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    // This runs before the statement is acquired and the transaction begins.
    this.__db.d();
    final n_2 _stmt = this.__preparedStmtOfDeleteAll.b();
    this.__db.e();
    try {
      _stmt.p();
      // The transaction is marked successful only after the statement runs; if it throws, i() ends
      // the transaction without committing.
      this.__db.B();
    } finally {
      this.__db.i();
      // Returns the shared statement for reuse, even after a failure.
      this.__preparedStmtOfDeleteAll.h(_stmt);
    }
  }

  @Override
  public void insert(final LogEntry logEntry) {
    this.__db.d();
    this.__db.e();
    try {
      this.__insertionAdapterOfLogEntry.j(logEntry);
      this.__db.B();
    } finally {
      this.__db.i();
    }
  }

  @Override
  public LiveData<List<LogEntry>> getAll() {
    final x_2 _statement = x_2.d("select * from log", 0);
    // The query reruns whenever the log table changes; false selects a non-transactional callable.
    return this.__db.l().e(new String[]{"log"}, false, new Callable<List<LogEntry>>() {
      @Override
      public List<LogEntry> call() {
        final Cursor _cursor = w0.b_2.b(LogDaoImpl.getDatabase(LogDaoImpl.this), _statement, false, null);
        try {
          final int _cursorIndexOfTimestamp = w0.a_2.e(_cursor, "timestamp");
          final int _cursorIndexOfUsername = w0.a_2.e(_cursor, "username");
          final int _cursorIndexOfCommand = w0.a_2.e(_cursor, "command");
          final int _cursorIndexOfFile = w0.a_2.e(_cursor, "file");
          final int _cursorIndexOfSuccess = w0.a_2.e(_cursor, "success");
          final int _cursorIndexOfReplyCode = w0.a_2.e(_cursor, "reply_code");
          final int _cursorIndexOfId = w0.a_2.e(_cursor, "id");
          // Presizes the list to the row count; an empty table yields an empty list, not null.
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
            // id is not a constructor argument, so it is set afterwards from the row.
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

      // The statement is released only when the callable is garbage-collected, because the
      // LiveData can rerun it many times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(id) FROM log";
    final x_2 _statement = x_2.d(_sql, 0);
    this.__db.d();
    final Cursor _cursor = w0.b_2.b(__db, _statement, false, null);
    try {
      final int _result;
      // An empty cursor yields 0. COUNT(id) skips rows whose id is NULL.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike getAll, the statement is released as soon as this query finishes.
      _statement.release();
    }
  }
}
