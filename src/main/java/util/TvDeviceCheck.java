package util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Device checks and media store updates for files the server touched.
 */
public class TvDeviceCheck {

    public static boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either the TV UI mode or the leanback feature is enough. A missing UiModeManager falls
        // back to the feature check alone.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Called after each file command. It asks the media store to scan the path, so an uploaded,
     * renamed or deleted file shows up (or disappears) in other apps.
     */
    public static void scanFile(Context context, File file) {
        // Null MIME types let the scanner go by the file's extension. With a null callback, the
        // result of the asynchronous scan is not reported.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
    }
}
