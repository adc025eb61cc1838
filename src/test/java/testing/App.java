package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import ftp.store.UserDatabase;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: the app as the launcher opens it, users as UserDatabase stores them. */
public final class App {
    private App() {}

    /**
     * Holds the last launched activity for recreate, so launch must run first.
     */
    private static ActivityController<MainActivity> launched;

    public static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume before the queued work is
        // drained.
        launched = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return launched.get();
    }

    /** The launched screen made again by the system, as after a rotation; returns the new activity. */
    public static MainActivity recreate() {
        MainActivity activity = launched.recreate().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs only the tasks already due. The looper clock does not move, so delayed posts wait,
        // which Steps.await handles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static FtpService service() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getFtpService();
    }

    /** An enabled user with one access path (alias = the folder's name) on dir. */
    public static UserAccount addUser(String username, String password, File dir, boolean writable) {
        UserAccount user = new UserAccount(0, username, password, true, username, false, "", false, 0);
        user.getAccessPaths().add(new AccessPath(dir.getAbsolutePath(), "Pref.UserAccessUri_" + username, writable));
        UserDatabase.getInstance().insertUser(user);
        return user;
    }

    /** A folder on the external storage, where AndroidFile serves plain files. */
    public static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // The result is ignored, so an existing folder is reused with its files.
        dir.mkdirs();
        return dir;
    }

    /** Types a free port on the home screen and taps the power button; returns the port once the server runs. */
    public static int start(MainActivity activity) throws Exception {
        // Unlike Steps.start, this adds no user.
        int port = freePort();
        ((EditText) activity.findViewById(R.id.edt_ftp_port)).setText(String.valueOf(port));
        activity.findViewById(R.id.btn_service_power).performClick();
        await(() -> service().isRunning());
        return port;
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. The socket is closed on return, so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries × 50 ms gives 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
