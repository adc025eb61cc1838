/*
 * Declares the Room database for a single `log` table and lazily creates its DAO.
 * `createOpenHelper` hands Room a delegate that creates, drops, opens and validates the schema,
 * and forwards these events to any registered callbacks. `onOpen` stores the open database and
 * starts the invalidation tracker, which watches the `log` table so that observers can react to
 * writes. Schema validation compares the expected table layout with what `TableInfo.read` finds on
 * disk and reports both when they differ.
 */
package net.garnovan.android.ftpserver.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.logs.LogDao;
import app.logs.LogDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {

    // Volatile so that a DAO published by one thread inside the lock is fully visible to threads
    // taking the unlocked fast path.
    private volatile LogDao _logDao;

    @Override
    public LogDao getLogDao() {
        // Fast path: once the DAO exists, it is returned without locking.
        if (_logDao != null) {
            return _logDao;
        } else {
            synchronized (this) {
                // Checked again under the lock because another thread may have created the DAO
                // after the first check.
                if (_logDao == null) {
                    _logDao = new LogDaoImpl(this);
                }
                return _logDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Removes every row but keeps the table and its schema.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `log`");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Only the `log` table is tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built for schema version 1, and the two hash strings below let Room tell
        // whether the stored schema matches this one.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // `timestamp` and `username` default to an empty string, `file` is the only
                // nullable column, and `id` is filled automatically when inserted as null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `log` (`timestamp` TEXT NOT NULL DEFAULT '', `username` TEXT NOT NULL DEFAULT '', `command` TEXT NOT NULL, `file` TEXT, `success` INTEGER NOT NULL, `reply_code` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps exactly one identity row, however often
                // creation runs.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b452acb71970a7aef5a2f6fb5cbc3adb')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // After the table is dropped, each registered callback is told that a destructive
                // migration happened.
                _db.execSQL("DROP TABLE IF EXISTS `log`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database must be stored before the tracker is initialised and before the
                // callbacks run, so both can use the open database.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Nothing has to happen before a migration.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {

            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Removes any full-text-search sync triggers left in the database once a migration
                // finishes.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each column records type, NOT NULL flag, primary-key position (1 only for `id`)
                // and default; these must match the CREATE TABLE statement above.
                final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(7);
                _columnsLog.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("username", new TableInfo.Column("username", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("command", new TableInfo.Column("command", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("file", new TableInfo.Column("file", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("success", new TableInfo.Column("success", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("reply_code", new TableInfo.Column("reply_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLog = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLog = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLog = new TableInfo("log", _columnsLog, _foreignKeysLog, _indicesLog);
                final TableInfo _existingLog = TableInfo.read(_db, "log");
                // A difference in any column, key or index makes validation fail, and the message
                // shows the expected and found layouts.
                if (!_infoLog.equals(_existingLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "log(net.garnovan.android.ftpserver.models.FtpLog).\n"
                            + " Expected:\n" + _infoLog + "\n"
                            + " Found:\n" + _existingLog);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "b452acb71970a7aef5a2f6fb5cbc3adb", "de16525c964376d5aa0248ee925e2e0e");
        // The helper gets the database name and the callback above; the factory from the
        // configuration decides which SQLite implementation opens it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map autoMigrationSpecsMap) {
        // No automatic migrations are declared.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room checks that the converters the DAO needs are registered.
        _typeConvertersMap.put(LogDao.class, LogDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
