package net.garnovan.android.ftpserver;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.VersionHistoryDialog;
import app.ftp.server.ActivityHost;
import app.ui.HomeFragment;
import app.ui.UserManagementFragment;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.LinkedHashMap;
import java.util.Map;

import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import util.AndroidVersions;

/**
 * Launcher activity: shows the home screen, the user screen from the toolbar menu (back returns
 * home) and the version history, and sends the user's start and stop requests to FtpService.
 */
public class MainActivity extends ActivityHost {

    /**
     * Vendor screens where the user allows an app to start on boot or to run in the background.
     */
    private static final String[][] AUTO_START_ACTIVITIES = {
            { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
            { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
            { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
            { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
            { "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity" },
            { "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity" }
    };

    private static final int REQUEST_POST_NOTIFICATIONS = 1;

    private final Logger logger = LogManager.getLogger(MainActivity.class.getSimpleName());

    /**
     * Enabled while the user screen is shown, so back returns to the home screen.
     */
    private final OnBackPressedCallback backToHome = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // The home screen is made with false, so going back does not start the server again.
            showFragment(HomeFragment.newInstance(false));
            // Disabled again, so the next back press on the home screen gets the default handling
            // and closes the activity.
            setEnabled(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_main);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, backToHome);

        if (savedInstanceState == null) {
            // Only a fresh launch lets the home screen start the server on app start.
            showFragment(HomeFragment.newInstance(true));
        } else {
            // After recreation the fragment manager restores the shown fragment by itself. The
            // callback starts disabled, so it is turned on here only if the restored fragment is
            // the user screen.
            backToHome.setEnabled(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserManagementFragment);
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_user_management) {
            navigateTo(R.id.action_user_management);
            return true;
        } else if (item.getItemId() == R.id.action_version_history) {
            new VersionHistoryDialog().show(getSupportFragmentManager(), VersionHistoryDialog.class.getName());
            return true;
        }
        return false;
    }

    private void showFragment(Fragment fragment) {
        // replace adds no back stack entry, so back from the user screen relies on backToHome.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    public void navigateTo(int destinationId) {
        if (destinationId == R.id.action_user_management) {
            showFragment(UserManagementFragment.newInstance());
            backToHome.setEnabled(true);
        }
    }

    /**
     * Safe to call from a worker thread: it only sends an intent.
     */
    public void startServer() {
        dispatchServerEvent("Event.ServerStart");
    }

    public void stopServer() {
        dispatchServerEvent("Event.ServerStop");
    }

    private void dispatchServerEvent(String event) {
        Intent intent = new Intent(getApplicationContext(), FtpService.class);
        // The UserAction extra marks the intent as sent by the user. The automation intents in
        // MainApplication do not carry it.
        intent.putExtra("Extra.UserAction", "");
        // The event is named by the extra key, and the empty value carries nothing.
        intent.putExtra(event, "");
        ((MainApplication) getApplication()).dispatchServiceIntent(intent);
    }

    /**
     * From Android 13 the running-server notification needs a permission, asked once the user
     * starts the server.
     */
    public void onServerStarted() {
        // The permission is asked on every start for as long as it is not granted.
        if (AndroidVersions.isAtLeast(Build.VERSION_CODES.TIRAMISU)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_POST_NOTIFICATIONS);
        }
    }

    public void onServerStopped() {
        logger.debug("Server stopped by the user");
    }

    /**
     * The vendor auto-start screens that exist on this device, in list order; empty elsewhere.
     */
    public Map<Intent, ResolveInfo> getResolveInfoMap() {
        // LinkedHashMap keeps the order of AUTO_START_ACTIVITIES.
        Map<Intent, ResolveInfo> resolveInfoMap = new LinkedHashMap<>();
        for (String[] activity : AUTO_START_ACTIVITIES) {
            Intent intent = new Intent().setComponent(new ComponentName(activity[0], activity[1]));
            // A null result means this vendor screen does not exist on the device, so the entry is
            // left out.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                resolveInfoMap.put(intent, resolveInfo);
            }
        }
        return resolveInfoMap;
    }

    public void openAppInfoSettings() {
        // Opens the system App info page for this package.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * The wifi setup's left and right tab items are for D-pad navigation on a TV.
     */
    public boolean shouldShowTabNavigation() {
        return isTelevision();
    }
}
