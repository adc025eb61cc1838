/*
 * Room entity for one row of the transfer log table. Room creates the id when a row is inserted;
 * every other column is set once in the constructor and read back through getters, since the
 * fields are private.
 */
package app.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the FTP transfer log (table "log"): who ran which command on which file, with the
 * reply code the server sent.
 */
@Entity(tableName = "log")
public class LogEntry {
    /**
     * Marked non-null, so the column is NOT NULL; username below is the same.
     */
    @NonNull
    @ColumnInfo(defaultValue = "")
    private String timestamp;
    @NonNull
    @ColumnInfo(defaultValue = "")
    private String username;
    @NonNull
    private String command;
    /**
     * No non-null mark, so a row may have no file.
     */
    private String file;
    /**
     * Stored as an integer column, because the field is an int and not a boolean.
     */
    private int success;
    @ColumnInfo(name = "reply_code")
    private int replyCode;
    /**
     * The constructor never sets this field, so it stays 0 until Room assigns a generated key on
     * insert; setId is how Room fills it when reading rows.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    public LogEntry(String timestamp, String username, String command, String file, int success, int replyCode) {
        this.timestamp = timestamp;
        this.username = username;
        this.command = command;
        this.file = file;
        this.success = success;
        this.replyCode = replyCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getCommand() {
        return command;
    }

    public String getFile() {
        return file;
    }

    public int getSuccess() {
        return success;
    }

    public int getReplyCode() {
        return replyCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
