package router;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

import testing.App;

/** Home screen steps of the router and native port tests. */
final class Steps {
    private Steps() {}

    /** A user with a folder, a free port typed on the home screen, the power button tapped. */
    static int start(MainActivity activity) throws Exception {
        return start(activity, App.freePort());
    }

    static int start(MainActivity activity, int port) throws Exception {
        App.addUser("alice", "secret", App.folder("share"), true);
        ((EditText) activity.findViewById(R.id.edt_ftp_port)).setText(String.valueOf(port));
        activity.findViewById(R.id.btn_service_power).performClick();
        // The tap starts the service asynchronously.
        App.await(() -> App.service().isRunning());
        return port;
    }

    static void stop(MainActivity activity) {
        // The power button toggles, so tapping it while the server is stopped would start it
        // again.
        if (App.service().isRunning()) {
            activity.findViewById(R.id.btn_service_power).performClick();
            App.idle();
        }
    }

    /** The addresses the home screen lists, one a line. */
    static String addresses(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        ViewGroup list = activity.findViewById(R.id.tv_service_bind_addresses);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each host is followed by '\n', so ":21\n" matches port 21 but not a prefix such as
            // ":2121".
            text.append(((TextView) row.findViewById(R.id.item_address_host)).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Like App.await, for at most 30 s (UPnP discovery: the router answers a search within 3 s),
     * with the main looper's clock moving on, so the home screen's delayed refreshes run.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 600 tries × 50 ms gives 30 s. The sleep lets background threads run in real time, while
        // idleFor moves the looper clock so that delayed posts run.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more after the last try.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
