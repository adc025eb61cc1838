/*
 * Quick Settings tile that shows the server state and starts or stops the server when tapped. The
 * state comes either from the service's running flag when the tile starts listening, or from start
 * and stop events sent to `onStartCommand`. A tap in the active or inactive state sends the
 * opposite event through the application. Any other tile state opens the main activity instead,
 * and asks the user to unlock the device first if it is locked.
 */
package net.garnovan.android.ftpserver.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.tv.R;

@TargetApi(Build.VERSION_CODES.N)
public class QuickTileService extends TileService {

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null; START_NOT_STICKY means the system will not recreate the service
        // just to redeliver one.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only start and stop events change the tile; other extras are ignored.
                if (bundle.containsKey("Event.ServerStart")) {
                    updateTileState(getQsTile(), Tile.STATE_ACTIVE);

                } else if (bundle.containsKey("Event.ServerStop")) {
                    updateTileState(getQsTile(), Tile.STATE_INACTIVE);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Refreshes the tile each time it becomes visible, since it may have missed events.
        if (getApplication() instanceof MainApplication) {
            FtpService service = ((MainApplication) getApplication()).getFtpService();
            boolean isServerRunning = service != null && service.isRunning();
            int state = isServerRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
            updateTileState(getQsTile(), state);
        }
    }

    @Override
    public void onClick() {
        toggleServer();
    }

    private void updateTileState(Tile tile, int state) {
        if (tile != null) {
            // Kept for any state other than active or inactive, such as unavailable.
            String label = "No user enabled";
            switch (state) {
                case Tile.STATE_ACTIVE:
                    label = getString(R.string.active);
                    break;
                case Tile.STATE_INACTIVE:
                    label = getString(R.string.inactive);
                    break;
            }
            tile.setLabel(label);
            tile.setState(state);
            tile.updateTile();
        }
    }

    private void toggleServer() {
        final Tile tile = getQsTile();
        Intent intent = new Intent(getApplicationContext(), FtpService.class);
        intent.putExtra("Extra.UserAction", "");

        boolean shouldDispatch = getApplicationContext() instanceof MainApplication;
        boolean shouldLaunch = false;
        // The current tile state decides the action: active stops the server, inactive starts it.
        switch (tile.getState()) {
            case Tile.STATE_ACTIVE:
                intent.putExtra("Event.ServerStop", "");
                break;
            case Tile.STATE_INACTIVE:
                intent.putExtra("Event.ServerStart", "");
                break;
            default:
                // In any other state nothing is sent to the service; the app is opened instead.
                shouldDispatch = false;
                shouldLaunch = true;
                break;
        }

        if (shouldDispatch) {
            ((MainApplication) getApplicationContext()).dispatchServiceIntent(intent);

        } else if (shouldLaunch) {
            // When the device is locked, the activity starts only after the user unlocks it;
            // NEW_TASK is needed because it starts from a service context.
            if (isLocked()) {
                unlockAndRun(this::launchMainActivity);
            } else {
                // Opens the activity and collapses the Quick Settings panel.
                startActivityAndCollapse(new Intent(getApplicationContext(), MainActivity.class));
            }
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
