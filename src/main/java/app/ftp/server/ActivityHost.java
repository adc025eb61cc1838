package app.ftp.server;

import androidx.appcompat.app.AppCompatActivity;

import util.TvDeviceCheck;

/**
 * Activity that hosts the app's dialogs; they ask it whether they run on a TV.
 */
public abstract class ActivityHost extends AppCompatActivity {

    /**
     * Checked anew on every call; nothing is cached here.
     */
    public boolean isTelevision() {
        return TvDeviceCheck.isTvDevice(this);
    }
}
