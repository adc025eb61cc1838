package net.garnovan.android.ftpserver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.room.Room;

import app.entities.LogEntry;

import database.DatabaseAccess;

import ftp.store.UserDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.garnovan.android.ftpserver.db.AppDatabase;
import net.garnovan.android.ftpserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.ftpserver.service.FtpService;

import settings.NightModeSettings;
import settings.PrefKeys;

import util.AccessPathPrefs;
import util.AddressUtils;
import util.AndroidVersions;

/**
 * Opens the databases, applies the night mode, binds FtpService and starts or stops the server on
 * Wi-Fi and power events as the automation settings say.
 */
public class MainApplication extends Application {

    private FtpService ftpService;
    private final List<FtpService.ServiceBindingListener> bindingListeners = new ArrayList<>();
    private LogStore logStore;
    /**
     * The SSID of the Wi-Fi network last seen connected, so a disconnect can be matched against
     * the saved list.
     */
    private String connectedSsid;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the local binder class, so this works only for a service in
            // the same process.
            ftpService = ((FtpService.LocalBinder) binder).getService();
            notifyServiceBound(true, ftpService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies, not on unbind. With BIND_AUTO_CREATE,
            // onServiceConnected arrives again when the service comes back.
            ftpService = null;
            notifyServiceBound(false, null);
        }
    };

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, which with this filter is POWER_DISCONNECTED, counts as
            // disconnected.
            onPowerStateChanged(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        UserDatabase.init(this);

        AppDatabase appDatabase = Room.databaseBuilder(this, AppDatabase.class, "ftp_log.db").build();
        // Published through the holder, so code outside this class reaches the same database
        // instance.
        DatabaseAccess.Holder.set(appDatabase);
        logStore = new LogStore(appDatabase);

        // Applied at process start, so every activity opens in the saved mode.
        AppCompatDelegate.setDefaultNightMode(NightModeSettings.getCurrentMode(this).value);

        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound.
        // onServiceConnected comes later, on the main thread.
        bindService(new Intent(this, FtpService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Wi-Fi and power broadcasts no longer reach receivers declared in the manifest (API 26+),
        // so they are registered here for as long as the app runs.
        registerReceiver(new CustomBroadcastReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // One receiver handles both power actions and tells them apart by action.
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, powerFilter);
    }

    /**
     * The bound service, or null while it is not bound.
     */
    public FtpService getFtpService() {
        return ftpService;
    }

    public void dispatchServiceIntent(Intent intent) {
        if (AndroidVersions.isAtLeast(Build.VERSION_CODES.O)) {
            // From API 26 a background start has to use startForegroundService, and the service
            // must then call startForeground shortly after.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * A listener added while the service is bound is told at once.
     */
    public void addServiceBindingListener(FtpService.ServiceBindingListener listener) {
        bindingListeners.add(listener);
        if (ftpService != null) {
            // Called right away, so a listener added late still learns of the existing binding.
            // Without a binding it is told on connect.
            listener.onServiceBound(true, ftpService);
        }
    }

    public void removeServiceBindingListener(FtpService.ServiceBindingListener listener) {
        bindingListeners.remove(listener);
    }

    private void notifyServiceBound(boolean bound, FtpService service) {
        // The list is iterated directly, so a listener that adds or removes one from
        // onServiceBound makes this throw ConcurrentModificationException.
        for (FtpService.ServiceBindingListener listener : bindingListeners) {
            listener.onServiceBound(bound, service);
        }
    }

    public void onServiceDestroyed() {
        ftpService = null;
        notifyServiceBound(false, null);
    }

    /**
     * With start on Wi-Fi on: connecting to an SSID of the connected list starts the server, and
     * leaving an SSID of the disconnected list stops it.
     */
    public void onWifiStateChanged(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null || !AccessPathPrefs.getBoolean(this, PrefKeys.WIFI_DETECTED_KEY)) {
            return;
        }
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getSSID wraps a UTF-8 name in double quotes, so the SSID is normalized before any
            // lookup.
            connectedSsid = wifiInfo == null ? null : AddressUtils.normalizeSsid(wifiInfo.getSSID());
            if (connectedSsid != null && AccessPathPrefs.getStringSet(this, "garnovan.ftpserver.SaveWifiList").contains(connectedSsid)) {
                dispatchAutomationEvent("Event.ServiceStartOnWifiDetected", true);
            }
        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED && connectedSsid != null) {
            if (AccessPathPrefs.getStringSet(this, "garnovan.ftpserver.SaveWifiDisconnectedList").contains(connectedSsid)) {
                // Same event key as the start; false means stop.
                dispatchAutomationEvent("Event.ServiceStartOnWifiDetected", false);
            }
            // Cleared, so a second DISCONNECTED broadcast does not send the stop again.
            connectedSsid = null;
        }
    }

    private void onPowerStateChanged(boolean connected) {
        if (connected && AccessPathPrefs.getBoolean(this, "garnovan.ftpserver.StartOnPowerConnected")) {
            dispatchAutomationEvent("Event.ServiceStartOnPower", true);
        } else if (!connected && AccessPathPrefs.getBoolean(this, "garnovan.ftpserver.StartOnPowerDisconnected")) {
            dispatchAutomationEvent("Event.ServiceStartOnPower", false);
        }
    }

    /**
     * start true starts the server, false stops it.
     */
    private void dispatchAutomationEvent(String event, boolean start) {
        Intent intent = new Intent(this, FtpService.class);
        intent.putExtra(event, start);
        dispatchServiceIntent(intent);
    }

    public LogStore getLogStore() {
        return logStore;
    }

    /**
     * The FTP transfer log in AppDatabase. Writes run one after another off the calling thread.
     */
    public static class LogStore {
        /**
         * How many of the newest rows trimLogs keeps.
         */
        private static final int MAX_ROWS = 5000;

        private final AppDatabase database;
        /**
         * A single thread, so inserts and trims run in the order they were submitted and never
         * overlap.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        LogStore(AppDatabase database) {
            this.database = database;
        }

        public void add(LogEntry logEntry) {
            // Queued behind any pending trim, so an entry added after trimLogs is called survives
            // that trim.
            executor.execute(() -> database.getLogDao().insert(logEntry));
        }

        /**
         * Deletes all but the newest MAX_ROWS rows.
         */
        public void trimLogs() {
            // Newest means highest id. With ids 1 to 5200, this deletes ids 1 to 200 and keeps 201
            // to 5200.
            executor.execute(() -> database.getOpenHelper().getWritableDatabase().execSQL(
                    "DELETE FROM log WHERE id NOT IN (SELECT id FROM log ORDER BY id DESC LIMIT ?)",
                    new Object[] { MAX_ROWS }));
        }
    }
}
