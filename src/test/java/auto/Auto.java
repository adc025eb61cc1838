package auto;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.util.*;

import net.garnovan.android.ftpserver.MainActivity;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import testing.App;
import util.AccessPathPrefs;

/** Steps shared by the automation tests. */
final class Auto {
    /**
     * Every launched controller is kept so cleanup can close all of them, not just the last.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An enabled user with a folder on external storage, and a free port where FtpService reads it. */
    static void ready() throws Exception {
        App.addUser("auto", "secret", App.folder("share"), true);
        // Committed before returning, so the port is stored before any broadcast starts the
        // service.
        AccessPathPrefs.putIntSync(app(), "garnovan.ftpserver.FtpPort", App.freePort(), true);
    }

    static boolean running() {
        return App.service() != null && App.service().isRunning();
    }

    static boolean pref(String key) {
        // Settings are stored under the "garnovan.ftpserver." prefix.
        return AccessPathPrefs.getBoolean(app(), "garnovan.ftpserver." + key);
    }

    static void setPref(String key, boolean value) {
        AccessPathPrefs.setBoolean(app(), "garnovan.ftpserver." + key, value);
    }

    /** A broadcast to this package, as Android or another app sends it; a short action is the app's own. */
    static void broadcast(Intent intent) {
        String action = intent.getAction();
        // "START_SERVER" becomes "net.garnovan.android.ftpserver.START_SERVER".
        // Intent.ACTION_POWER_CONNECTED contains dots and is kept as it is.
        app().sendBroadcast(intent.setPackage(app().getPackageName())
                .setAction(action.contains(".") ? action : "net.garnovan.android.ftpserver." + action));
        // Lets receivers and the service act before the caller asserts.
        App.idle();
    }

    static void broadcast(String action) {
        broadcast(new Intent(action));
    }

    /** The launcher opens the app as App.launch does; cleanup closes it. */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launched.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        App.idle();
        return launched.get(launched.size() - 1).get();
    }

    /** The last launched screen made again by the system, as after a rotation; returns the new activity. */
    static MainActivity recreate() {
        // The controller returns the new activity; the old one is destroyed.
        return launched.get(launched.size() - 1).recreate().get();
    }

    /** Stops the server and closes the screens, so no later test meets them. */
    static void cleanup() {
        // The server is stopped before the screens close.
        if (running()) broadcast("STOP_SERVER");
        // Pause, stop, destroy, in the order Android ends a screen.
        for (ActivityController<MainActivity> activity : launched) activity.pause().stop().destroy();
        launched.clear();
    }
}
