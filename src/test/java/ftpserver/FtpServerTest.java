/*
 * Robolectric tests that start the app's FTP service from the home screen's power button, then
 * talk to it over loopback with commons-net clients. Helpers fill the port, passive port and idle
 * timeout fields, click power and wait until the service reports running. Other helpers log
 * clients in and query the app's database for the command log. Tests add users and folders through
 * App before launching, and tearDown sends the service a stop event and waits for it, so no server
 * outlives its test.
 */
package ftpserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import database.DatabaseAccess;

import ftp.store.UserDatabase;

import host.HostApplication;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testing.App;
import util.AccessPathPrefs;

/**
 * The FTP server started from home, used by commons-net clients. The folders lie under external
 * storage, where AndroidFile does plain file I/O.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {

    /** The app started with the transfer log preference on. */
    public static class LogOnApp extends HostApplication {
        @Override
        public void onCreate() {
            // The preference is written before super.onCreate, so the app starts with command
            // logging already on.
            AccessPathPrefs.setBoolean(this, "garnovan.ftpserver.FtpLogEnable", true);
            super.onCreate();
        }
    }

    /**
     * Fills the three fields and clicks power. With invalid input the click shows an alert instead
     * of starting the server, and message() then reads that alert.
     */
    static void tap(MainActivity a, String port, String passive, String timeout) {
        ((EditText) a.findViewById(R.id.edt_ftp_port)).setText(port);
        ((EditText) a.findViewById(R.id.edt_ftp_passive_port)).setText(passive);
        ((EditText) a.findViewById(R.id.edt_ftp_idle_timeout)).setText(timeout);
        a.findViewById(R.id.btn_service_power).performClick();
        App.idle();
    }

    static int start(MainActivity a) throws Exception {
        // The control and passive ports both come from App.freePort. A timeout of 300 passes the
        // idle timeout check, which refuses 59.
        int port = App.freePort();
        tap(a, String.valueOf(port), String.valueOf(App.freePort()), "300");
        // The service starts asynchronously, so this polls until it reports running.
        App.await(() -> App.service().isRunning());
        return port;
    }

    static void stop(MainActivity a) throws Exception {
        a.findViewById(R.id.btn_service_power).performClick(); // Stop
        App.await(() -> !App.service().isRunning());
    }

    static String message() {
        // The dialog is dismissed before its text is read, so it does not stay up across the loop
        // of start checks; its views can still be read afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Checks each home address row's scheme and port; returns the row count. */
    static int addressRows(MainActivity a, String scheme, int port) {
        // Rows are read from the laid-out address list; after a stop the list is empty and the
        // count is 0.
        ViewGroup rows = a.findViewById(R.id.tv_service_bind_addresses);
        for (int i = 0; i < rows.getChildCount(); i++) {
            String row = ((TextView) rows.getChildAt(i).findViewById(R.id.item_address_host)).getText().toString();
            assertTrue(row, row.startsWith(scheme + "://") && row.endsWith(":" + port));
        }
        return rows.getChildCount();
    }

    /** Null when the login is refused. */
    static FTPClient login(FTPClient client, int port, String user, String password) throws Exception {
        client.connect("127.0.0.1", port);
        // Passive mode makes the client open its data connections to the server's passive ports.
        client.enterLocalPassiveMode();
        // A refused login disconnects and returns null, so tests can assert on the result alone.
        if (!client.login(user, password)) {
            client.disconnect();
            return null;
        }
        // Binary type keeps byte counts exact, and both SIZE and REST offsets depend on them.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    static String[] names(FTPFile[] files) {
        // Names are sorted so that listings compare the same whatever order the server sends them
        // in.
        return Arrays.stream(files).map(FTPFile::getName).sorted().toArray(String[]::new);
    }

    static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        // Runs raw SQL through the database's open helper and keeps only the first column of each
        // row.
        try (Cursor cursor = DatabaseAccess.Holder.get().getOpenHelper().getWritableDatabase().query(sql)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    @After
    public void tearDown() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Stops through the service intent rather than the power button, so the stop does not
        // depend on which screen a test left open, then waits until the service reports stopped.
        app.dispatchServiceIntent(new Intent(app, FtpService.class).putExtra("Event.ServerStop", ""));
        App.await(() -> !App.service().isRunning());
    }

    @Test
    public void powerButtonStartsAndStopsTheServer() throws Exception {
        App.addUser("alice", "secret", App.folder("share"), true);
        MainActivity a = App.launch();
        int port = start(a);
        TextView status = a.findViewById(R.id.tv_service_status), power = a.findViewById(R.id.btn_service_power);
        assertEquals(a.getString(R.string.service_running_on_addresses), status.getText().toString());
        assertEquals(a.getString(R.string.stop_server), power.getText().toString());
        // There is one address row per unique network address, and each row has the ftp scheme and
        // this port.
        assertEquals(App.service().getUniqueNetworkAddresses().size(), addressRows(a, "ftp", port));
        a.findViewById(R.id.iv_passive_port_info).performClick();
        App.idle();
        String passive = message();
        // The passive info alert shows the service's passive port text, which includes the number
        // typed into the field.
        assertTrue(passive, passive.contains(((TextView) a.findViewById(R.id.edt_ftp_passive_port)).getText()));
        assertEquals(App.service().getPassivePorts(), passive);

        stop(a);
        App.idle();
        assertEquals(a.getString(R.string.service_not_running), status.getText().toString());
        assertEquals(a.getString(R.string.start_server), power.getText().toString());
        assertEquals(0, addressRows(a, "ftp", port));
    }

    @Test
    public void eachStartCheckGivesItsMessage() throws Exception {
        MainActivity a = App.launch();
        String free = String.valueOf(App.freePort());
        // Inputs pair with messages by index: 0 no user, 1 a user with no access path, 2 a
        // non-numeric port, 3 port 21, 4 port 70000, above the largest TCP port, 5 passive port
        // 70000, and 6 an idle timeout of 59, below the minimum of 60.
        String[][] inputs = {{free, "60000", "300"}, {free, "60000", "300"}, {"port", "60000", "300"}, {"21", "60000", "300"},
                {"70000", "60000", "300"}, {free, "70000", "300"}, {free, "60000", "59"}};
        int[] messages = {R.string.msg_no_user_active, R.string.msg_no_access_path_active, R.string.msg_invalid_port,
                R.string.msg_using_reserved_port, R.string.msg_out_of_range_port, R.string.msg_out_of_range_port};
        for (int i = 0; i < inputs.length; i++) {
            // This user is inserted straight into the database without a folder, so the next start
            // fails on access paths rather than on users.
            if (i == 1) UserDatabase.getInstance().insertUser(new UserAccount(0, "al", "pw", true, "A", false, "", false, 0));
            // From index 2 on, a user with a folder exists, so the port and timeout checks are
            // reached.
            if (i == 2) App.addUser("bob", "pw", App.folder("share"), false);
            tap(a, inputs[i][0], inputs[i][1], inputs[i][2]);
            // The message for index 6 takes the minimum, 60, as its format argument.
            assertEquals(i < 6 ? a.getString(messages[i]) : a.getString(R.string.msg_idle_timeout_too_short, 60), message());
        }
        // An open ServerSocket holds the port, so the start fails with the bound-port error naming
        // that port.
        try (ServerSocket busy = new ServerSocket(0)) {
            tap(a, String.valueOf(busy.getLocalPort()), "60000", "300");
            assertEquals(a.getString(R.string.error_port_bound, busy.getLocalPort()), message());
        }
        assertFalse(App.service().isRunning());
    }

    @Test
    public void clientWorksInItsFolder() throws Exception {
        File dir = App.folder("share");
        App.addUser("alice", "secret", dir, true);
        FTPClient c = login(new FTPClient(), start(App.launch()), "alice", "secret");
        // The user's folder is the client's root.
        assertEquals("/", c.printWorkingDirectory());
        assertTrue(c.makeDirectory("docs"));
        assertTrue(c.changeWorkingDirectory("docs"));
        assertTrue(c.storeFile("a.txt", bytes("hello ")));
        // APPE adds to the stored file, so the file holds 6 + 5 = 11 bytes.
        assertTrue(c.appendFile("a.txt", bytes("world")));
        assertEquals("hello world", new String(Files.readAllBytes(new File(dir, "docs/a.txt").toPath())));
        assertEquals("11", c.getSize("a.txt"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.setRestartOffset(6); // REST
        // Restarting at offset 6 skips the six bytes of "hello " and returns only world.
        assertTrue(c.retrieveFile("a.txt", out));
        assertEquals("world", out.toString());
        // MDTM times are in UTC, and the value read back is the same instant in epoch
        // milliseconds.
        assertTrue(c.setModificationTime("a.txt", "20200102030405"));
        assertEquals(1577934245000L, c.mdtmCalendar("a.txt").getTimeInMillis());
        assertTrue(c.rename("a.txt", "b.txt"));
        assertArrayEquals(new String[] {"b.txt"}, names(c.listFiles()));
        // MLSD lists the same single file as LIST.
        assertArrayEquals(new String[] {"b.txt"}, names(c.mlistDir()));
        assertTrue(c.deleteFile("b.txt"));
        assertTrue(c.changeToParentDirectory());
        assertEquals("/", c.printWorkingDirectory());
        assertTrue(c.removeDirectory("docs"));
        // STOU stores the data under a name the server chooses in the root; with docs removed,
        // that file is the folder's only entry.
        assertTrue(c.storeUniqueFile(bytes("u")));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void folderOutsideExternalStorageWithoutADocumentTree() throws Exception {
        // This folder lies under the app's files folder, outside external storage and with no
        // document tree, unlike the folders of the other tests.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inner");
        new File(dir, "docs/sub").mkdirs();
        Files.write(dir.toPath().resolve("docs/sub/a.txt"), "a".getBytes());
        Files.write(dir.toPath().resolve("b.txt"), "b".getBytes());
        App.addUser("alice", "secret", dir, true);
        FTPClient c = login(new FTPClient(), start(App.launch()), "alice", "secret");
        // The move copies the whole tree, then removes the old one.
        assertTrue(c.rename("docs", "moved"));
        assertEquals("a", new String(Files.readAllBytes(dir.toPath().resolve("moved/sub/a.txt"))));
        assertFalse(new File(dir, "docs").exists());
        // No document to delete through: refused as a file not deleted.
        assertFalse(c.deleteFile("b.txt"));
        // 450 is the reply code the server gives for the refused delete.
        assertEquals(450, c.getReplyCode());
    }

    @Test
    public void loginFollowsTheAccounts() throws Exception {
        File dir = App.folder("share");
        App.addUser("alice", "secret", dir, true);
        UserAccount bob = App.addUser("bob", "secret", dir, true);
        // Bob is disabled after being added, so the stored account refuses even the correct
        // password.
        bob.setEnabled(false);
        UserDatabase.getInstance().updateUser(bob);
        // An anonymous account with an empty password accepts the email-style password a client
        // commonly sends.
        UserAccount anonymous = App.addUser("anonymous", "", dir, false);
        MainActivity a = App.launch();
        int port = start(a);
        assertNull(login(new FTPClient(), port, "alice", "wrong"));
        assertNull(login(new FTPClient(), port, "bob", "secret"));
        assertNotNull(login(new FTPClient(), port, "anonymous", "guest@example.org"));

        // The server is stopped and started again, so the new start reads the anonymous account as
        // disabled.
        stop(a);
        anonymous.setEnabled(false);
        UserDatabase.getInstance().updateUser(anonymous);
        port = start(a);
        assertNull(login(new FTPClient(), port, "anonymous", "guest@example.org"));
        assertNotNull(login(new FTPClient(), port, "alice", "secret"));
    }

    @Test
    public void accessPathsBoundWhatAClientReaches() throws Exception {
        File music = App.folder("music"), docs = App.folder("docs");
        Files.write(new File(music, "song.mp3").toPath(), "la".getBytes());
        Files.write(new File(music, ".hidden").toPath(), "h".getBytes());
        Files.write(App.folder("private").toPath().resolve("secret.txt"), "s".getBytes());
        // Reader gets music as its only folder, added with false as the last argument, and every
        // write below is refused.
        App.addUser("reader", "pw", music, false);
        UserAccount both = new UserAccount(0, "both", "pw", true, "Both", false, "", true, 0);
        both.getAccessPaths().add(new AccessPath(music.getAbsolutePath(), "Tunes", null, false));
        both.getAccessPaths().add(new AccessPath(docs.getAbsolutePath(), "Papers", null, true));
        UserDatabase.getInstance().insertUser(both);
        int port = start(App.launch());

        FTPClient r = login(new FTPClient(), port, "reader", "pw");
        // The .hidden file is left out of reader's listing.
        assertArrayEquals(new String[] {"song.mp3"}, names(r.listFiles()));
        assertTrue(r.retrieveFile("song.mp3", new ByteArrayOutputStream()));
        assertFalse(r.storeFile("new.txt", bytes("x")));
        assertFalse(r.makeDirectory("sub"));
        assertFalse(r.deleteFile("song.mp3"));
        assertFalse(r.rename("song.mp3", "x.mp3"));
        // Neither a relative path nor an absolute path with .. climbs out of the root into the
        // private folder.
        assertFalse(r.changeWorkingDirectory("../private"));
        assertFalse(r.retrieveFile("/../private/secret.txt", new ByteArrayOutputStream()));

        FTPClient b = login(new FTPClient(), port, "both", "pw");
        // With two access paths, the root lists them as folders named by their labels.
        assertArrayEquals(new String[] {"Papers", "Tunes"}, names(b.listFiles()));
        // Here .hidden is listed, unlike in reader's listing.
        assertArrayEquals(new String[] {".hidden", "song.mp3"}, names(b.listFiles("/Tunes")));
        // Papers was added with true and accepts uploads; Tunes, added with false, refuses them.
        assertTrue(b.storeFile("/Papers/note.txt", bytes("n")));
        assertTrue(new File(docs, "note.txt").isFile());
        assertFalse(b.storeFile("/Tunes/note.txt", bytes("n")));
        assertFalse(b.changeWorkingDirectory("/Other"));
    }

    @Test
    public void ftpsAndFtpesFromTheModeSpinner() throws Exception {
        Files.write(App.folder("share").toPath().resolve("a.txt"), "a".getBytes());
        App.addUser("alice", "secret", App.folder("share"), true);
        MainActivity a = App.launch();
        // Spinner position 1 gives implicit FTPS and position 2 gives explicit FTPES, as the
        // address scheme and the client's implicit flag show.
        for (int mode = 1; mode <= 2; mode++) {
            ((Spinner) a.findViewById(R.id.spinner_ftp_mode)).setSelection(mode);
            App.idle();
            int port = start(a);
            addressRows(a, mode == 1 ? "ftps" : "ftpes", port);
            // FTPSClient(true) negotiates TLS as soon as it connects, while false starts in plain
            // text and upgrades with AUTH TLS.
            FTPSClient client = (FTPSClient) login(new FTPSClient(mode == 1), port, "alice", "secret");
            // PBSZ 0 followed by PROT P makes the data connection protected, and the listing then
            // uses that connection.
            client.execPBSZ(0);
            client.execPROT("P");
            assertArrayEquals(new String[] {"a.txt"}, client.listNames());
            stop(a);
        }
    }

    /** Lets the delayed posts run; true once the home session row shows this connection count. */
    static boolean sessionRow(RecyclerView list, String connections) {
        // Idles for one second on each poll so the delayed list refresh runs. A single row is
        // expected, because both connections belong to alice from one address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list.getChildCount() == 1 && connections.equals(row(list, R.id.session_tv_connections));
    }

    static String row(RecyclerView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void sessionsShowOnHomeAndInTheNotification() throws Exception {
        App.addUser("alice", "secret", App.folder("share"), true);
        MainActivity a = App.launch();
        int port = start(a);
        RecyclerView list = a.findViewById(R.id.rv_active_sessions);
        NotificationManager manager = a.getSystemService(NotificationManager.class);
        FTPClient first = login(new FTPClient(), port, "alice", "secret");
        FTPClient second = login(new FTPClient(), port, "alice", "secret");
        App.await(() -> sessionRow(list, "2 connection(s)"));
        assertEquals("alice", row(list, R.id.session_tv_user));
        assertEquals("127.0.0.1", row(list, R.id.session_tv_address));
        first.logout();
        App.await(() -> sessionRow(list, "1 connection(s)"));

        // Notification id 1 carries the running port in its title, the client count in its sub
        // text, and each address URL in its text.
        Bundle extras = shadowOf(manager).getNotification(1).extras;
        assertEquals("Server running on port " + port, extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 client(s) connected", "" + extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        String text = "" + extras.getCharSequence(Notification.EXTRA_TEXT);
        App.service().getUniqueNetworkAddresses().forEach(address -> assertTrue(text, text.contains("ftp://" + address.host + ":" + port)));
        // Sending the first action's intent stops the server.
        shadowOf(manager).getNotification(1).actions[0].actionIntent.send();
        App.await(() -> !App.service().isRunning());
        // After the stop, the session list no longer shows the row.
        assertFalse(sessionRow(list, "1 connection(s)"));
        // Without LogOnApp's preference, the commands above wrote no log rows.
        assertEquals(List.of("0"), query("SELECT count(*) FROM log"));
        second.disconnect();
    }

    /**
     * Stores a file, tries to delete a file that does not exist, and quits; the log test expects
     * four rows from this sequence.
     */
    static void logSession(int port) throws Exception {
        FTPClient client = login(new FTPClient(), port, "alice", "secret");
        client.storeFile("a.txt", bytes("a"));
        client.deleteFile("missing.txt");
        client.logout();
    }

    @Test
    @Config(application = LogOnApp.class)
    public void commandsAreLoggedAndTheLogIsTrimmed() throws Exception {
        String share = App.folder("share").getAbsolutePath();
        App.addUser("alice", "secret", App.folder("share"), true);
        int port = start(App.launch());
        logSession(port);
        // The log rows are written separately from the client's replies, so this waits until all
        // four rows exist.
        App.await(() -> query("SELECT id FROM log").size() == 4);
        // USER does not appear in the log. PASS and QUIT have an empty file and reply code 1, STOR
        // logs the full path with 226, and the missing DELE logs success 0 with 450.
        assertEquals(List.of("alice PASS  1 1", "alice STOR " + share + "/a.txt 1 226",
                        "alice DELE " + share + "/missing.txt 0 450", "alice QUIT  1 1"),
                query("SELECT username||' '||command||' '||file||' '||success||' '||reply_code FROM log ORDER BY id"));

        // A recursive CTE counting from 1 to 5000 adds 5000 filler rows, which take ids 5 to 5004.
        DatabaseAccess.Holder.get().getOpenHelper().getWritableDatabase().execSQL(
                "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 5000) "
                + "INSERT INTO log (timestamp, username, command, file, success, reply_code) SELECT '', 'old', 'NOOP', '', 1, 200 FROM n");
        logSession(port);
        // The next session's four rows take ids 5005 to 5008, making 5008 rows in all. Trimming
        // back to 5000 drops the oldest eight, so the smallest id left is 9.
        App.await(() -> query("SELECT id FROM log").size() == 5000);
        assertEquals(List.of("5008", "9"), query("SELECT max(id) FROM log UNION ALL SELECT min(id) FROM log"));
    }
}
