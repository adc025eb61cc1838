/*
 * Turns incoming broadcasts into service commands or preference changes. Boot, start, stop and
 * toggle actions build an intent for `FtpService` carrying an event extra, and the application
 * dispatches it only when the application object is a `MainApplication`. Port actions only write a
 * preference, and Wi-Fi state changes go straight to the application.
 */
package net.garnovan.android.ftpserver.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import util.AccessPathPrefs;
import util.AndroidVersions;

import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;

public class CustomBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, FtpService.class);

        String action = intent.getAction();
        serviceIntent.setAction(action);
        // Only the presence of the user-action marker is carried over; its value becomes an empty
        // string.
        if (intent.hasExtra("Extra.UserAction")) {
            serviceIntent.putExtra("Extra.UserAction", "");
        }

        boolean shouldDispatch = false;
        // The locked-boot action exists only from Android N, so the version is checked before the
        // action is compared.
        boolean lockBootCompleted = AndroidVersions.isAtLeast(Build.VERSION_CODES.N) && Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || lockBootCompleted) {
            // At boot the server starts only if the start-on-boot preference is set; the extra is
            // still added when it is not.
            shouldDispatch = context.getApplicationContext() instanceof MainApplication &&
                    AccessPathPrefs.getBoolean(context, "garnovan.ftpserver.StartOnBoot");
            serviceIntent.putExtra("Event.ServiceStartOnBoot", true);

        } else if ("net.garnovan.android.ftpserver.START_SERVER".equals(action)) {
            shouldDispatch = context.getApplicationContext() instanceof MainApplication;
            serviceIntent.putExtra("Event.ServerStart", "");

        } else if ("net.garnovan.android.ftpserver.STOP_SERVER".equals(action)) {
            shouldDispatch = context.getApplicationContext() instanceof MainApplication;
            serviceIntent.putExtra("Event.ServerStop", "");

        } else if ("net.garnovan.android.ftpserver.TOGGLE_SERVER".equals(action)) {
            shouldDispatch = context.getApplicationContext() instanceof MainApplication;
            // Stop is chosen when a service exists and is running; with no service or a stopped
            // one, start is chosen.
            if (shouldDispatch) {
                FtpService service = ((MainApplication) context.getApplicationContext()).getFtpService();
                if (service != null && service.isRunning()) {
                    serviceIntent.putExtra("Event.ServerStop", "");
                } else {
                    serviceIntent.putExtra("Event.ServerStart", "");
                }
            }

        } else if ("net.garnovan.android.ftpserver.ENABLE_OPEN_PORT".equals(action)) {
            // These two actions dispatch nothing; `shouldDispatch` stays false.
            AccessPathPrefs.setBoolean(context, "garnovan.ftpserver.AutoOpenRouterPort", true);

        } else if ("net.garnovan.android.ftpserver.DISABLE_OPEN_PORT".equals(action)) {
            AccessPathPrefs.setBoolean(context, "garnovan.ftpserver.AutoOpenRouterPort", false);

        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            if (context.getApplicationContext() instanceof MainApplication) {
                ((MainApplication) context.getApplicationContext()).onWifiStateChanged(intent);
            }

        }

        // Reached for any action that enabled dispatch and for none of the others.
        if (shouldDispatch) {
            ((MainApplication) context.getApplicationContext()).dispatchServiceIntent(serviceIntent);
        }
    }
}
