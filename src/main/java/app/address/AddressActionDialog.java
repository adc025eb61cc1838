/*
 * Dialog that acts on a server address passed in its arguments. It builds an ftp URL from the host
 * and port, choosing the URL form from the FTP protocol saved in settings, and uses that URL as
 * the dialog title. The list has three actions: copy the URL to the clipboard, share it as plain
 * text, or open it with another app. Both share and open go through a system chooser.
 */
package app.address;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.ftp.model.FtpModeItem.FtpProtocol;

import base.BaseDialogFragment;

import net.garnovan.android.ftpserver.tv.R;

import settings.NightModeSettings;

/**
 * Actions on a tapped server address (arguments "HOST" and "PORT"): copy its ftp URL, share it or
 * open it in another app. The URL scheme follows the saved FTP mode, as on the home screen.
 */
public class AddressActionDialog extends BaseDialogFragment {

    /**
     * These match the positions of the first two entries in the actions array below; any other
     * position means open.
     */
    private static final int ACTION_COPY = 0;
    private static final int ACTION_SHARE = 1;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String host = args.getString("HOST");
        // Bundle.getInt returns 0 when PORT is missing, and that 0 would go into the URL.
        int port = args.getInt("PORT");
        // context is the application context that BaseDialogFragment keeps in onAttach, so this
        // works once the dialog is attached.
        FtpProtocol protocol = NightModeSettings.getProtocol(context);
        // FTPS and FTPES each have their own URL format; any other protocol uses the plain format,
        // which is then filled with host and port.
        String url = getString(protocol == FtpProtocol.FTPS ? R.string.host_schema_ftps : protocol == FtpProtocol.FTPES ? R.string.host_schema_ftpes : R.string.host_schema, host, port);
        CharSequence[] actions = {
                getString(R.string.address_action_copy),
                getString(R.string.address_action_share),
                getString(R.string.address_action_open)
        };
        // The item callback gets the tapped position as which; the cancel button has no listener
        // and only closes the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(url)
                .setItems(actions, (dialog, which) -> onActionSelected(url, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onActionSelected(String url, int which) {
        if (which == ACTION_COPY) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The URL serves as both the clip label and the copied text.
            clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
            Toast.makeText(activity, R.string.address_action_copied, Toast.LENGTH_SHORT).show();
        } else if (which == ACTION_SHARE) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(intent, getString(R.string.address_action_share)));
        } else {
            // The URL is parsed into a URI for a VIEW intent, and the chooser lets the user pick
            // the app that opens it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(Intent.createChooser(intent, getString(R.string.address_action_open)));
        }
    }
}
