package users;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.Predicate;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

import org.apache.commons.net.ftp.FTPClient;
import org.robolectric.shadows.ShadowDialog;

import testing.App;

/** Steps on the Users screen and its dialogs, done as a person does them. */
final class Ui {
    /**
     * The editor dialog's fragment tag, which shown looks dialogs up by.
     */
    static final String EDITOR = "app.dialog.UserEditDialog";

    static void home(MainActivity activity) {
        // Going back from the Users screen returns to the home screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        App.idle();
    }

    static void menu(View toolbar, int item) {
        ((Toolbar) toolbar).getMenu().performIdentifierAction(item, 0);
        App.idle();
    }

    static RecyclerView openUsers(MainActivity activity) {
        menu(activity.findViewById(R.id.toolbar_main), R.id.action_user_management);
        return activity.findViewById(R.id.usrmgr_list_users);
    }

    /** With the add button; the app's own folders are its access paths. */
    static void addUser(RecyclerView list, String username, String password) {
        tap(at(list.getRootView(), R.id.usrmgr_fab_add));
        View editor = shown((MainActivity) list.getContext(), EDITOR);
        // The full name is the username in capitals, for example "alice" gives "ALICE".
        type(at(editor, R.id.edit_text_user_editing_full_name), username.toUpperCase());
        type(at(editor, R.id.edit_text_user_editing_username), username);
        type(at(editor, R.id.edit_text_user_editing_password), password);
        tap(at(editor, R.id.image_button_add_access_path_app_dir));
        save(editor);
    }

    static View at(View parent, int id) {
        return parent.findViewById(id);
    }

    static View row(RecyclerView list, int position) {
        // The position must be laid out on screen, otherwise there is no holder and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(View view) {
        view.performClick();
        App.idle();
    }

    static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A dialog fragment's view, shown by the Users screen or by its user dialog. */
    static View shown(MainActivity activity, String tag) {
        // The Users screen shows its dialogs through the child fragment manager of the fragment in
        // fragment_container.
        FragmentManager users = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
        Fragment found = users.findFragmentByTag(tag);
        // Falls back to dialogs opened from the user editor. If neither manager holds the tag,
        // this throws.
        return (found != null ? found : users.findFragmentByTag(EDITOR).getChildFragmentManager().findFragmentByTag(tag)).requireView();
    }

    static void save(View editor) {
        menu(at(editor, R.id.toolbar_user_editing), R.id.action_done);
    }

    /** Presses a button of the newest alert still open; returns its message. */
    static String answer(int button) {
        Dialog dialog = null;
        // Dismissed dialogs stay in the list, so the last one still showing is the newest open
        // one.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) dialog = d;
        String message = text(at(dialog.getWindow().getDecorView(), android.R.id.message));
        tap(((AlertDialog) dialog).getButton(button));
        return message;
    }

    /** Types into the alias dialog and presses OK. */
    static void enter(String alias) {
        // The first EditText in the view tree order is taken.
        type(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText), alias);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** A list's child whose view textId shows text: a picker entry, an access path row. */
    static View item(View list, int textId, String text) {
        // Only direct children of the list match, so a nested view with the same text is skipped.
        return find(list, v -> v.getParent() == list && text.equals(text(at(v, textId))));
    }

    /** The view on screen showing that string (a snackbar's text, its action), or null. */
    static View shown(MainActivity activity, int stringId) {
        String text = activity.getString(stringId);
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(text(v)));
    }

    static View find(View view, Predicate<View> test) {
        // The search is depth-first and checks a view before its children, returning the first
        // match.
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    static void swipe(RecyclerView list, int position) {
        gesture(list, position, false);
    }

    /** Long-presses a row and drags it just past the next row's lower edge, where ItemTouchHelper swaps them.
     * (Upwards it would meet the list's top edge, where ItemTouchHelper's auto-scroll never ends here.) */
    static void drag(RecyclerView list, int position) {
        gesture(list, position, true);
    }

    private static void gesture(RecyclerView list, int position, boolean drag) {
        View row = row(list, position);
        // Starts near the left edge at mid-row height. A swipe moves right by 80% of the row
        // width, and a drag moves only down.
        float x = 5, y = row.getTop() + row.getHeight() / 2f, dx = drag ? 0 : row.getWidth() * 0.8f;
        // With rows 100 px tall, dy is 101, so the row ends 1 px lower than the next row's place.
        float dy = drag ? row(list, position + 1).getTop() - row.getTop() + 1 : 0;
        long down = SystemClock.uptimeMillis();
        // Sends 12 events: DOWN at 0, MOVE steps of a tenth from 1 to 10, then UP at 11 at the
        // full distance.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float step = Math.min(i, 10) / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * step, y + dy * step, 0));
            // After a drag's DOWN, 1 s passes so the long press fires. After UP, 2 s lets the row
            // settle, and 50 ms pass between moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 && drag ? 1000 : i == 11 ? 2000 : 50));
        }
    }

    static boolean login(int port, String user, String password) throws Exception {
        FTPClient client = new FTPClient();
        // Returns only whether the login was accepted, and disconnects once it has the answer.
        client.connect("127.0.0.1", port);
        boolean in = client.login(user, password);
        client.disconnect();
        return in;
    }
}
