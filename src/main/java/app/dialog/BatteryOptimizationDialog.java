package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnovan.android.ftpserver.tv.R;

/**
 * Asks the user to exempt the app from battery optimization (Android 12 and later), so the server
 * is not stopped in the background.
 */
public class BatteryOptimizationDialog extends DialogFragment {

    public BatteryOptimizationDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.battery_optimization_title)
                .setMessage(R.string.battery_optimization_message)
                .setPositiveButton(R.string.battery_optimization_allow, (dialog, which) -> requestIgnoreBatteryOptimizations())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void requestIgnoreBatteryOptimizations() {
        // The package: URI names the app to exempt. It is written out literally here, so it has to
        // follow any change of application id.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:net.garnovan.android.ftpserver.tv"));
        // The platform requires the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission for this
        // action.
        startActivity(intent);
    }
}
