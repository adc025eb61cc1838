/*
 * Robolectric tests that drive the Users screen and its user dialog through the Ui helpers, with
 * testing.App launching the app and starting its server. Each test checks the effect in two
 * places: the UserDatabase singleton, and real FTPClient logins against the port the server was
 * started on. A step's effect depends on the steps before it. Row indexes shift after drags and
 * deletes, and a connected client changes whether a restart is offered, so the order of calls
 * within each test matters.
 */
package users;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static users.Ui.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ftp.model.*;
import ftp.store.UserDatabase;

import java.io.File;
import java.io.IOException;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import testing.App;
import util.AccessPathPrefs;

/** The Users screen (each change reaching the running server) and its user dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // room for two user rows
public class UsersTest {

    /**
     * Looked up on every call rather than kept, so assertions always read whatever instance
     * getInstance returns at that moment.
     */
    static UserDatabase db() {
        return UserDatabase.getInstance();
    }

    /**
     * Joins path, alias and writable flag with spaces so one assertEquals checks all three, e.g.
     * "/root/two/Music Tunes false".
     */
    static String describe(AccessPath path) {
        return path.getPath() + " " + path.getAlias() + " " + path.isWritable();
    }

    @Test
    public void usersScreenChangesReachTheRunningServer() throws Exception {
        MainActivity activity = App.launch();
        // The user is added before the server starts, so the first logins show that the saved user
        // is picked up at start.
        addUser(openUsers(activity), "alice", "secret");
        home(activity);
        int port = App.start(activity);
        RecyclerView list = openUsers(activity);
        assertEquals("alice", text(at(row(list, 0), R.id.usrmgr_tv_username)));

        // Switching the account off in the list takes effect for new logins at once, without a
        // restart.
        tap(at(row(list, 0), R.id.usrmgr_sw_active));
        assertFalse(db().getUserByName("alice").isEnabled());
        assertFalse(login(port, "alice", "secret"));
        assertNull(shown(activity, R.string.msg_restart_server_for_changes)); // nobody connected
        tap(at(row(list, 0), R.id.usrmgr_sw_active));
        assertTrue(login(port, "alice", "secret"));

        addUser(list, "bob", "pw");
        assertTrue(login(port, "bob", "pw"));

        // home and back: the list comes from UserDatabase, where the drag saves the new order
        home(activity);
        list = openUsers(activity);
        // Dragging row 0 puts alice below bob; the database order asserted next is what the list
        // reloads from.
        drag(list, 0);
        assertEquals("bob", db().getUsers().get(0).getUsername());

        // Alice stays connected on this client, which is why the edit below offers a restart.
        FTPClient alice = new FTPClient();
        alice.connect("127.0.0.1", port);
        assertTrue(alice.login("alice", "secret"));
        // After the drag alice is row 1.
        tap(at(row(list, 1), R.id.usrmgr_btn_edit));
        View editor = shown(activity, EDITOR);
        type(at(editor, R.id.edit_text_user_editing_password), "changed");
        // Tapping the switch turns alice's first folder from writable to read-only.
        tap(at(editor, R.id.item_access_path_writable));
        save(editor);
        assertFalse(db().getUserByName("alice").getAccessPaths().get(0).isWritable());
        // The changed password holds for new logins before any restart, and the old one is
        // refused.
        assertTrue(login(port, "alice", "changed"));
        assertFalse(login(port, "alice", "secret"));
        tap(shown(activity, R.string.action_restart)); // offered: alice is connected
        // The stop clears the sessions; the start may follow before a check could see the server stopped.
        App.await(() -> !App.service().isUserConnected("alice"));
        App.await(() -> App.service().isRunning());
        // The restart dropped alice's open control connection, so a NOOP on it fails with an
        // IOException.
        assertThrows(IOException.class, alice::noop);

        tap(at(row(list, 0), R.id.usrmgr_btn_delete));
        // The confirmation names the user in capitals ("BOB"); answer confirms it and returns the
        // shown message.
        assertEquals(activity.getString(R.string.confirm_msg_delete_user, "BOB"), answer(BUTTON_POSITIVE));
        assertNull(db().getUserByName("bob"));
        assertFalse(login(port, "bob", "pw"));
        addUser(list, "carl", "pw"); // takes bob's free id, none of his folders
        assertEquals(1, db().getUserByName("carl").getAccessPaths().size());
        home(activity);
        // The power button stops the server, and the test waits until the service reports it is no
        // longer running.
        tap(activity.findViewById(R.id.btn_service_power));
        App.await(() -> !App.service().isRunning());
    }

    @Test
    public void swipeAsksFirstAndTheAnonymousUserStays() throws Exception {
        // Added first, so the anonymous user is row 0; its delete button is hidden.
        App.addUser("anonymous", "", App.folder("share"), false);
        App.addUser("dave", "pw", App.folder("share"), true);
        RecyclerView list = openUsers(App.launch());
        assertEquals(View.GONE, at(row(list, 0), R.id.usrmgr_btn_delete).getVisibility());

        drag(list, 0); // refused: the anonymous user keeps its place
        // Swiping dave asks first; the negative answer keeps him.
        swipe(list, 1);
        answer(BUTTON_NEGATIVE);
        swipe(list, 0); // no question, the row comes back
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("anonymous", text(at(row(list, 0), R.id.usrmgr_tv_username)));
        // Neither refused action removed anything from the database.
        assertEquals(2, db().getUsers().size());

        // This time the swipe is confirmed, so both the list and the database lose dave.
        swipe(list, 1);
        answer(BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(db().getUserByName("dave"));
    }

    @Test
    public void addDialogValidatesPicksFoldersAndSaves() throws Exception {
        File root = App.folder("folders");
        new File(root, "one/Music").mkdirs();
        new File(root, "two/Music").mkdirs();
        // A plain file beside the folders, so the count asserted below shows the picker lists
        // folders only.
        new File(root, "notes.txt").createNewFile();
        // An existing alice makes "1alice" trigger the username_existed warning.
        App.addUser("alice", "secret", root, true);
        MainActivity activity = App.launch();
        tap(at(openUsers(activity).getRootView(), R.id.usrmgr_fab_add));
        View editor = shown(activity, EDITOR);

        // Ticked here, so the saved user has notifications enabled.
        tap(at(editor, R.id.checkbox_user_editing_notification));
        int[] fields = {R.id.edit_text_user_editing_full_name, R.id.edit_text_user_editing_username,
                R.id.edit_text_user_editing_password, R.id.edit_text_user_editing_email};
        // Save shows each warning in turn; "<field index><text>" types into a field
        for (String step : new String[] {"name_empty", "0Carol", "username_empty", "1carol x", "username_incorrect",
                "1alice", "username_existed", "1 carol ", "password_empty", "2p w", "password_incorrect", "2pw",
                "email_incorrect", "3c@example.com"}) {
            // A leading digit picks the field: "1carol x" types "carol x" into the username field.
            // Other steps press Save and expect that warning. " carol " passes, and the user is
            // later found as carol.
            if (Character.isDigit(step.charAt(0))) {
                type(at(editor, fields[step.charAt(0) - '0']), step.substring(1));
            } else {
                save(editor);
                // The expected text is found by resource name, e.g. "name_empty" gives
                // useredit_warn_name_empty.
                int warning = activity.getResources().getIdentifier("useredit_warn_" + step, "string", activity.getPackageName());
                assertEquals(activity.getString(warning), text(at(editor, R.id.text_view_user_editing_warning)));
            }
        }

        // Adds the app's first external files folder as an access path.
        tap(at(editor, R.id.image_button_add_access_path_app_dir));
        String appDir = activity.getExternalFilesDirs(null)[0].getPath();
        View paths = at(editor, R.id.group_user_editing_access_paths_wrapper);
        assertNotNull(item(paths, R.id.item_access_path_path, appDir));

        // no document-tree picker here: the built-in one; a folder in each of two places
        tap(at(editor, R.id.button_user_editing_add_access_path));
        assertEquals(activity.getString(R.string.msg_saf_not_supported), ShadowToast.getTextOfLatestToast());
        View picker = shown(activity, "ui.FilePickerDialog");
        RecyclerView entries = (RecyclerView) at(picker, R.id.list);
        // Trace: open folders (.., one, two), open one, tick Music by its status icon, go up, open
        // two, tick its Music. A leading "+" means tick rather than open.
        for (String name : new String[] {"folders", "one", "+Music", "..", "two", "+Music"}) {
            View entry = item(entries, R.id.nameText, name.replace("+", ""));
            tap(name.startsWith("+") ? at(entry, R.id.statusIcon) : entry);
            if (name.equals("folders")) assertEquals(3, entries.getAdapter().getItemCount()); // .., one, two
        }
        tap(at(picker, R.id.positiveButton));

        View two = item(paths, R.id.item_access_path_path, root + "/two/Music");
        // Both picks are named Music, so the second gets the alias Music-1.
        assertEquals("Music-1", text(at(two, R.id.item_access_path_alias_value)));
        tap(at(two, R.id.item_access_path_alias));
        // Each alias entry is checked: "a/b" is refused as invalid, then "Music" as a duplicate,
        // before "Tunes" is accepted.
        enter("a/b");
        assertEquals(activity.getString(R.string.msg_err_invalid_alias), answer(BUTTON_POSITIVE));
        enter("Music");
        assertEquals(activity.getString(R.string.msg_err_alias_has_duplicated_name), answer(BUTTON_POSITIVE));
        enter("Tunes");
        two = item(paths, R.id.item_access_path_path, root + "/two/Music");
        assertEquals("Tunes", text(at(two, R.id.item_access_path_alias_value)));
        // The second folder becomes read-only and the app folder is removed, leaving the two Music
        // paths to save.
        tap(at(two, R.id.item_access_path_writable));
        tap(at(item(paths, R.id.item_access_path_path, appDir), R.id.item_access_path_delete));
        save(editor);

        UserAccount carol = db().getUserByName("carol");
        // One string compares name, password, email, notification flag and enabled flag together.
        assertEquals("Carol pw c@example.com true true", carol.getName() + " " + carol.getPassword() + " "
                + carol.getEmail() + " " + carol.isNotificationEnabled() + " " + carol.isEnabled());
        assertEquals(2, carol.getAccessPaths().size());
        assertEquals(root + "/one/Music Music true", describe(carol.getAccessPaths().get(0)));
        assertEquals(root + "/two/Music Tunes false", describe(carol.getAccessPaths().get(1)));
    }

    @Test
    public void editDialogTakesTheDocumentTreeResult() throws Exception {
        MainActivity activity = App.launch();
        RecyclerView list = openUsers(activity);
        addUser(list, "erin", "pw");
        // An activity registered for ACTION_OPEN_DOCUMENT_TREE makes the editor start the system
        // document-tree picker instead of the built-in one.
        ResolveInfo documents = new ResolveInfo();
        documents.activityInfo = new ActivityInfo();
        documents.activityInfo.packageName = "documents";
        documents.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), documents);
        tap(at(row(list, 0), R.id.usrmgr_btn_edit));
        type(at(shown(activity, EDITOR), R.id.edit_text_user_editing_password), "pw2");
        // Made again by the system while open: the same user, with what was typed.
        activity = App.recreate();
        View editor = shown(activity, EDITOR);
        // When editing, the username field is disabled.
        assertFalse(at(editor, R.id.edit_text_user_editing_username).isEnabled());
        assertEquals("erin pw2", text(at(editor, R.id.edit_text_user_editing_username)) + " " + text(at(editor, R.id.edit_text_user_editing_password)));

        Uri movies = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Afolders%2FMovies");
        // The tree id names folders/Movies on primary storage, which resolves to this folder.
        String path = App.folder("folders/Movies").getPath();
        // Three picks come back: the Movies tree, the same tree again, and a tree from another
        // provider.
        for (Uri tree : new Uri[] {movies, movies, Uri.parse("content://elsewhere/tree/x")}) {
            tap(at(editor, R.id.button_user_editing_add_access_path));
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
            App.idle();
        }
        // The first dialog answered is the error for the other provider's tree, the second the
        // duplicate Movies folder.
        assertEquals(activity.getString(R.string.msg_pick_access_path_error), answer(BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.msg_err_access_path_has_duplicated_name, path), answer(BUTTON_POSITIVE));
        View paths = at(editor, R.id.group_user_editing_access_paths_wrapper);
        // Removes the app folder the new user was given, so only the picked tree remains.
        tap(at(item(paths, R.id.item_access_path_path, activity.getExternalFilesDirs(null)[0].getPath()), R.id.item_access_path_delete));
        // A folder picked as a tree shows an empty alias in the list, though it is saved as
        // Movies.
        assertEquals("", text(at(item(paths, R.id.item_access_path_path, path), R.id.item_access_path_alias_value)));
        save(editor);

        UserAccount erin = db().getUserByName("erin");
        AccessPath tree = erin.getAccessPaths().get(0);
        assertEquals(path + " Movies true pw2 1", describe(tree) + " " + erin.getPassword() + " " + erin.getAccessPaths().size());
        // The picked tree URI is kept in AccessPathPrefs under the access path's pref name.
        assertEquals(movies, AccessPathPrefs.getTreeUri(activity, tree.getPrefUriName()));
    }
}
