/*
 * Robolectric tests that drive the home screen's automation settings dialog and the dialogs it
 * opens as a user would. Each step clicks a view and then idles the main looper so that posted
 * work runs. Auto supplies the launched activity, broadcasts and preference reads, and reset puts
 * back the process-wide night mode and default locale that some tests change. The tap helper ties
 * the steps together: it clicks, idles, then finds the opened dialog fragment by tag in a parent's
 * child fragment manager. Results are checked in saved preferences, permission requests, started
 * intents, the clipboard and dialog text.
 */
package auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageManager;
import android.net.wifi.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.*;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import adapters.GeneralPagerAdapter;
import app.address.AddressActionDialog;
import app.dialog.*;
import app.ftp.model.NightModeOption;
import app.torrilix.*;
import ddns.*;

import java.time.Duration;
import java.util.*;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import settings.*;
import testing.App;
import util.AccessPathPrefs;

/** Automation settings, Wi-Fi SSIDs, DDNS, and the help and info dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    /**
     * Fine location is the one permission the Wi-Fi auto-start switch requests; the first test
     * checks that the request carries exactly this entry.
     */
    static final String LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Set by automation() or a direct launch and replaced after Auto.recreate, so home() and the
     * later lookups use the current activity.
     */
    MainActivity activity;

    @After
    public void reset() {
        Auto.cleanup();
        // The default night mode is static in AppCompatDelegate, so the MODE_NIGHT_YES set by the
        // night spinner test would leak into later tests without this.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The router port test sets an Austrian German locale to reach the UPnP help fallback, and
        // later tests expect US formatting again.
        Locale.setDefault(Locale.US);
    }

    /** Home's "more settings" row, as a person taps it. */
    AutomationMoreSettingsDialog automation() {
        // Stores the launched activity so that home() and the checks after this call look at the
        // same MainActivity.
        activity = Auto.launch();
        return tap(home(), activity.findViewById(R.id.view_group_automation_more_settings), AutomationMoreSettingsDialog.class);
    }

    /**
     * Home is whatever fragment sits in the main container; its child manager holds the automation
     * dialog and the other home dialogs.
     */
    Fragment home() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps view, runs layout and posted work, and returns the dialog of that type the tap opened in parent. */
    static <T extends Fragment> T tap(Fragment parent, View view, Class<T> type) {
        view.performClick();
        // Half a second of idling lets delayed posts and fragment transactions started by the
        // click run before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Callers that only need the click and the idle pass a null parent; type is then never
        // touched, so it may be null too.
        if (parent == null) return null;
        // Dialogs are tagged by either the full or the simple class name, and the full name is
        // tried first. If neither tag is present, casting null gives null, which the Wi-Fi done
        // check relies on.
        Fragment dialog = parent.getChildFragmentManager().findFragmentByTag(type.getName());
        return type.cast(dialog != null ? dialog : parent.getChildFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /**
     * Reads the text of whichever dialog was shown last, so it must follow right after the tap
     * that opened an alert.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs a menu item's action directly, as if it were chosen from the toolbar; a later tap is
     * still needed to idle the looper.
     */
    static void menu(View toolbar, int item) {
        ((Toolbar) toolbar).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void switchesAreSavedWifiAsksForLocationNightModeApplies() {
        View view = automation().requireView();
        int[] ids = { R.id.sw_auto_open_port_on_router, R.id.sw_auto_start_on_app_start, R.id.sw_auto_start_on_boot,
                R.id.sw_auto_start_on_power_connected, R.id.sw_auto_stop_on_power_disconnected, R.id.sw_ddns };
        String[] keys = { "AutoOpenRouterPort", "StartOnAppStarts", "StartOnBoot", "StartOnPowerConnected",
                "StartOnPowerDisconnected", "EnableDDNS" };
        // Each switch is tapped twice, and its preference is read back after each tap, so both the
        // on write and the off write are checked.
        for (int i = 0; i < ids.length; i++) {
            tap(null, view.findViewById(ids[i]), null);
            assertTrue(keys[i], Auto.pref(keys[i]));
            tap(null, view.findViewById(ids[i]), null);
            assertFalse(keys[i], Auto.pref(keys[i]));
        }
        // The Wi-Fi switch differs from the others: without location permission it only requests
        // the permission and leaves WIFI_DETECTED_KEY false.
        tap(null, view.findViewById(R.id.sw_auto_start_on_wifi_detected), null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { LOCATION }, request.requestedPermissions);
        assertFalse(AccessPathPrefs.getBoolean(activity, PrefKeys.WIFI_DETECTED_KEY));
        // Denied: the switch goes back off; on the next opening it is turned on and granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        // Idling lets any work posted by the result handler finish before the switch state is
        // read.
        App.idle();
        assertFalse(((Checkable) view.findViewById(R.id.sw_auto_start_on_wifi_detected)).isChecked());
        // A fresh automation dialog is opened for the granted path, since the denial left the
        // switch off.
        view = automation().requireView();
        tap(null, view.findViewById(R.id.sw_auto_start_on_wifi_detected), null);
        request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted in the shadow before the result is delivered, so any
        // permission check made while handling the result also passes.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        App.idle();
        assertTrue(AccessPathPrefs.getBoolean(activity, PrefKeys.WIFI_DETECTED_KEY));

        ((Spinner) view.findViewById(R.id.spinner_night_mode)).setSelection(3);
        // Clicking the root view here serves only for tap's idle, which lets the spinner's
        // selection listener run. Position 3 is expected to map to both MODE_NIGHT_YES and the
        // NIGHT option.
        tap(null, view, null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(NightModeOption.Mode.NIGHT, NightModeSettings.getCurrentMode(activity));
    }

    @Test
    public void routerPortLockedWhileRunningAndTheHelpDdnsBootAndBatteryDialogs() throws Exception {
        // The server is started by broadcast so that the router port switch is seen disabled while
        // it runs and enabled again after STOP_SERVER.
        Auto.ready();
        Auto.broadcast("START_SERVER");
        // Two vendor auto-start screens on this device: the boot choice offers both.
        for (String app : new String[] { "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.asus.mobilemanager/.autostart.AutoStartActivity" }) {
            // Registering both activities lets the package manager resolve them, which is why the
            // choice sheet later lists two entries.
            shadowOf(Auto.app().getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(app));
        }
        // This locale has no help page of its own, so the loaded URL shows the English fallback.
        Locale.setDefault(new Locale("de", "AT"));
        AutomationMoreSettingsDialog dialog = automation();
        View view = dialog.requireView();
        assertFalse(view.findViewById(R.id.sw_auto_open_port_on_router).isEnabled());
        Auto.broadcast("STOP_SERVER");
        assertTrue(view.findViewById(R.id.sw_auto_open_port_on_router).isEnabled());

        // No German page: the UPnP help falls back to English.
        UpnpHelpDialog upnp = tap(dialog, view.findViewById(R.id.iv_auto_open_port_on_router_help), UpnpHelpDialog.class);
        WebView page = upnp.requireView().findViewById(R.id.webview);
        assertEquals("file:///android_asset/guide/lang_en/upnp.html", shadowOf(page).getLastLoadedUrl());
        // A web link on a device with no app to view it stays unopened.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/"));
        // Turned off again so that later taps which start activities are not affected.
        shadowOf(activity.getApplication()).checkActivities(false);

        DdnsHelpDialog ddns = tap(dialog, view.findViewById(R.id.ib_ddns), DdnsHelpDialog.class);
        // The add action is run from the DDNS help toolbar; the tap on the help view below only
        // idles, then finds the add dialog among its children.
        menu(ddns.requireView().findViewById(R.id.fragment_dialog_save_profile_toolbar), R.id.action_add);
        View add = tap(ddns, ddns.requireView(), DdnsAddDialog.class).requireView();
        Spinner providers = add.findViewById(R.id.spinner_ddns_provider);
        // Exactly one provider is offered, and it is the selected one.
        assertEquals(1, providers.getCount());
        assertEquals(activity.getString(R.string.ddns_provider_google_domains), ((TextView) providers.getSelectedView()).getText());
        TextView hostname = add.findViewById(R.id.edit_text_ddns_hostname);
        hostname.setText("ftp.example.org");
        tap(null, add.findViewById(R.id.button_reset), null);
        assertEquals("", hostname.getText().toString());
        ddns.dismiss();

        tap(null, view.findViewById(R.id.iv_auto_start_on_wifi_help), null);
        // Both help icons open plain alerts, and their message text is compared with string
        // resources.
        assertEquals(activity.getString(R.string.auto_start_on_wifi_help_q), message());
        tap(null, view.findViewById(R.id.ib_auto_start_on_boot), null);
        assertEquals(activity.getString(R.string.msg_power_management_restrictions), message());
        Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the power-management alert opens the choice of auto-start screens inside
        // the automation dialog.
        assertNotNull(tap(dialog, ok, OpenIntentsDialog.class));
        // Made again by the system while the choice shows: both screens are offered again.
        activity = Auto.recreate();
        dialog = (AutomationMoreSettingsDialog) home().getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName());
        View sheet = dialog.getChildFragmentManager().findFragmentByTag(OpenIntentsDialog.class.getName()).requireView();
        // The restored sheet still lists both registered screens, so the choices survive
        // recreation.
        assertEquals(2, ((GridView) sheet.findViewById(R.id.grid_view_open_intents)).getCount());
        view = dialog.requireView();
        tap(null, view.findViewById(R.id.iv_android_12_battery_optimization), null);
        // The battery optimization dialog opens at activity level, and the automation dialog is
        // removed, so isAdded turns false.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BatteryOptimizationDialog.class.getName()));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void wifiSetupListsBothTabsAddsAnSsidAndDoneSavesBoth() {
        // Home is saved as chosen beforehand, so it shows checked in the first tab even though no
        // network of that name is configured.
        AccessPathPrefs.putStringSet(Auto.app(), "garnovan.ftpserver.SaveWifiList", Collections.singleton("Home"), true);
        for (String saved : new String[] { "Office", "cafe" }) {
            WifiConfiguration network = new WifiConfiguration();
            // WifiConfiguration holds SSIDs wrapped in double quotes, and the rows show them
            // without the quotes.
            network.SSID = "\"" + saved + "\"";
            Auto.app().getSystemService(WifiManager.class).addNetwork(network);
        }
        AutomationMoreSettingsDialog automation = automation();
        WifiDetectionSetupDialog setup = tap(automation,
                automation.requireView().findViewById(R.id.ib_auto_start_on_wifi_detected), WifiDetectionSetupDialog.class);
        // The first tab merges the saved list with the configured networks, and the second lists
        // only the configured ones. Checked rows come first, and the unchecked cafe shows before
        // Office.
        assertEquals("[+Home, cafe, Office] [cafe, Office]", rows(setup));
        // Checking a network moves it up among the checked ones.
        tap(null, page(setup, 1).getChildAt(1).findViewById(R.id.cb_adapter_wifi_detected_ssid), null);
        assertEquals("[+Home, cafe, Office] [+Office, cafe]", rows(setup));

        View toolbar = setup.requireView().findViewById(R.id.fragment_dialog_wifi_detection_setup_toolbar);
        menu(toolbar, R.id.action_add_ssid);
        AddSsidDialog add = tap(setup, toolbar, AddSsidDialog.class);
        // Pressing OK with an empty field shows an error alert instead of adding an entry.
        tap(null, add.requireView().findViewById(R.id.button_ok), null);
        assertEquals(activity.getString(R.string.msg_error_ssid_empty), message());
        ((TextView) add.requireView().findViewById(R.id.edit_text_add_ssid)).setText("Lab");
        tap(null, add.requireView().findViewById(R.id.button_ok), null);
        // Lab is added to both tabs: checked in the first tab and unchecked in the second.
        assertEquals("[+Home, +Lab, cafe, Office] [+Office, cafe, Lab]", rows(setup));

        menu(toolbar, R.id.action_done);
        // Done closes the setup dialog, so the lookup by tag comes back null.
        assertNull(tap(automation, toolbar, WifiDetectionSetupDialog.class));
        // Each tab's checked rows are saved under their own key: the first tab's to SaveWifiList
        // and the second tab's to SaveWifiDisconnectedList.
        assertEquals(new HashSet<>(Arrays.asList("Home", "Lab")), AccessPathPrefs.getStringSet(activity, "garnovan.ftpserver.SaveWifiList"));
        assertEquals(Collections.singleton("Office"), AccessPathPrefs.getStringSet(activity, "garnovan.ftpserver.SaveWifiDisconnectedList"));
    }

    /**
     * Gets the tab's fragment from the pager adapter, then that fragment's recycler view; rows are
     * read from its laid-out children.
     */
    static RecyclerView page(WifiDetectionSetupDialog setup, int tab) {
        ViewPager pager = setup.requireView().findViewById(R.id.viewpager_wifi_detection);
        return ((GeneralPagerAdapter) pager.getAdapter()).getFragment(tab).requireView().findViewById(R.id.recycler_view_wifi_detection);
    }

    /** Both tabs' rows as shown, a checked one marked "+". */
    static String rows(WifiDetectionSetupDialog setup) {
        // List.toString gives the bracketed form, so two tabs read like [+Home, cafe] [cafe]; only
        // rows laid out as children are counted.
        List<String> tabs = new ArrayList<>();
        for (int tab = 0; tab < 2; tab++) {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < page(setup, tab).getChildCount(); i++) {
                View row = page(setup, tab).getChildAt(i);
                rows.add((((Checkable) row.findViewById(R.id.cb_adapter_wifi_detected_ssid)).isChecked() ? "+" : "")
                        + ((TextView) row.findViewById(R.id.tv_adapter_wifi_detected_ssid)).getText());
            }
            tabs.add(rows.toString());
        }
        return String.join(" ", tabs);
    }

    @Test
    public void versionHistoryKeepRunningAndAddressActions() throws Exception {
        // The server is started before launch, so home already shows bound addresses when the
        // address row is read.
        Auto.ready();
        Auto.broadcast("START_SERVER");
        activity = Auto.launch();
        // The menu action is run first; the toolbar tap that follows only idles, so the history
        // dialog is shown before the lookup.
        menu(activity.findViewById(R.id.toolbar_main), R.id.action_version_history);
        tap(null, activity.findViewById(R.id.toolbar_main), null);
        DialogFragment history = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(VersionHistoryDialog.class.getName());
        RecyclerView versions = history.requireView().findViewById(R.id.recycler_view_version_history);
        assertEquals("1.2.0", ((TextView) versions.getChildAt(0).findViewById(R.id.spinner_item_title)).getText());
        history.dismiss();

        View keepRunning = home().requireView().findViewById(R.id.image_button_keep_server_running);
        // The keep-running info is an alert whose positive button opens this app's details screen
        // in system settings.
        AlertDialog info = (AlertDialog) tap(home(), keepRunning, KeepRunningInfoDialog.class).requireDialog();
        tap(null, info.getButton(DialogInterface.BUTTON_POSITIVE), null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        ViewGroup addresses = home().requireView().findViewById(R.id.tv_service_bind_addresses);
        TextView address = addresses.getChildAt(0).findViewById(R.id.item_address_host);
        // Tapping an address opens a list of actions, and item 0 is expected to copy the shown
        // address to the clipboard.
        ListView actions = ((AlertDialog) tap(home(), address, AddressActionDialog.class).requireDialog()).getListView();
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        assertEquals(address.getText().toString(), activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The address shown ends with the running server's port.
        assertTrue(address.getText().toString().endsWith(":" + App.service().getPort()));
    }
}
