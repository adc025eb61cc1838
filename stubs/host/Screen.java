/*
 * Runs as a single Robolectric test: a daemon thread queues standard input lines, ending them with
 * the END marker, and session() takes one command at a time, printing the screen after each. A
 * StandInRouter is started before the session and stopped after it. END is compared by identity,
 * so only the marker itself ends the loop, not a typed line. Views are found only among shown
 * windows, searched from the topmost one down.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.garnovan.android.ftpserver.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the screen and the touch input: boots MainApplication and the launcher
 * MainActivity in Robolectric and lets a person act on the screen with commands on standard
 * input (a terminal, a pipe or a file), printing the screen after each:
 * <pre>
 *   tap ID[#N]        click the view (or toolbar menu item) with that id; #N picks the N-th of several
 *   type ID[#N] TEXT  set the text of that view
 *   back              press the back key
 *   print             print the screen: per window, each shown view with an id or a text
 *   shot FILE.png     save a screenshot drawn by Robolectric's native graphics
 *   wait SECONDS      let the app run
 *   quit              end (so does the end of the input)
 * </pre>
 * IDs are resource entry names (btn_service_power); Android's own are written android:button1.
 * Between commands the main looper runs on real time, so the app and its FTP server keep working.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class Screen {
    private static final String END = "\0";
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private long fakeStart;
    private long realStart;
    private int toasts;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        List<Failure> failures = JUnitCore.runClasses(Screen.class).getFailures();
        for (Failure failure : failures) System.err.println(failure.getTrace());
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Thread reader = new Thread(this::read, "stdin");
        reader.setDaemon(true);
        reader.start();
        // The router on this machine's loopback, for "open port on router"
        igd.StandInRouter router = igd.StandInRouter.start("203.0.113.7");
        try {
            session();
        } finally {
            router.stop();
        }
    }

    private void session() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        fakeStart = SystemClock.uptimeMillis();
        realStart = System.nanoTime() / 1_000_000;
        tick();
        print();
        boolean echo = System.console() == null;
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            tick();
            if (line == END) return;
            if (line == null || line.trim().isEmpty()) continue;
            if (echo) System.out.println("> " + line);
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "quit": return;
                    case "tap": tap(words[1]); break;
                    case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": back(); break;
                    case "shot": shot(words[1]); break;
                    case "wait": waitFor(Double.parseDouble(words[1])); break;
                    case "print": break;
                    default: System.out.println("commands: tap ID[#N] | type ID[#N] TEXT | back | print | shot FILE.png | wait SECONDS | quit");
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            tick();
            print();
        }
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) input.add(line);
        } catch (Exception ignored) {
        }
        input.add(END);
    }

    private void waitFor(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            tick();
        }
    }

    /** Runs the main looper up to the real time that has passed. */
    private void tick() {
        long due = fakeStart + System.nanoTime() / 1_000_000 - realStart;
        // Robolectric's main looper only advances when told to, unlike a device's, which runs by
        // itself. Tick catches it up with elapsed real time: fakeStart 1000, realStart 5000 and
        // real time 5300 make due 1300, so with uptime at 1250 it idles 50 ms, and never a
        // negative amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due - SystemClock.uptimeMillis())));
    }

    /** The shown windows, bottom first: the activity, then dialogs and popups. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) shown.add(root);
        }
        return shown;
    }

    private static int id(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = name.startsWith("android:") ? "android" : "net.garnovan.android.ftpserver.tv";
        int id = res.getIdentifier(name.replaceFirst("^android:(id/)?", ""), "id", pkg);
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** Views with that id in the shown windows, topmost window first. */
    private static View find(String ref) {
        String[] parts = ref.split("#");
        int id = id(parts[0]);
        int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        List<View> found = new ArrayList<>();
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) collect(windows.get(i), id, found);
        if (found.size() < n) return null;
        return found.get(n - 1);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, found);
        }
    }

    private void tap(String ref) {
        View view = find(ref);
        if (view == null) {
            tapMenuItem(ref);
        } else if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private void tapMenuItem(String ref) {
        int id = id(ref.split("#")[0]);
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (Menu menu : menus(windows.get(i), new ArrayList<>())) {
                MenuItem item = menu.findItem(id);
                if (item != null && item.isVisible() && item.isEnabled()) {
                    menu.performIdentifierAction(id, 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing shown with id " + ref);
    }

    private static List<Menu> menus(View view, List<Menu> menus) {
        if (!view.isShown()) return menus;
        if (view instanceof androidx.appcompat.widget.Toolbar) menus.add(((androidx.appcompat.widget.Toolbar) view).getMenu());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) menus(group.getChildAt(i), menus);
        }
        return menus;
    }

    private void type(String ref, String text) {
        View view = find(ref);
        if (!(view instanceof TextView)) throw new IllegalArgumentException("no text view shown with id " + ref);
        view.requestFocus();
        ((TextView) view).setText(text);
    }

    /** The back key goes to the topmost window: a dialog, else the activity. */
    private void back() {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        // Only the topmost shown window gets the key, as a press then a release.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Draws the windows as the screen stacks them: dialogs centred over a dimmed activity. */
    private void shot(String file) throws Exception {
        List<View> windows = windows();
        View bottom = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (window != bottom && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private void print() {
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            Object title = ((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).getTitle();
            System.out.println("== window " + (i + 1) + ": " + title);
            print(windows.get(i), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println();
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        String line = describe(view);
        if (line != null) {
            System.out.println(indent + line);
            indent += "  ";
        }
        if (view instanceof androidx.appcompat.widget.Toolbar) {
            Menu menu = ((androidx.appcompat.widget.Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) System.out.println(indent + "menu " + name(item.getItemId()) + ": " + item.getTitle());
            }
        }
        if (view instanceof ViewGroup && !(view instanceof androidx.appcompat.widget.ActionMenuView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    /** "id: 'text'" with the hint, description and state that tell what the view is; null for a bare layout. */
    private static String describe(View view) {
        StringBuilder line = new StringBuilder(view.getId() == View.NO_ID ? "-" : name(view.getId()));
        boolean text = view instanceof TextView && (view instanceof EditText || ((TextView) view).length() > 0);
        if (text) line.append(": '").append(((TextView) view).getText()).append("'");
        if (view instanceof TextView && ((TextView) view).length() == 0 && ((TextView) view).getHint() != null) {
            line.append(" (hint ").append(((TextView) view).getHint()).append(")");
        }
        if (!text && view.getContentDescription() != null) line.append(" (").append(view.getContentDescription()).append(")");
        if (view instanceof android.widget.CompoundButton) line.append(((android.widget.CompoundButton) view).isChecked() ? " [x]" : " [ ]");
        if (!view.isEnabled()) line.append(" [disabled]");
        boolean named = view.getId() != View.NO_ID && (view.isClickable() || !(view instanceof ViewGroup));
        return text || named ? line.toString() : null;
    }

    private static String name(int id) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        try {
            String pkg = res.getResourcePackageName(id);
            return ("android".equals(pkg) ? "android:" : "") + res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(id);
        }
    }
}
