/*
 * Robolectric tests that drive the app the way the system and other apps do. Auto.broadcast sends
 * intents to the app's package, with a short action getting the app's prefix. Preferences are set
 * directly, and shadows fake Wi-Fi, connectivity, the tile and widgets. Each test then checks
 * Auto.running. Every test starts with Auto.ready for a user and a free port. The @After method
 * stops the server and destroys the launched activities, so no state reaches the next test.
 */
package auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.*;
import android.net.*;
import android.net.NetworkInfo.State;
import android.net.wifi.*;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.Fragment;

import java.util.*;

import listeners.ServerAddressListener;

import net.garnovan.android.ftpserver.MainActivity;

import net.garnovan.android.ftpserver.service.QuickTileService;
import net.garnovan.android.ftpserver.tv.R;
import net.garnovan.android.ftpserver.widgets.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import settings.PrefKeys;
import testing.App;
import util.AccessPathPrefs;

/** Automatic start and stop, broadcast actions, the tile, the widgets and network changes. */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

    /**
     * Runs after each test, also a failing one.
     */
    @After
    public void cleanup() {
        Auto.cleanup();
    }

    @Test
    public void powerWifiAndAppStartStartAndStopTheServer() throws Exception {
        Auto.ready();
        // With both flags on, plugging in starts the server and unplugging stops it.
        Auto.setPref("StartOnPowerConnected", true);
        Auto.setPref("StartOnPowerDisconnected", true);
        Auto.broadcast(Intent.ACTION_POWER_CONNECTED);
        assertTrue(Auto.running());
        Auto.broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(Auto.running());
        // Home is on both lists, so joining it starts the server and leaving it stops it.
        ssids(true, "Home", "Home");
        wifi("Home", State.CONNECTED);
        assertTrue(Auto.running());
        wifi("Home", State.DISCONNECTED);
        assertFalse(Auto.running());
        Auto.setPref("StartOnAppStarts", true);
        MainActivity activity = Auto.launch();
        assertTrue(Auto.running());
        // Stopped by the user, then the same home fragment makes its view again: no new start, no repeated modes.
        activity.findViewById(R.id.btn_service_power).performClick();
        App.await(() -> !Auto.running());
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        activity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        App.idle();
        assertFalse(Auto.running());
        // Three modes, so recreating the view did not append the modes a second time.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_ftp_mode)).getCount());
    }

    @Test
    public void onlyWhatThePreferencesAndSsidListsSay() throws Exception {
        Auto.ready();
        Auto.launch();
        // No start preference is set, so plugging in does nothing.
        Auto.broadcast(Intent.ACTION_POWER_CONNECTED);
        // With SSID detection off, Home being on the list has no effect.
        ssids(false, "Home", "Home");
        wifi("Home", State.CONNECTED);
        assertFalse(Auto.running());
        ssids(true, "Home", "Office");
        // Cafe is on neither list, so nothing starts.
        wifi("Cafe", State.CONNECTED);
        assertFalse(Auto.running());
        wifi("Home", State.CONNECTED);
        assertTrue(Auto.running());
        // Leaving Home does not stop the server, because only Office is on the disconnect list,
        // and unplugging does nothing without its flag.
        wifi("Home", State.DISCONNECTED);
        Auto.broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(Auto.running());
    }

    /**
     * Writes with commit true, so the receiver reads the new flag and single-entry lists at once.
     */
    private static void ssids(boolean on, String connected, String disconnected) {
        AccessPathPrefs.setBoolean(Auto.app(), PrefKeys.WIFI_DETECTED_KEY, on);
        AccessPathPrefs.putStringSet(Auto.app(), "garnovan.ftpserver.SaveWifiList", Collections.singleton(connected), true);
        AccessPathPrefs.putStringSet(Auto.app(), "garnovan.ftpserver.SaveWifiDisconnectedList", Collections.singleton(disconnected), true);
    }

    /** The device joins or leaves the Wi-Fi network ssid, and Android broadcasts the network state. */
    private static void wifi(String ssid, State state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(Auto.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        // DetailedState has CONNECTED and DISCONNECTED constants, so the State name converts
        // directly.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        Auto.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    @Test
    public void aNetworkChangeRefreshesTheRunningServer() throws Exception {
        Auto.ready();
        List<Boolean> told = new ArrayList<>();
        App.service().addServiceStateListener(new ServerAddressListener() {
            @Override public void onServerStateChanged(boolean running, String message) { }
            @Override public void onConnectivityChanged(boolean connected) { told.add(connected); }
        });
        // Round 0 runs with the server stopped, round 1 after START_SERVER. In each round, every
        // registered network callback is told the network was lost.
        for (int i = 0; i < 2; i++) {
            if (i == 1) Auto.broadcast("START_SERVER");
            ConnectivityManager cm = Auto.app().getSystemService(ConnectivityManager.class);
            // Callbacks are registered even while the server is stopped.
            assertFalse(shadowOf(cm).getNetworkCallbacks().isEmpty());
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(cm.getActiveNetwork());
            App.idle();
        }
        // Only one notification, with true, reached the listener across both rounds.
        assertEquals(Arrays.asList(true), told);
    }

    @Test
    public void receiverActions() throws Exception {
        Auto.ready();
        Auto.broadcast("START_SERVER");
        assertTrue(Auto.running());
        Auto.broadcast("STOP_SERVER");
        assertFalse(Auto.running());
        Auto.broadcast("TOGGLE_SERVER");
        assertTrue(Auto.running());
        Auto.broadcast("TOGGLE_SERVER");
        assertFalse(Auto.running());
        // These actions only switch the AutoOpenRouterPort preference on and off.
        Auto.broadcast("ENABLE_OPEN_PORT");
        assertTrue(Auto.pref("AutoOpenRouterPort"));
        Auto.broadcast("DISABLE_OPEN_PORT");
        assertFalse(Auto.pref("AutoOpenRouterPort"));
        // Boot starts the server only with start on boot set.
        Auto.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(Auto.running());
        Auto.setPref("StartOnBoot", true);
        Auto.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(Auto.running());
    }

    @Test
    public void tileShowsTheStateAndToggles() throws Exception {
        Auto.ready();
        ServiceController<QuickTileService> controller = Robolectric.buildService(QuickTileService.class).create();
        Tile tile = controller.get().getQsTile();
        controller.get().onStartListening();
        // The server is not running yet, so the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        // Click 1 starts the server, and click 2 stops it.
        for (int i = 1; i <= 2; i++) {
            controller.get().onClick();
            App.idle();
            assertEquals(i == 1, Auto.running());
            // FtpService tells the tile, as Android delivers a started-service intent.
            Intent told = null;
            // The loop keeps overwriting told, so the latest QuickTileService intent is delivered.
            for (Intent intent : shadowOf(Auto.app()).getAllStartedServices()) {
                if (intent.getComponent().getClassName().equals(QuickTileService.class.getName())) told = intent;
            }
            // The loop counter i serves as the start id.
            controller.withIntent(told).startCommand(0, i);
            assertEquals(i == 1 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE, tile.getState());
            assertEquals(Auto.app().getString(i == 1 ? R.string.active : R.string.inactive), tile.getLabel());
        }
        // Unavailable on a locked device: the tap opens the app once the user unlocks.
        tile.setState(Tile.STATE_UNAVAILABLE);
        shadowOf(controller.get()).setLocked(true);
        controller.get().onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(Auto.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetsShowStateAndAddressesAndATapToggles() throws Exception {
        Auto.ready();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Auto.app()));
        // Layouts and provider classes are parallel arrays, so index i pairs a provider with its
        // expected layout.
        int[] layouts = { R.layout.layout_widget_server_controller, R.layout.layout_widget_server_controller_3_x_1,
                R.layout.layout_widget_server_controller_3_x_1_dark };
        Class<?>[] classes = { ControllerWidget.class, ControllerWidget3x1.class, ControllerWidget3x1Dark.class };
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            // The manifest names each provider info; its initial layout is the widget's.
            PackageManager pm = Auto.app().getPackageManager();
            XmlResourceParser xml = pm.getReceiverInfo(new ComponentName(Auto.app(), classes[i]), PackageManager.GET_META_DATA)
                    .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            // Skips to the first start tag, the provider element that holds initialLayout.
            while (xml.next() != XmlResourceParser.START_TAG) { }
            // The default 0 is returned when the attribute is missing, so a missing layout fails
            // the assertion.
            assertEquals(layouts[i], xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
            ids[i] = widgets.createWidget(classes[i].asSubclass(ControllerWidget.class), layouts[i]);
        }
        for (int tap = 0; tap < 3; tap++) {
            // Tap 0 only checks the stopped state. Tap 1 clicks widget ids[0] to start the server,
            // and tap 2 clicks ids[2] to stop it, since tap * 2 - 2 gives 0, then 2.
            if (tap > 0) widgets.getViewFor(ids[tap * 2 - 2]).findViewById(R.id.widget_controller_icon).performClick();
            App.idle();
            boolean running = tap == 1;
            assertEquals(running, Auto.running());
            int color = Auto.app().getColor(running ? R.color.widget_server_state_running : R.color.widget_server_state_stopped);
            for (int id : ids) {
                View view = widgets.getViewFor(id);
                // Every widget's icon carries the state colour as an SRC_ATOP filter.
                assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP),
                        ((ImageView) view.findViewById(R.id.widget_controller_icon)).getColorFilter());
                assertEquals(running ? R.drawable.bg_widget_server_state_running : R.drawable.bg_widget_server_state_stopped,
                        shadowOf(view.findViewById(R.id.widget_controller_state).getBackground()).getCreatedFromResId());
                // The address text is checked only on the two 3x1 widgets.
                if (id == ids[0]) continue;
                String text = ((TextView) view.findViewById(R.id.widget_controller_address)).getText().toString();
                if (running) assertTrue(text, text.matches("(?s)ftp://.+:" + App.service().getPort() + ".*"));
                else assertEquals(Auto.app().getString(R.string.service_not_running), text);
            }
        }
    }
}
