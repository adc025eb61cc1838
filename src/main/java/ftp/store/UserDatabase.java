/*
 * Stores FTP user accounts and their access paths in SQLite, through one shared instance that
 * init(context) creates and close() discards. Each account is a row in user, and its paths are
 * access_path rows that point back to it through user_id. Reads build UserAccount objects and
 * attach their paths with a second query. Writes to an existing account replace its paths by
 * deleting them and inserting them again. The schema version is the length of the migrations
 * array: onCreate builds the base tables and then runs every migration, while onUpgrade runs only
 * the steps between the old and the new version.
 */
package ftp.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserDatabase extends SQLiteOpenHelper
{
    /**
     * Looks each column up by name on every call, so getColumnIndexOrThrow throws
     * IllegalArgumentException if a queried table lacks the column.
     */
    private class CursorReader
    {
        private Cursor cursor;

        CursorReader(Cursor cursor)
        {
            this.cursor = cursor;
        }

        int getInt(String columnName)
        {
            return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        }

        long getLong(String columnName)
        {
            return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
        }

        String getString(String columnName)
        {
            return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        }
    }

    /**
     * One schema step, applied to the open database during create or upgrade.
     */
    interface Migration {
        void apply(SQLiteDatabase db);
    }

    /**
     * Element i upgrades a database from version i to version i + 1, and element 0 is null because
     * version 1 is the base schema. Four elements make version 4. An upgrade from 2 to 4 runs
     * elements 2 and 3, which add can_show_hidden_files and then alias.
     */
    private static final Migration[] migrations = new Migration[] {
            null, // version 1 (initial schema)
            new Migration() {
                public void apply(SQLiteDatabase db) {
                    // onCreate already declares notification_enabled and can_show_hidden_files, so
                    // running every migration on a fresh database hits duplicate-column errors,
                    // and swallowing them here lets creation finish.
                    try {
                        db.execSQL("ALTER TABLE user ADD COLUMN notification_enabled INTEGER DEFAULT 0");
                    } catch (SQLException ignored) {
                    }
                }
            }, // version 2 (+notification_enabled)
            new Migration() {
                public void apply(SQLiteDatabase db) {
                    // Same as above: fresh databases already have this column.
                    try {
                        db.execSQL("ALTER TABLE user ADD COLUMN can_show_hidden_files INTEGER DEFAULT 1");
                    } catch (SQLException ignored) {
                    }
                }
            }, // version 3 (+can_show_hidden_files)
            new Migration() {
                public void apply(SQLiteDatabase db) {
                    // The base access_path table has no alias column, so on fresh installs this
                    // step is what adds it.
                    try {
                        db.execSQL("ALTER TABLE access_path ADD COLUMN alias TEXT");
                    } catch (SQLException ignored) {
                    }
                }
            } // version 4 (+alias)
    };

    /**
     * Null until init and again after close.
     */
    private static UserDatabase instance = null;
    private SQLiteDatabase database = null;

    private UserDatabase(Context context)
    {
        // Raising migrations.length is what raises the version that SQLiteOpenHelper compares
        // against the stored one.
        super(context, "ftpusers.db", null, migrations.length);
        // Opening here runs onCreate or onUpgrade inside the constructor, before init returns.
        database = getWritableDatabase();
    }

    /**
     * A later call while an instance exists is ignored, even with a different context, until close
     * resets it.
     */
    public static void init(Context context)
    {
        if (instance == null)
            instance = new UserDatabase(context);
    }

    /**
     * Returns null before init and after close.
     */
    public static synchronized UserDatabase getInstance()
    {
        return instance;
    }

    /**
     * True if at least one row has this exact username.
     */
    public boolean userExists(String username)
    {
        Cursor cursor = database.query("user",
                null,
                "username = ?",
                new String[] { username },
                null, null, null);

        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * The username column is not written, so renaming needs a different path. The user's paths are
     * deleted by looking them up through the username already stored and are then inserted again
     * with fresh ids. The return value counts changed user rows only: 0 when no row has this id.
     */
    public int updateUser(UserAccount account)
    {
        ContentValues values = new ContentValues();
        values.put("password", account.getPassword());
        values.put("name", account.getName());
        values.put("status", account.isEnabled() ? 1 : 0);
        values.put("notification_enabled", account.isNotificationEnabled() ? 1 : 0);
        values.put("email", account.getEmail());
        values.put("can_show_hidden_files", account.canShowHiddenFiles() ? 1 : 0);
        values.put("appear_order", account.getAppearOrder());
        deleteAccessPaths(account.getUsername());
        for (AccessPath path : account.getAccessPaths())
        {
            // Ties each path to this account's row even if the path was built without a user id.
            path.setUserId(account.getId());
            insertAccessPath(path);
        }

        return database.update("user",
                values,
                "_id = ?",
                new String[] { String.valueOf(account.getId()) });
    }

    /**
     * An empty alias falls back to the last path segment, so "/storage/emulated/0/Movies" is
     * stored with alias "Movies". The new row id is written back into the path, and that id is -1
     * if the insert fails.
     */
    public void insertAccessPath(AccessPath path)
    {
        ContentValues values = new ContentValues();
        values.put("user_id", path.getUserId());
        values.put("access_path", path.getPath());
        String alias = path.getAlias();
        values.put("alias", TextUtils.isEmpty(alias) ? new File(path.getPath()).getName() : alias);
        values.put("pref_uri_name", path.getPrefUriName());
        values.put("writable", path.isWritable() ? 1 : 0);
        long id = database.insert("access_path", null, values);
        path.setId(id);
    }

    /**
     * The user row is inserted first because its generated id is the user_id the path rows need.
     * Nothing here checks for an existing username.
     */
    public void insertUser(UserAccount account)
    {
        ContentValues values = new ContentValues();
        values.put("username", account.getUsername());
        values.put("password", account.getPassword());
        values.put("name", account.getName());
        values.put("status", account.isEnabled() ? 1 : 0);
        values.put("notification_enabled", account.isNotificationEnabled() ? 1 : 0);
        values.put("email", account.getEmail());
        values.put("can_show_hidden_files", account.canShowHiddenFiles() ? 1 : 0);
        values.put("appear_order", account.getAppearOrder());
        long id = database.insert("user", null, values);
        account.setId(id);

        for (AccessPath path : account.getAccessPaths())
        {
            path.setUserId(account.getId());
            insertAccessPath(path);
        }
    }

    /**
     * Clearing the instance makes the next init open the database again.
     */
    public void close()
    {
        super.close();
        instance = null;
    }

    public void deleteAccessPath(long id)
    {
        database.delete("access_path",
                "_id = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Goes through getUserByName, so an unknown username deletes nothing.
     */
    public void deleteAccessPaths(String username)
    {
        for (AccessPath path : getAccessPathsByUsername(username))
            deleteAccessPath(path.getId());
    }

    /**
     * The access paths go first, because deleteAccessPaths looks them up through the user row.
     */
    public void deleteUser(UserAccount account)
    {
        deleteAccessPaths(account.getUsername());

        database.delete("user",
                "_id = ?",
                new String[] { String.valueOf(account.getId()) });
    }

    /**
     * The long id is concatenated into the selection as a quoted literal, so only digits and an
     * optional minus sign reach the SQL. Rows come back sorted by path in ascending order.
     */
    public List<AccessPath> getAccessPaths(long userId)
    {
        Cursor cursor;
        cursor = database.query("access_path",
                null,
                "user_id='" + userId + "'",
                null, null, null, "access_path ASC");
        List<AccessPath> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            CursorReader reader = new CursorReader(cursor);
            long id = reader.getLong("_id");
            String accessPath = reader.getString("access_path");
            String alias = reader.getString("alias");
            if (TextUtils.isEmpty(alias)) {
                // Fall back to the file name when no alias is stored
                alias = new File(accessPath).getName();
            }
            String prefUriName = reader.getString("pref_uri_name");
            // Only a stored 1 counts as writable; NULL or any other value reads as false.
            boolean isWritable = reader.getInt("writable") == 1;

            AccessPath path = new AccessPath(id,
                    userId,
                    accessPath,
                    alias,
                    prefUriName,
                    isWritable);
            items.add(path);
        }
        cursor.close();

        return items;
    }

    /**
     * Creates the version 1 tables plus a log table that this class never reads or writes.
     */
    public void onCreate(SQLiteDatabase db)
    {
        StringBuilder sbUserTable = new StringBuilder();
        sbUserTable.append("CREATE TABLE user (");
        sbUserTable.append("_id INTEGER PRIMARY KEY, ");
        sbUserTable.append("status INTEGER, ");
        sbUserTable.append("username TEXT, ");
        sbUserTable.append("password TEXT, ");
        sbUserTable.append("name TEXT, ");
        sbUserTable.append("notification_enabled INTEGER, ");
        sbUserTable.append("email TEXT, ");
        sbUserTable.append("can_show_hidden_files INTEGER, ");
        sbUserTable.append("appear_order INTEGER");
        sbUserTable.append(")");
        db.execSQL(sbUserTable.toString());

        StringBuilder sbAccessPathTable = new StringBuilder();
        sbAccessPathTable.append("CREATE TABLE access_path (");
        sbAccessPathTable.append("_id INTEGER PRIMARY KEY, ");
        sbAccessPathTable.append("user_id INTEGER, ");
        sbAccessPathTable.append("access_path TEXT, ");
        sbAccessPathTable.append("pref_uri_name TEXT, ");
        sbAccessPathTable.append("writable INTEGER");
        sbAccessPathTable.append(")");
        db.execSQL(sbAccessPathTable.toString());

        StringBuilder sbLogTable = new StringBuilder();
        sbLogTable.append("CREATE TABLE log (");
        sbLogTable.append("_id INTEGER PRIMARY KEY, ");
        sbLogTable.append("ip TEXT, ");
        sbLogTable.append("date DATE, ");
        sbLogTable.append("username TEXT, ");
        sbLogTable.append("action TEXT, ");
        sbLogTable.append("path TEXT");
        sbLogTable.append(")");
        db.execSQL(sbLogTable.toString());

        // A fresh database skips onUpgrade, so every migration runs here to reach the current
        // schema.
        for (Migration m : migrations)
            if (m != null)
                m.apply(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // With oldVersion 1 and newVersion 4, ver takes the values 1, 2 and 3, running every
        // non-null element after the first.
        for(int ver = oldVersion; ver < newVersion; ver++)
        {
            Migration m = migrations[ver];
            if (m != null)
                m.apply(db);
        }
    }

    /**
     * Returns a new empty list when no user has this name.
     */
    public List<AccessPath> getAccessPathsByUsername(String username)
    {
        UserAccount account = getUserByName(username);
        if (account != null)
        {
            return account.getAccessPaths();
        }

        return new ArrayList<>();
    }

    /**
     * Sorted by appear_order, and each user costs one extra query for its paths.
     */
    public List<UserAccount> getUsers()
    {
        Cursor cursor = database.query("user",
                null,
                null,
                null, null, null, "appear_order ASC");
        List<UserAccount> items = new ArrayList<>();
        while (cursor.moveToNext())
        {
            CursorReader reader = new CursorReader(cursor);

            long id = reader.getLong("_id");
            // As with writable, only 1 maps to true for status, notification_enabled and
            // can_show_hidden_files.
            int status = reader.getInt("status");

            String username = reader.getString("username");
            String password = reader.getString("password");
            String name = reader.getString("name");
            int notify = reader.getInt("notification_enabled");
            String email = reader.getString("email");
            int canShowHiddenFiles = reader.getInt("can_show_hidden_files");
            int appearOrder = reader.getInt("appear_order");

            UserAccount account = new UserAccount(id,
                    username,
                    password,
                    status == 1,
                    name,
                    notify == 1,
                    email,
                    canShowHiddenFiles == 1,
                    appearOrder);

            account.setAccessPaths(getAccessPaths(id));

            items.add(account);
        }
        cursor.close();

        return items;
    }

    /**
     * Returns null when no row matches. String.valueOf turns a null argument into the text "null",
     * which is then matched as an ordinary username.
     */
    public UserAccount getUserByName(String username)
    {
        Cursor cursor = database.query("user",
                null,
                "username = ?",
                new String[] { String.valueOf(username) },
                null, null, null);
        UserAccount account = null;
        // Only the first matching row is read, so a duplicated username returns just one account.
        if (cursor.moveToNext())
        {
            CursorReader reader = new CursorReader(cursor);
            long id = reader.getLong("_id");
            String password = reader.getString("password");
            String name = reader.getString("name");
            int notify = reader.getInt("notification_enabled");
            String email = reader.getString("email");
            int canShowHiddenFiles = reader.getInt("can_show_hidden_files");
            int status = reader.getInt("status");
            int appearOrder = reader.getInt("appear_order");

            account = new UserAccount(id,
                    username,
                    password,
                    status == 1,
                    name,
                    notify == 1,
                    email,
                    canShowHiddenFiles == 1,
                    appearOrder);

            account.setAccessPaths(getAccessPaths(id));
        }
        cursor.close();

        return account;
    }
}
