package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the app as the launcher opens it, users as UserDatabase stores them. */
public final class App {
    private App() {}

    public static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static FtpService service() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getFtpService();
    }

    /** An enabled user with one access path (alias = the folder's name) on dir. */
    public static UserAccount addUser(String username, String password, File dir, boolean writable) {
        UserAccount user = new UserAccount(0, username, password, true, username, false, "", false, 0);
        user.getAccessPaths().add(new AccessPath(dir.getAbsolutePath(), null, writable));
        UserDatabase.getInstance().insertUser(user);
        return user;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
