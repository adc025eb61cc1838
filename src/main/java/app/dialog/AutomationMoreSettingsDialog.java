/*
 * Builds the automation settings screen. Each setup method binds one group of switches, help icons
 * or the night-mode spinner to a stored preference through AccessPathPrefs: it reads the stored
 * value first, then attaches a listener that writes every change back. onCreateView sets host
 * before any setup step, because they all read it. It also registers the dialog as a state
 * listener on the FtpService, and onDestroyView removes it. Server state events reach
 * refreshPortSwitch, which locks the router-port switch while the server runs. Turning on the
 * Wi-Fi start switch may go through a location permission request, whose answer arrives in
 * onLocationPermissionResult.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import app.torrilix.WifiDetectionSetupDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import listeners.ServerAddressListener;

import app.ftp.model.NightModeOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.AccessPathPrefs;
import util.AndroidVersions;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

import ddns.DdnsHelpDialog;

import settings.NightModeSettings;
import settings.PrefKeys;

import adapter.NightModeAdapter;

import app.ftp.server.ActivityHost;

/**
 * A simple fullscreen {@link FullScreenDialog} subclass.
 *
 */
public class AutomationMoreSettingsDialog extends FullScreenDialog implements ServerAddressListener {

    /**
     * Set from getActivity() in onCreateView and read by nearly every method afterwards. Several
     * methods also cast it to MainActivity, so the dialog must be hosted by that activity.
     */
    ActivityHost host;
    /**
     * Kept as a field so setupNightModeSpinner can clear and refill it when the view is recreated.
     * The adapter wraps this same list, so its order defines the spinner positions.
     */
    private final List<NightModeOption> nightModeOptions = new ArrayList<>();
    /**
     * Kept so refreshPortSwitch can enable or disable it whenever the server state changes. It is
     * null until setupAutoOpenPortSwitch runs.
     */
    private SwitchMaterial autoOpenPortSwitch;
    /**
     * Last toast shown by showToastText. It is cancelled before the next one, so messages replace
     * each other instead of queueing.
     */
    private Toast toast;

    // launcher for the location permission request
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * A fragment recreated by the system comes through this no-argument constructor, and
     * onCreateView rebuilds all view state.
     */
    public AutomationMoreSettingsDialog() {
        // Required empty public constructor
    }

    private void onNavBackClicked(View v) {
        dismiss();

    }

    private void onAutoOpenPortChanged(CompoundButton buttonView, boolean isChecked) {
        AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.AutoOpenRouterPort", isChecked);
        // Re-applies the enabled state from the current server status after the choice is saved.
        refreshPortSwitch();
    }

    private void showAutoOpenPortHelp(View v) {
        // The child fragment manager ties the help dialog's lifetime to this dialog.
        new UpnpHelpDialog().show(getChildFragmentManager(), UpnpHelpDialog.class.getName());
    }

    private void onStartOnAppStartsChanged(CompoundButton buttonView, boolean isChecked) {
        AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.StartOnAppStarts", isChecked);
    }

    private void onStartOnBootChanged(CompoundButton buttonView, boolean isChecked) {
        AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.StartOnBoot", isChecked);
    }

    /**
     * Opens the system auto-start settings from the activity's intent map. Exactly one entry is
     * started directly, two or more go to an OpenIntentsDialog chooser, and an empty map does
     * nothing.
     */
    private void showBootAutoStartChoices(DialogInterface dialog, int which) {
        Map<Intent, ResolveInfo> resolveInfoMap = ((MainActivity)host).getResolveInfoMap();
        if (resolveInfoMap.size() == 1) {
            Intent intent = resolveInfoMap.keySet().iterator().next();
            startActivity(intent);
        } else if (resolveInfoMap.size() > 1) {
            // The boot setting's title string becomes the message line shown above the chooser
            // grid.
            OpenIntentsDialog.newInstance(getString(R.string.setting_automatically_start_on_boot), resolveInfoMap)
                    .show(getChildFragmentManager(), OpenIntentsDialog.class.getName());
        }
    }

    private void onBootIconClicked(View v) {
        // OK leads to showBootAutoStartChoices. Cancel has no listener, so it only closes the
        // alert.
        createAlertDialog(R.string.app_name, getString(R.string.msg_power_management_restrictions), android.R.string.ok, (dialog, which) -> { showBootAutoStartChoices(dialog, which); }, android.R.string.cancel, null);
    }

    private void onStartOnPowerConnectedChanged(CompoundButton buttonView, boolean isChecked) {
        AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.StartOnPowerConnected", isChecked);
    }

    private void onStopOnPowerDisconnectedChanged(CompoundButton buttonView, boolean isChecked) {
        AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.StartOnPowerDisconnected", isChecked);
    }

    private void openAppSettings(View v) {
        ((MainActivity)host).openAppInfoSettings();
    }

    private void openAppSettingsFromDialog(DialogInterface dialog, int which) {
        ((MainActivity)host).openAppInfoSettings();
    }

    // Enabling start on Wi-Fi needs a location permission from P on: fine location from Q, coarse location before.
    private void onLocationPermissionChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking always clears the preference. Checking sets it only once the needed
        // permission is confirmed, either directly or through the launcher.
        if (isChecked) {
            if (AndroidVersions.isAtLeast(Build.VERSION_CODES.P)) {
                // Q and later need fine location and P needs coarse location. Earlier versions
                // skip the check in the outer else branch.
                final String permission = AndroidVersions.isAtLeast(Build.VERSION_CODES.Q) ?
                        Manifest.permission.ACCESS_FINE_LOCATION :
                        Manifest.permission.ACCESS_COARSE_LOCATION;
                if (androidx.core.content.ContextCompat.checkSelfPermission(host, permission) == PackageManager.PERMISSION_GRANTED) {
                    AccessPathPrefs.setBoolean(getContext(), PrefKeys.WIFI_DETECTED_KEY, true);
                } else {
                    // In the rationale case the user is pointed to the app settings instead of
                    // being asked again.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        View v = getView();
                        // The snackbar needs the fragment view and is not used on television.
                        // Otherwise a message dialog is shown, and its OK opens the app info
                        // settings.
                        if (v != null && !host.isTelevision()) {
                            Snackbar snack = Snackbar.make(v, R.string.msg_never_ask_access_coarse_location_permission, Snackbar.LENGTH_LONG);
                            snack.setAction(R.string.msg_default_open_application_settings, (View vv) -> { openAppSettings(vv); });
                            snack.show();
                        } else {
                            createMessageDialog(R.string.app_name, R.string.msg_never_ask_access_coarse_location_permission, (dialog,which) -> { openAppSettingsFromDialog(dialog,which); });
                        }
                        // The listener is still attached, so this re-enters
                        // onLocationPermissionChanged with false, which writes false to
                        // WIFI_DETECTED_KEY.
                        buttonView.setChecked(false);
                    } else {
                        // trigger request for permission
                        permissionLauncher.launch(permission);
                    }
                }
            } else {
                AccessPathPrefs.setBoolean(getContext(), PrefKeys.WIFI_DETECTED_KEY, true);
            }
        } else {
            AccessPathPrefs.setBoolean(getContext(), PrefKeys.WIFI_DETECTED_KEY, false);
        }
    }

    // result for the above permission request
    private void onLocationPermissionResult(Boolean granted) {
        // Granted stores true. Denied unchecks the switch, which stores false through its
        // listener, then shows a toast.
        if (granted) {
            AccessPathPrefs.setBoolean(getContext(), PrefKeys.WIFI_DETECTED_KEY, true);
        } else {
            ((CompoundButton) requireView().findViewById(R.id.sw_auto_start_on_wifi_detected)).setChecked(false);
            showToastResource(R.string.msg_request_access_coarse_location_permission, Toast.LENGTH_LONG);
        }
    }

    private void showWifiHelp(View v) {
        // Exactly P gets its own help text and every later version gets the Q text. The icon is
        // hidden below P, so this only runs on P or later.
        createMessageDialog(R.string.app_name, AndroidVersions.isExactly(Build.VERSION_CODES.P) ? R.string.auto_start_on_wifi_help_p : R.string.auto_start_on_wifi_help_q, null);
    }

    private void showWifiDetectedHelp(View v) {
        new WifiDetectionSetupDialog().show(getChildFragmentManager(), WifiDetectionSetupDialog.class.getName());
    }

    // Request Android 12 battery optimization

    private void showBatteryOptimizationHelp(View v) {
        // Shown on the activity's fragment manager rather than the child one, so it outlives this
        // dialog, which is dismissed right after.
        new BatteryOptimizationDialog().show(host.getSupportFragmentManager(), BatteryOptimizationDialog.class.getName());
        dismiss();
    }

    private void showDdnsHelp(View v) {
        new DdnsHelpDialog().show(getChildFragmentManager(), DdnsHelpDialog.class.getName());
    }


    private void onDdnsChanged(CompoundButton buttonView, boolean isChecked) {
        AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.EnableDDNS", isChecked);
    }

    private void setupAutoOpenPortSwitch(View view) {
        // Throughout setup, each stored value is applied before the listener is attached. Filling
        // a switch therefore never writes back to the preferences or calls refreshPortSwitch.
        autoOpenPortSwitch = view.findViewById(R.id.sw_auto_open_port_on_router);
        autoOpenPortSwitch.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.AutoOpenRouterPort"));
        autoOpenPortSwitch.setOnCheckedChangeListener((buttonView, newValue) -> onAutoOpenPortChanged(buttonView, newValue));

        AppCompatImageButton imageButton = view.findViewById(R.id.iv_auto_open_port_on_router_help);
        imageButton.setOnClickListener((v) -> showAutoOpenPortHelp(v));
        // On television only the help icon is hidden; the switch itself stays.
        if (host.isTelevision()) {
            imageButton.setVisibility(View.GONE);
        }
    }

    private void setupAutoStartAppSwitch(View view) {
        SwitchMaterial swStartOnAppStarts = view.findViewById(R.id.sw_auto_start_on_app_start);
        swStartOnAppStarts.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.StartOnAppStarts"));
        swStartOnAppStarts.setOnCheckedChangeListener((b, v) -> onStartOnAppStartsChanged(b,v));
    }

    private void setupBootSwitches(View view) {
        AppCompatImageButton imageButton = view.findViewById(R.id.ib_auto_start_on_boot);
        imageButton.setOnClickListener((v) -> onBootIconClicked(v));
        // The boot help icon appears only when the activity found at least one auto-start settings
        // intent. This matches showBootAutoStartChoices doing nothing on an empty map.
        imageButton.setVisibility(((MainActivity)host).getResolveInfoMap().isEmpty() ? View.GONE : View.VISIBLE);

        SwitchMaterial swStartOnBoot = view.findViewById(R.id.sw_auto_start_on_boot);
        swStartOnBoot.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.StartOnBoot"));
        swStartOnBoot.setOnCheckedChangeListener((b, v) -> onStartOnBootChanged(b,v));

        SwitchMaterial swStartOnPowerConnected = view.findViewById(R.id.sw_auto_start_on_power_connected);
        swStartOnPowerConnected.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.StartOnPowerConnected"));
        swStartOnPowerConnected.setOnCheckedChangeListener((b, v) -> onStartOnPowerConnectedChanged(b,v));

        SwitchMaterial swStopOnPowerDisconnected = view.findViewById(R.id.sw_auto_stop_on_power_disconnected);
        swStopOnPowerDisconnected.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.StartOnPowerDisconnected"));
        swStopOnPowerDisconnected.setOnCheckedChangeListener((b, v) -> onStopOnPowerDisconnectedChanged(b,v));
    }

    private void setupWifiSwitch(View view) {
        View helpIcon = view.findViewById(R.id.iv_auto_start_on_wifi_help);
        helpIcon.setOnClickListener((v) -> showWifiHelp(v));
        // The Wi-Fi help text exists only for P and later, matching the permission branch in
        // onLocationPermissionChanged.
        if (!AndroidVersions.isAtLeast(Build.VERSION_CODES.P)) {
            helpIcon.setVisibility(View.GONE);
        }

        AppCompatImageButton imageButton = view.findViewById(R.id.ib_auto_start_on_wifi_detected);
        imageButton.setOnClickListener((v) -> showWifiDetectedHelp(v));

        SwitchMaterial swStartOnWifiDetected = view.findViewById(R.id.sw_auto_start_on_wifi_detected);
        // Because the listener comes after this call, opening the screen with the option on never
        // starts a permission request.
        swStartOnWifiDetected.setChecked(AccessPathPrefs.getBoolean(getContext(), PrefKeys.WIFI_DETECTED_KEY));
        swStartOnWifiDetected.setOnCheckedChangeListener((b, v) -> onLocationPermissionChanged(b,v));

        // This is the launcher used by onLocationPermissionChanged. Its Boolean result goes to
        // onLocationPermissionResult.
        permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), result -> onLocationPermissionResult(result));
    }

    private void setupBatteryOptimization(View view) {
        PowerManager pm = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
        // the row stays hidden when the version check applies or the app is already exempt from battery optimization
        boolean hideIcon = AndroidVersions.isAtMost(Build.VERSION_CODES.R) || pm.isIgnoringBatteryOptimizations("net.garnovan.android.ftpserver.tv");
        view.findViewById(R.id.ll_android_12_battery_optimization).setVisibility(hideIcon ? View.GONE : View.VISIBLE);
        // The click handler is bound even while the row is hidden, so it works as soon as the row
        // is made visible.
        view.findViewById(R.id.iv_android_12_battery_optimization).setOnClickListener((v) -> showBatteryOptimizationHelp(v));
    }

    private void setupDdnsSwitch(View view) {
        view.findViewById(R.id.ib_ddns).setOnClickListener((v) -> showDdnsHelp(v));
        SwitchMaterial swDdns = view.findViewById(R.id.sw_ddns);
        swDdns.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.EnableDDNS"));
        swDdns.setOnCheckedChangeListener((b, v) -> onDdnsChanged(b,v));
    }

    /**
     * Options are refilled into a field list, so a recreated view shows each entry once.
     */
    private void setupNightModeSpinner(View view) {
        nightModeOptions.clear();
        // List order fixes the spinner positions: 0 follow system, 1 auto battery, 2 not night, 3
        // night.
        nightModeOptions.add(new NightModeOption(getString(R.string.night_mode_follow_system), NightModeOption.Mode.FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        nightModeOptions.add(new NightModeOption(getString(R.string.night_mode_auto_battery), NightModeOption.Mode.AUTO_BATTERY, AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY));
        nightModeOptions.add(new NightModeOption(getString(R.string.night_mode_not_night), NightModeOption.Mode.NOT_NIGHT, AppCompatDelegate.MODE_NIGHT_NO));
        nightModeOptions.add(new NightModeOption(getString(R.string.night_mode_night), NightModeOption.Mode.NIGHT, AppCompatDelegate.MODE_NIGHT_YES));

        Spinner spinner = view.findViewById(R.id.spinner_night_mode);

        // Get a reference to the adapter so we can get the specific NightModeOption
        // from the adapter using getItem(position)
        NightModeAdapter adapter = new NightModeAdapter(host, nightModeOptions);

        // The listener is attached before setAdapter and the selection loop, so it also receives
        // the spinner's initial selection. That stores the same ordinal again and re-applies the
        // saved mode.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final NightModeOption nightMode = adapter.getItem(position);
                if (nightMode != null) {
                    // Stores the enum ordinal, so reordering the NightModeOption.Mode constants
                    // changes what existing saved values mean.
                    AccessPathPrefs.putInt(requireContext(), "Pref.NightMode", nightMode.mode.ordinal());
                    // Applies the mode to the whole app at once, and AppCompat may recreate
                    // running activities to show it.
                    AppCompatDelegate.setDefaultNightMode(nightMode.nightModeValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore
            }
        });
        spinner.setAdapter(adapter);

        // Select the currently saved Night Mode
        NightModeOption.Mode currentMode = NightModeSettings.getCurrentMode(getContext());
        // Linear search by mode. If nothing matches, no selection is set and the spinner keeps its
        // first entry.
        for (int i = 0; i < nightModeOptions.size(); i++) {
            if (nightModeOptions.get(i).mode == currentMode) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void refreshPortSwitch() {
        // A null service counts as not running. getActivity() must be non-null here.
        FtpService ftpService = ((MainApplication)getActivity().getApplication()).getFtpService();
        boolean isServerRunning = ((ftpService != null) && ftpService.isRunning());
        // The router-port option can therefore only be toggled while the server is stopped.
        autoOpenPortSwitch.setEnabled(!isServerRunning);
    }

    @Override
    public void onServerStateChanged(boolean running, String message) {
        // refreshPortSwitch dereferences getActivity() and autoOpenPortSwitch. Any exception, for
        // example from an event arriving after the fragment detached, is caught and the event is
        // dropped.
        try {
            refreshPortSwitch();
        } catch (Exception e) {
        }
    }

    // I don't do anything with this event
    @Override
    public void onConnectivityChanged(boolean connected) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_automation_more_settings, container, false);

        // Must be set before the setup calls below, because they all read host.
        host = (ActivityHost) getActivity();

        // setup toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setSubtitle(R.string.setting_automation_more_settings);
        // Only on television does the toolbar get a back arrow, and it dismisses the dialog.
        if (host.isTelevision()) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener((v) -> onNavBackClicked(v));
        }

        // bind to widgets
        setupAutoOpenPortSwitch(view);
        setupBatteryOptimization(view);
        setupWifiSwitch(view);
        setupAutoStartAppSwitch(view);
        setupBootSwitches(view);
        setupNightModeSpinner(view);
        setupDdnsSwitch(view);
        // Runs after setupAutoOpenPortSwitch has stored autoOpenPortSwitch, and gives the switch
        // its initial enabled state.
        refreshPortSwitch();

        FtpService svc = ((MainApplication)getActivity().getApplication()).getFtpService();
        // If no service exists yet, the dialog is not registered and this view gets no state
        // events.
        if (svc != null) {
            svc.addServiceStateListener(this); // remove on destroyView
        }

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception while unregistering, such as from a null activity during teardown, is
        // caught so destruction continues.
        try {
            FtpService svc = ((MainApplication)getActivity().getApplication()).getFtpService();
            if (svc != null) {
                svc.removeServiceStateListener(this);
            }
        } catch (Exception e) { }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // Opens the sheet fully expanded when the dialog is a bottom sheet; other dialog types are
        // left as they are.
        if (dialog instanceof BottomSheetDialog) {
            ((BottomSheetDialog)dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public AlertDialog createAlertDialog(int titleResId, String message, int okTextId, DialogInterface.OnClickListener okListener, int cancelTextId, DialogInterface.OnClickListener cancelListener) {
        // Built on the host activity and shown at once, so the returned dialog is already visible.
        return new AlertDialog.Builder(host)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(okTextId, okListener)
                .setNegativeButton(cancelTextId, cancelListener)
                .show();
    }


    @Override
    public AlertDialog createMessageDialog(int titleId, int messageId, DialogInterface.OnClickListener okListener) {
        // Resolves the message resource and delegates, so both message dialogs share one builder.
        return createMessageDialogText(titleId, getString(messageId), okListener);
    }

    @Override
    public AlertDialog createMessageDialogText(int titleId, String message, DialogInterface.OnClickListener okListener) {
        // Has a single OK button. A null okListener just closes the alert.
        return new AlertDialog.Builder(host)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    @Override
    protected void showToastResource(int stringResId, int duration) {
        // Resolved through host, so a toast can only be requested after onCreateView has set host.
        String message = host.getString(stringResId);
        showToastText(message, duration);
    }

    /**
     * Undo any previous toast and show a new message
     *
     * @param message  string text
     * @param duration {@link Toast#LENGTH_LONG Toast.LENGTH_LONG} or {@link Toast#LENGTH_SHORT Toast.LENGTH_SHORT}
     */
    @Override
    protected void showToastText(String message, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(host, message, duration);
        toast.show();
    }

}
