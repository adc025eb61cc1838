package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import java.util.Map;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

/**
 * Explains how to keep the server running in the background and leads to the settings that
 * allow it: the app's info page and, where the device has them, its power-management pages.
 */
public class KeepRunningInfoDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be MainActivity, since both the positive button and the map lookup cast
        // activity to it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.keep_running_title)
                .setMessage(R.string.keep_running_message)
                .setPositiveButton(R.string.keep_running_app_info, (dialog, which) -> ((MainActivity) activity).openAppInfoSettings())
                .setNegativeButton(android.R.string.cancel, null);
        // The power-management button is offered only when such a settings page resolves here.
        Map<Intent, ResolveInfo> resolveInfoMap = ((MainActivity) activity).getResolveInfoMap();
        if (!resolveInfoMap.isEmpty()) {
            builder.setNeutralButton(R.string.keep_running_power_settings, (dialog, which) -> openPowerSettings(resolveInfoMap));
        }
        return builder.create();
    }

    /**
     * A single settings page is opened directly; several are offered in a picker, shown on the
     * activity's manager because this dialog closes.
     */
    private void openPowerSettings(Map<Intent, ResolveInfo> resolveInfoMap) {
        // The map is non-empty here, because the button is only added when it has entries.
        if (resolveInfoMap.size() == 1) {
            // With one entry, its intent key is started directly and its ResolveInfo goes unused.
            activity.startActivity(resolveInfoMap.keySet().iterator().next());
        } else {
            OpenIntentsDialog.newInstance(getString(R.string.keep_running_message), resolveInfoMap)
                    .show(activity.getSupportFragmentManager(), OpenIntentsDialog.class.getName());
        }
    }
}
