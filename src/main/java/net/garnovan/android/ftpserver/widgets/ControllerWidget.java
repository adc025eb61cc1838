/*
 * Home-screen widget showing whether the server is running, with an icon that toggles it. Each
 * update builds `RemoteViews` from the layout that `getLayoutId` returns, colours the icon and
 * background by the service's running flag, and, when `showAddresses` is true, lists the server's
 * addresses with a tap target that opens the main activity. Tapping the icon sends the toggle
 * broadcast to `CustomBroadcastReceiver`, which checks the service state again at that moment.
 * Subclasses change only the layout and whether addresses appear.
 */
package net.garnovan.android.ftpserver.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import app.ftp.model.FtpModeItem;
import app.ftp.model.NetworkAddress;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

import settings.NightModeSettings;

public class ControllerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Without `MainApplication` there is no service to ask, so the widgets are left as they
        // are.
        if (!(context.getApplicationContext() instanceof MainApplication)) {
            return;
        }
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    /**
     * Subclasses override this and `showAddresses` to choose a layout variant.
     */
    protected int getLayoutId() {
        return R.layout.layout_widget_server_controller;
    }

    protected boolean showAddresses() {
        return false;
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

        FtpService service = ((MainApplication) context.getApplicationContext()).getFtpService();
        boolean isServerRunning = service != null && service.isRunning();
        // The colour and background both follow the same running flag, so icon and badge always
        // agree.
        int colorId = isServerRunning ? R.color.widget_server_state_running : R.color.widget_server_state_stopped;
        views.setInt(R.id.widget_controller_icon, "setColorFilter", ContextCompat.getColor(context, colorId));
        views.setInt(R.id.widget_controller_state, "setBackgroundResource",
                isServerRunning ? R.drawable.bg_widget_server_state_running : R.drawable.bg_widget_server_state_stopped);

        if (showAddresses()) {
            String message = context.getString(R.string.service_not_running);
            if (isServerRunning) {
                StringBuilder addresses = new StringBuilder();
                // One line is added per unique address, plus a second one using the external host
                // when the passive port is open and that host is not empty.
                for (NetworkAddress entry : service.getUniqueNetworkAddresses()) {
                    int hostSchema = R.string.host_schema;
                    // The protocol is read for each entry; FTPS and FTPES get their own scheme
                    // string, and any other protocol uses the plain one.
                    FtpModeItem.FtpProtocol protocol = NightModeSettings.getProtocol(context);
                    if (protocol == FtpModeItem.FtpProtocol.FTPS) {
                        hostSchema = R.string.host_schema_ftps;
                    } else if (protocol == FtpModeItem.FtpProtocol.FTPES) {
                        hostSchema = R.string.host_schema_ftpes;
                    }

                    addresses
                            .append(context.getString(hostSchema, entry.host, entry.port))
                            .append("\r\n");

                    if (entry.passivePortOpened) {
                        if (!TextUtils.isEmpty(entry.externalHost)) {
                            addresses
                                    .append(context.getString(hostSchema, entry.externalHost, entry.port))
                                    .append("\r\n");
                        }
                    }
                }
                // Trimming drops the trailing CRLF; a running server with no addresses shows an
                // empty text.
                message = addresses.toString().trim();
            }
            views.setTextViewText(R.id.widget_controller_address, message);

            Intent actionIntent = new Intent(context, MainActivity.class);
            // From Android S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
            // there and no flags before it.
            PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, actionIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_controller_address, actionPendingIntent);
        }

        Intent intent = new Intent(context, CustomBroadcastReceiver.class);
        intent.putExtra("Extra.UserAction", "");
        intent.setAction("net.garnovan.android.ftpserver.TOGGLE_SERVER");
        // Every widget id gets the same request code and intent, so they share one toggle
        // PendingIntent.
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_controller_icon, onClickPendingIntent);

        // Each widget id is updated with its own fully built views.
        appWidgetManager.updateAppWidget(id, views);
    }
}
