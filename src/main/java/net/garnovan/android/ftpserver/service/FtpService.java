/*
 * Runs an Apache FtpServer inside an Android foreground service and keeps it in step with the
 * device. Extras on intents delivered to onStartCommand start or stop the server, or edit its
 * users. Each start builds or rebuilds the server, picks passive ports and posts an ongoing
 * notification through a main-looper handler. After a start, onServerStarted rebuilds the address
 * list, starts a UPnP service whose timer-driven PortMapper asks the router to forward the control
 * and passive ports, and starts a thread that polls for the public IP for the passive listener.
 * Network changes and the session callbacks this service receives as the FtpCommandDispatcher
 * ftplet's listener feed the address list, session monitor, notification and log store. Bound
 * clients use LocalBinder and two listener kinds.
 */
package net.garnovan.android.ftpserver.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.UserManager;

import app.ftp.model.UserAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import monitor.NetworkMonitor;

import app.ftpproxy.FtpCommandDispatcher;
import app.ftpproxy.FtpCommandListener;
import app.ftpproxy.IptablesRedirector;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.db.AppDatabase;
import net.garnovan.android.ftpserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.ftpserver.tv.R;
import net.garnovan.android.ftpserver.widgets.ControllerWidget;
import net.garnovan.android.ftpserver.widgets.ControllerWidget3x1;
import net.garnovan.android.ftpserver.widgets.ControllerWidget3x1Dark;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import org.jupnp.model.message.UpnpResponse;

import ftp.store.SessionMonitor;
import ftp.store.UserDatabase;

import listeners.ServerAddressListener;
import app.ftp.model.FtpModeItem;
import app.entities.LogEntry;
import app.ftp.model.LocalAddress;
import app.ftp.model.NetworkAddress;
import app.ftp.model.SessionEvent;

import database.DatabaseAccess;
import org.jupnp.model.meta.RemoteService;
import org.apache.log4j.LogManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import ftpimpl.PassiveListenerImpl;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.listener.Listener;
import util.AccessPathPrefs;
import util.AddressUtils;
import util.AndroidVersions;
import util.TvDeviceCheck;
import org.jupnp.support.igd.callback.GetExternalIP;
import org.jupnp.support.igd.callback.PortMappingAdd;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.jupnp.support.model.PortMapping;
import connection.ConnectionLimiter;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.UpnpService;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jupnp.model.action.ActionInvocation;
import portmap.PortMappingRequest;
import settings.NightModeSettings;
import settings.PrefKeys;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.FtpServerConfigurationException;

/**
 * Implements FtpCommandListener so the registered FtpCommandDispatcher can hand it session events,
 * and NetworkMonitor.NetworkListener so connectivity changes reach onNetworkChanged; both kinds of
 * callback can arrive on threads other than the main thread.
 */
public class FtpService extends Service implements FtpCommandListener, NetworkMonitor.NetworkListener {
    /**
     * Application context assigned in onCreate; it is null before that, so every method that reads
     * resources, preferences or system services through it must run after onCreate.
     */
    private Context context;
    /**
     * Created in onCreate with its level set to ERROR, so the many debug calls in this class are
     * filtered out unless that level is changed.
     */
    private Logger logger;
    /**
     * Used only by getTimestamp for log entries; Locale.US keeps the digits and separators the
     * same whatever the device language is.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    private final LocalBinder binder = new LocalBinder();
    /**
     * Null while no server has been built or after shutdownServer; startServer builds a new one
     * when this is null and recreates it from serverFactory when it is non-null but stopped.
     */
    private FtpServer server;
    /**
     * Set by launchServer only after server.start succeeds and reset to -1 in shutdownServer;
     * getPort reads it unless the native port redirect is active.
     */
    private int port = -1;
    /**
     * When true, clients reach the server through port 21 forwarded by IptablesRedirector, so
     * getPort() reports 21 instead of the configured port.
     */
    private boolean nativePortOpened = false;
    /**
     * Ftplets owned by this service, keyed by the name under which they are copied into the
     * factory's ftplet map; removeFtplets matches entries there by these values.
     */
    private final Map<String, Ftplet> ftplets = new HashMap<>();
    /**
     * Holds the listener, user manager and connection settings between calls; shutdownServer sets
     * it to null, so the user-editing methods check it before use and do nothing while the server
     * is down.
     */
    private FtpServerFactory serverFactory;
    private UserDatabase userDatabase;
    private NetworkMonitor networkMonitor;
    /**
     * Receives onServerStateChanged and onConnectivityChanged; filled through
     * addServiceStateListener and emptied in onDestroy before the final shutdown.
     */
    private final List<ServerAddressListener> addressListeners = new ArrayList<>();
    /**
     * Receives the address and mapping callbacks; filled through addAddressListener. The same list
     * object is handed to PortMapper and IpLookupThread, so later additions or removals are
     * visible to them.
     */
    private final List<ServiceListener> serviceListeners = new ArrayList<>();
    /**
     * Used as a set of chosen passive ports: every entry has key equal to value, so a port
     * returned twice by findFreePort is stored once and the size can be below the requested count.
     * SparseIntArray keeps keys in ascending order, which is the order later used to build the
     * port string.
     */
    private final SparseIntArray passivePorts = new SparseIntArray();
    /**
     * Replaced on every start by onServerStarted and shut down on a background thread in
     * shutdownServer.
     */
    private UpnpService upnpService;
    /**
     * Created lazily on the first timer run of schedulePortMapping and dropped in shutdownServer,
     * so each server run begins with a fresh router search.
     */
    private PortMapper portMapper;
    /**
     * Polls public IP services while the server runs; interrupted by launchServer before a new
     * start and by onDestroy.
     */
    private ExternalIpThread externalIpThread;
    /**
     * Timer and task that repeat the router mapping; schedulePortMapping cancels and replaces
     * both, so at most one periodic task exists.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Rebuilt by updateNetworkAddresses with one entry per pair of local address and passive port,
     * and guarded by its own monitor. PortMapper and IpLookupThread write flags and the external
     * host straight into these entries.
     */
    private final List<NetworkAddress> networkAddresses = new ArrayList<>();
    private NotificationHandler notificationHandler; // Notification Handler
    /**
     * Shared registry of logged-in sessions; onLogin adds to it, onDisconnect removes from it, and
     * updateNotification reads its size.
     */
    private SessionMonitor sessionMonitor;
    /**
     * Partial wake lock created in onCreate; it is acquired in onServerStarted when
     * wakeLockEnabled is set and released in shutdownServer or when the setting is switched off.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean wakeLockEnabled;
    /**
     * Created in launchServer when the native port preference is on; its result callback, not
     * launchServer, then calls onServerStarted. shutdownServer removes its rules.
     */
    private IptablesRedirector nativePortForwarder;

    /**
     * Gates every LogEntry written by the session callbacks; read from preferences in onCreate and
     * changeable at runtime through setLogEnabled.
     */
    private boolean logEnabled = false;

    /**
     * Each provider class listed here gets an update broadcast from updateWidgets whenever the
     * server state or a mapping changes.
     */
    public static final Class[] WIDGET_CLASSES =
            new Class[] { ControllerWidget.class, ControllerWidget3x1.class, ControllerWidget3x1Dark.class };

    /**
     * Serialises onConnectivityChanged, so two network events arriving on different threads do not
     * rebuild the addresses and reschedule the mapping at the same time.
     */
    private static final Object LOCK = new Object();

    /**
     * Builds the ongoing notification on the main looper. A message whose obj is null calls
     * startForeground with id 1, and a message carrying client-count text re-posts id 1 with that
     * text as sub-text. updateNotification clears pending messages before each send, so a burst of
     * calls within 300 ms produces one notification.
     */
    @SuppressLint("HandlerLeak")
    private class NotificationHandler extends Handler {

        private final Context context;

        NotificationHandler(final Context context) {
            super(Looper.getMainLooper());
            this.context = context;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            try {
                // Null means no client is logged in, which also chooses the startForeground branch
                // below.
                String msg = (String) inputMessage.obj;

                // Uses getPort, so the title shows 21 once the native redirect has succeeded and
                // the configured port otherwise.
                String title = context.getString(R.string.service_running_on_port, getPort());
                String text = "";
                // Build addresses
                List<NetworkAddress> addresses = getUniqueNetworkAddresses();
                StringBuilder builder = new StringBuilder();
                int resId;
                FtpModeItem.FtpProtocol protocol = NightModeSettings.getProtocol(context);
                // Picks the address scheme resource from the protocol setting, so the links shown
                // match the SSL mode the listener was built with.
                if (protocol == FtpModeItem.FtpProtocol.FTPS) {
                    resId = R.string.host_schema_ftps;
                } else if (protocol == FtpModeItem.FtpProtocol.FTPES) {
                    resId = R.string.host_schema_ftpes;
                } else {
                    resId = R.string.host_schema;
                }
                // Each host gives one formatted entry, plus a second one for its external host
                // once a passive port is forwarded and the router has reported a usable address.
                // For example, two hosts where one has an external address give three entries
                // joined by ", ".
                for (NetworkAddress address: addresses) {
                    builder.append(getString(resId, address.host, address.port));
                    builder.append(", ");

                    if (address.passivePortOpened && !TextUtils.isEmpty(address.externalHost)) {
                        builder.append(getString(resId, address.externalHost, address.port));
                        builder.append(", ");
                    }
                }
                // Cuts the trailing ", " (two characters) left by the loop; with no addresses the
                // text stays empty.
                if (builder.length() > 0) {
                    text = builder.substring(0, builder.length() - 2);
                }

                // From Android 12 on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE
                // is passed there and no flag on older versions.
                int flag = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    flag = PendingIntent.FLAG_IMMUTABLE;

                // Create an Intent for broadcasting
                // This is used to stop the server
                Intent stopIntent = new Intent(context, CustomBroadcastReceiver.class);
                // The stop button sends this broadcast to CustomBroadcastReceiver rather than
                // calling the service directly.
                stopIntent.setAction("net.garnovan.android.ftpserver.STOP_SERVER");
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0,
                        stopIntent, flag);

                NotificationCompat.Builder notificationBuilder;

                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                mainActivityIntent.setAction(Intent.ACTION_VIEW);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, flag);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist from Android 8 on; the channel is created on every
                // update with low importance and no lights, vibration or sound, and its
                // description carries the current address text.
                if (AndroidVersions.isAtLeast(Build.VERSION_CODES.O)) {
                    String channelId = "net.garnovan.android.ftpserver.tv-1";
                    NotificationChannel chan = new NotificationChannel(channelId,
                            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    chan.setDescription(text);
                    chan.enableLights(false);
                    chan.enableVibration(false);
                    chan.setSound(null, null);

                    if (manager != null)
                        manager.createNotificationChannel(chan);

                    notificationBuilder = new NotificationCompat.Builder(context, channelId);

                    // On Android 12 and later, this asks the system to show the foreground
                    // notification at once instead of delaying it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                    }
                } else {
                    notificationBuilder = new NotificationCompat.Builder(context);
                }

                notificationBuilder.setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setColor(ContextCompat.getColor(context, R.color.color_primary))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(mainPendingIntent)
                        .addAction(R.drawable.ic_stop_black_24dp,
                                getString(R.string.stop_server), stopPendingIntent)
                        .setDefaults(0)
                        .setOngoing(true);
                // Both branches use id 1, so updates replace the foreground notification instead
                // of adding a second one; sub-text is used from Android 7 on and content info
                // before it.
                if (msg == null) {
                    startForeground(1, notificationBuilder.build());
                } else {
                    if (AndroidVersions.isAtLeast(Build.VERSION_CODES.N)) {
                        notificationBuilder.setSubText(msg);
                    } else {
                        notificationBuilder.setContentInfo(msg);
                    }
                    if (manager != null)
                        manager.notify(1, notificationBuilder.build());
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Reports the port clients should dial: 21 when the native redirect succeeded, otherwise the
     * value stored by launchServer. For example, a configured port of 2121 with a successful
     * redirect reports 21.
     */
    public int getPort() {
        return nativePortOpened? 21 : port;
    }

    // Periodically resolves the public IP address and hands it to the passive data connection
    private class ExternalIpThread extends Thread {
        /**
         * Volatile so that setting it to false from the thread calling interrupt is seen by the
         * loop; interrupt also wakes the sleep, so the thread exits without waiting out the pause.
         */
        private volatile boolean running = true;

        @Override
        public void interrupt() {
            running = false;

            super.interrupt();
        }

        @Override
        public void run() {
            while (running) {
                // Tries each URL in order and stops at the first that returns a valid address; a
                // URL that fails or returns something else is skipped without logging.
                for (String url: PrefKeys.IP_CHECK_URLS) {
                    try (BufferedReader in = new BufferedReader(
                                new InputStreamReader(new URL(url).openStream()))) {
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        String ip = sb.toString().trim();
                        // One response form wraps the address in a label, which is stripped before
                        // the address is validated.
                        if (ip.contains("Current IP Address: ")) {
                            ip = ip.replace("Current IP Address: ", "").trim();
                        }
                        // Only DefaultFtpServer exposes its listeners; "default" is the name
                        // startServer registers the listener under.
                        if (AddressUtils.isValidAddress(ip) && server != null &&
                                server instanceof DefaultFtpServer) {
                            DataConnectionConfiguration dataConnection = ((DefaultFtpServer) server).getListener("default").getDataConnectionConfiguration();
                            // Only the PassiveListenerImpl wrapper installed by startServer
                            // accepts an external address; any other data connection configuration
                            // is left unchanged.
                            if (dataConnection instanceof PassiveListenerImpl) {
                                ((PassiveListenerImpl) dataConnection).setExternalAddress(ip);
                            }
                            break;
                        }
                    } catch (Exception ignored) {}
                }
                try {
                    // Waits ten minutes (600000 ms) between rounds. An interrupt makes sleep
                    // throw, the exception is ignored, and the loop then sees running as false and
                    // ends.
                    Thread.sleep(600000L);
                } catch (Exception ignored) {}
            }
        }
    }

    // Opens router port mappings for the local addresses and reports the results
    private class PortMapper {
        /**
         * The UPnP service current when the PortMapper was built; a later start creates a new
         * PortMapper, because shutdownServer clears the field.
         */
        private final UpnpService upnpControl;
        /**
         * The live networkAddresses list, used only for the emptiness check in refresh; the loops
         * work on snapshots from getNetworkAddresses.
         */
        private final List<NetworkAddress> addresses;
        private final List<ServiceListener> listeners;
        /**
         * Built on the first refresh and kept, so later refreshes skip the device search and, once
         * a router is known, send mappings to it directly.
         */
        private PortMappingRequest mappingRequest;
        /**
         * Lookup threads started by this mapper, at most one per host; stopLookups interrupts and
         * forgets them before each timer refresh.
         */
        private final List<IpLookupThread> ipThreads = new ArrayList<>();

        /**
         * Recorded from the first mapping result; while it is null, later refresh calls send
         * nothing and rely on the registered request.
         */
        private RemoteService router;

        PortMapper(UpnpService upnpControl,
                   List<NetworkAddress> addresses,
                   List<ServiceListener> listeners) {
            this.upnpControl = upnpControl;
            this.addresses = addresses;
            this.listeners = listeners;
        }

        /**
         * Synchronized because results can arrive from several UPnP callback threads. The loop
         * works on a snapshot, but its entries are the shared NetworkAddress objects, so flag
         * changes show in the live list. Only the first entry whose host and protocol match is
         * examined: an external port equal to its control port sets portOpened, one equal to its
         * passive port sets passivePortOpened. A failed result changes no flags but still notifies
         * the listeners.
         */
        private synchronized void onMappingResult(boolean added, RemoteService router, final PortMapping remoteMapping,
                               String message) {
            logger.debug(message);
            this.router = router;
            for (NetworkAddress address: getNetworkAddresses()) {
                if (!address.host.equals(remoteMapping.getInternalClient()) ||
                        address.protocol != remoteMapping.getProtocol()) {
                    continue;
                }
                boolean passivePortOpened = false;
                if (added) {
                    if (address.port == remoteMapping.getExternalPort().getValue().longValue()) {
                        address.portOpened = true;
                    } else if (address.passivePort == remoteMapping.getExternalPort().getValue().longValue()) {
                        address.passivePortOpened = true;
                        passivePortOpened = true;
                    }
                }
                if (listeners != null) {
                    updateWidgets();
                    for (ServiceListener listener: listeners) {
                        if (listener != null)
                            listener.onMappingUpdated(address);
                    }
                }
                // A newly opened passive port starts an external IP lookup unless one for the same
                // host is already recorded in ipThreads, because the router reports one public
                // address for all of that host's mappings.
                if (passivePortOpened) {
                    // Resolve the external IP only once per host
                    boolean lookupStarted = false;
                    for (IpLookupThread thread: ipThreads) {
                        if (thread.getMapping().host.equals(address.host)) {
                            lookupStarted = true;
                            break;
                        }
                    }
                    if (!lookupStarted) {
                        IpLookupThread thread = new IpLookupThread(upnpControl, router, address, this.listeners);
                        ipThreads.add(thread);
                        thread.start();
                    }
                    return;
                }
                break;
            }
        }

        /**
         * Builds one TCP mapping for the control port and one for the passive port of each local
         * (eth or wlan) entry. Entries with passive port -1, which findFreePort returns when it
         * fails, get no passive mapping. For example, one wlan address with two passive ports
         * gives four mappings, two of them for the same control port. Errors are logged and never
         * thrown to the timer.
         */
        public void refresh() {
            try {
                if (addresses.isEmpty())
                    return;
                List<PortMapping> mappings = new ArrayList<>();

                PortMapping pm;
                for (NetworkAddress address: getNetworkAddresses()) {
                    if (!address.local)
                        continue;
                    pm = new PortMapping(address.port,
                            address.host,
                            address.protocol);
                    mappings.add(pm);
                    if (address.passivePort != -1) {
                        pm = new PortMapping(address.passivePort,
                                address.host,
                                address.protocol);
                        mappings.add(pm);
                    }
                }
                PortMapping[] mappingArray = mappings.toArray(new PortMapping[0]);
                // First refresh: the request is added as a registry listener and a search is
                // started; its callbacks then handle the routers that are found.
                if (mappingRequest == null) {
                    mappingRequest = new
                            PortMappingRequest(mappingArray, new PortMappingRequest.Listener() {

                                @Override
                                public void onRefresh() {
                                    // Rebuilding creates new NetworkAddress objects, so flags and
                                    // external hosts set on the old entries are not carried over.
                                    updateNetworkAddresses();
                                    if (listeners != null) {
                                        for (ServiceListener listener: listeners) {
                                            if (listener != null)
                                                listener.onAddressesUpdated();
                                        }
                                    }
                                }

                                @Override
                                public void onResult(boolean added, RemoteService router, PortMapping remoteMapping,
                                                String message) {
                                    onMappingResult(added, router, remoteMapping, message);
                                }
                            });
                    upnpControl.getRegistry().addListener(mappingRequest);
                    upnpControl.getControlPoint().search();
                } else {
                    if (router != null) {
                        try {
                            for (final PortMapping mapping : mappings) {
                                // run is called directly, not through the control point's execute,
                                // so the mappings are sent one after another on the calling timer
                                // thread.
                                new PortMappingAdd(router, upnpControl.getControlPoint(),
                                        mapping) {
                                    @Override
                                    public void failure(ActionInvocation invocation,
                                                          UpnpResponse requestError, String message) {
                                        // The router's response details are preferred over the
                                        // generic message when the router answered with an error.
                                        onMappingResult(false, PortMapper.this.router, mapping,
                                                requestError != null? requestError.getResponseDetails():message);
                                    }

                                    @Override
                                    public void success(ActionInvocation invocation) {
                                        logger.debug("Port mapping added: " + mapping);
                                        onMappingResult(true, PortMapper.this.router, mapping, null);
                                    }

                                }.run();
                            }
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        /**
         * Interrupts threads that are still alive and clears the list either way, so the next
         * opened passive port can start a fresh lookup for the same host.
         */
        void stopLookups() {
            for (Thread t: ipThreads) {
                if (t.isAlive() && !t.isInterrupted()) {
                    try {
                        t.interrupt();
                    } catch (Exception ignored) {

                    }
                }
            }
            ipThreads.clear();
        }
    }

    /**
     * Asks the router that confirmed a passive mapping for its external address and stores the
     * result on the shared NetworkAddress, where the notification picks it up.
     */
    private class IpLookupThread extends Thread {
        RemoteService router;
        UpnpService upnpControl;
        NetworkAddress mapping;
        List<ServiceListener> listeners;

        IpLookupThread(UpnpService upnpControl, RemoteService router,
                       NetworkAddress mapping, List<ServiceListener> listeners) {
            this.upnpControl = upnpControl;
            this.router = router;
            this.mapping = mapping;
            this.listeners = listeners;
        }

        NetworkAddress getMapping() {
            return mapping;
        }

        @Override
        public void run() {
            try {
                upnpControl.getControlPoint().execute(new GetExternalIP(router) {
                    @Override
                    protected void success(String externalIp) {
                        logger.debug("externalIPAddress: " + externalIp);
                        // A null or all-zero answer is stored as no external host, which hides the
                        // external entry in the notification; listeners still receive success with
                        // the raw value.
                        if (externalIp != null && !externalIp.equals("0.0.0.0"))
                            mapping.externalHost = externalIp;
                        else
                            mapping.externalHost = null;
                        if (listeners != null) {
                            for (ServiceListener listener: listeners) {
                                try {
                                    listener.onExternalIpResult(true, externalIp, mapping);
                                } catch (NullPointerException e) {
                                    // A NullPointerException from a null entry in the listener
                                    // list is swallowed; one thrown inside a real listener is
                                    // rethrown.
                                    if (listener != null)
                                        throw e;
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation,
                                          UpnpResponse requestError, String message) {
                        // Prefers the router's response details and falls back to the callback
                        // message when there was no response.
                        String details = requestError != null? requestError.getResponseDetails() : message;
                        logger.debug("externalIPAddress failure: " + details);
                        if (listeners != null) {
                            for (ServiceListener listener: listeners) {
                                try {
                                    listener.onExternalIpResult(false, details, mapping);
                                } catch (NullPointerException e) {
                                    if (listener != null)
                                        throw e;
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Returned by onBind, so in-process clients that bind get a direct reference to this service.
     */
    public class LocalBinder extends Binder {

        public FtpService getService() {
            return FtpService.this;
        }
    }

    /**
     * Posts the foreground notification first, stops any previous IP polling thread, then starts
     * the server and records the port only if start succeeded. With the native port preference on,
     * onServerStarted is deferred to the redirector's callback. On failure, the foreground removal
     * is posted with the same 300 ms delay as the notification message, so it runs after it. A
     * bind error is replaced by the port-in-use message before listeners are told the server is
     * stopped.
     */
    @SuppressLint("WakelockTimeout")
    private void launchServer(final int port) {
        try {
            // Update status
            updateNotification();
            if (externalIpThread != null)
                externalIpThread.interrupt();

            server.start();
            this.port = port;
            nativePortOpened = false;

            if (AccessPathPrefs.getBoolean(this, "garnovan.ftpserver.NativePort")) {
                nativePortForwarder = new IptablesRedirector(21, port,
                        (success, message) -> onNativePortResult(success, message));
            } else {
                onServerStarted();
            }
        } catch (Exception e) {
            notificationHandler.postDelayed(this::removeForegroundAfterError, 300);
            String msg = e.getMessage();
            if (e instanceof FtpServerConfigurationException) {
                if (msg != null && msg.contains("bind")) {
                    msg = context.getString(R.string.error_port_bound, port);
                }
            }
            logger.error(e.getLocalizedMessage());
            // Update status
            for (ServerAddressListener listener: addressListeners) {
                if (listener != null)
                    listener.onServerStateChanged(false, msg);
            }
        }
    }

    /**
     * First start builds the whole configuration (listener, passive ports, timeout, SSL, users,
     * limits, ftplets). After a stop with the factory still present, it only recreates the
     * server from it. A running server is left alone.
     */
    private void startServer() {
        // Falls back to 2121 when the resource is not a number; a saved preference overrides
        // either value.
        int defaultPort = 2121;
        try {
            defaultPort = Integer.parseInt(getString(R.string.default_ftp_port));
        } catch (NumberFormatException ignored) {}
        int port = AccessPathPrefs.getInt(context, "garnovan.ftpserver.FtpPort", defaultPort);
        if (server == null) {
            serverFactory = new FtpServerFactory();
            ListenerFactory listenerBuilder = new ListenerFactory();
            listenerBuilder.setPort(port);

            int passivePort;
            this.passivePorts.clear();
            // With router forwarding on, or with a saved passive port of -1, 64 ports are
            // requested; otherwise 128. For example, a preference of 60000 without forwarding
            // tries 60000 through 60127.
            boolean enableAutoPortForward =
                    AccessPathPrefs.getBoolean(context, "garnovan.ftpserver.AutoOpenRouterPort");
            passivePort = AccessPathPrefs.getInt(context, "garnovan.ftpserver.FtpPassivePort", 60000);
            int count = 64;
            if (!enableAutoPortForward && passivePort != -1) {
                count = 128;
            }
            int temp;
            for (int idx = 0; idx < count; ++idx) {
                temp = passivePort + idx;
                // A candidate past 65535 is replaced by a random one from 60000 to 64999. For
                // example, a start of 65500 overflows at the 37th port, 65536.
                if (temp > 65535) {
                    // Generate new
                    temp = new Random().nextInt(5000) + 60000;
                }
                // findFreePort can return a different port than asked, or -1, and a repeat
                // collapses into the existing key, so fewer than count ports may be stored.
                temp = findFreePort(temp);
                this.passivePorts.put(temp, temp);
            }
            if (this.passivePorts.size() > 0) {
                // Set passive port
                StringBuilder builder = new StringBuilder();
                // Produces a comma list in ascending port order such as "60000, 60001, 60002", the
                // format releasePassivePorts splits later.
                for (int idx = 0; idx < this.passivePorts.size(); idx++) {
                    builder.append(this.passivePorts.get(this.passivePorts.keyAt(idx)));
                    if (idx < this.passivePorts.size() - 1) {
                        builder.append(", ");
                    }
                }
                DataConnectionConfigurationFactory dcBuilder = new DataConnectionConfigurationFactory();
                dcBuilder.setPassivePorts(builder.toString());
                // The PassiveListenerImpl wrapper lets ExternalIpThread set the public address on
                // the listener after the server is running.
                listenerBuilder.setDataConnectionConfiguration(new PassiveListenerImpl(dcBuilder.createDataConnectionConfiguration()));
            }

            int defaultTimeout = context.getResources().getInteger(R.integer.default_ftp_idle_timeout);
            int sesTimeout = AccessPathPrefs.getInt(context,
                    "garnovan.ftpserver.FtpServerTimeout", -1);

            // A missing setting (-1) or any value below the minimum falls back to the default idle
            // timeout.
            if (sesTimeout < context.getResources().getInteger(R.integer.minimum_ftp_idle_timeout)) {
                sesTimeout = defaultTimeout;
            }
            listenerBuilder.setIdleTimeout(sesTimeout);
            // Set SSL preferences
            FtpModeItem.FtpProtocol protocol = NightModeSettings.getProtocol(context);
            // FTPS turns on implicit SSL, where the connection is encrypted from the start; FTPES
            // keeps implicit SSL off, so clients upgrade a plain connection explicitly.
            if (protocol == FtpModeItem.FtpProtocol.FTPS || protocol == FtpModeItem.FtpProtocol.FTPES) {
                // The same keystore file, copied from resources on first use, serves as both
                // keystore and truststore.
                File ks = getKeystoreFile();
                SslConfigurationFactory sslConfigBuilder = new SslConfigurationFactory();
                sslConfigBuilder.setKeystoreFile(ks);
                sslConfigBuilder.setKeystorePassword("KEYSTORE_PASSWORD");
                sslConfigBuilder.setTruststoreFile(ks);
                sslConfigBuilder.setTruststorePassword("KEYSTORE_PASSWORD");
                sslConfigBuilder.setKeyPassword("KEY_PASSWORD");
                listenerBuilder.setSslConfiguration(sslConfigBuilder.createSslConfiguration());
                listenerBuilder.setImplicitSsl(protocol == FtpModeItem.FtpProtocol.FTPS);
            }

            // The name "default" is what ExternalIpThread, getPassivePorts and releasePassivePorts
            // use to find this listener again.
            serverFactory.addListener("default", listenerBuilder.createListener());
            UserManager um = new PropertiesUserManagerFactory().createUserManager();
            serverFactory.setUserManager(um);

            // Every stored account is added, disabled ones included; anonymous login follows the
            // enabled flag of the anonymous account, and with several such accounts the last one
            // decides.
            List<UserAccount> users = userDatabase.getUsers();
            boolean anonymous = false;
            for (UserAccount account: users) {
                if (account.isAnonymous()) {
                    anonymous = account.isEnabled();
                }
                addUser(account);
            }
            updateConnectionConfig(anonymous);
            serverFactory.setFileSystem(new ConnectionLimiter(context));
            server = serverFactory.createServer();
            // Ftplets are created after createServer and copied into the factory's map.
            // onDestroy removes them again by value.
            registerFtplets();
            serverFactory.getFtplets().putAll(this.ftplets);
            launchServer(port);
        } else if (server.isStopped()) {
            server = serverFactory.createServer();
            launchServer(port);
        }
    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    /**
     * Stops the server but keeps the service alive and tells the quick settings tile.
     */
    private void stopServer() {
        shutdownServer(false);
    }

    /**
     * exit is true only from onDestroy, where the quick tile is not told. Passive ports are
     * released before serverFactory is cleared, because releasePassivePorts reads the listener
     * through it. Listeners, widgets and the wake lock are updated even when no server exists, so
     * a stop request always refreshes the shown state.
     */
    private void shutdownServer(boolean exit) {
        if (nativePortForwarder != null) {
            nativePortForwarder.removeRules();
        }
        if (server != null) {
            if (!exit) {
                if (AndroidVersions.isAtLeast(Build.VERSION_CODES.N)) {
                    Intent qIntent = new Intent(context, QuickTileService.class);
                    qIntent.putExtra("Event.ServerStop", "");

                    try {
                        context.startService(qIntent);
                    } catch (Exception ignored) {}
                }
            }

            releasePassivePorts();

            server.stop();
            server = null;
            serverFactory = null;

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (portMapper != null) {
                portMapper.stopLookups();
                portMapper = null;
            }

            if (upnpService != null) {
                // UPnP shutdown runs on its own thread so the caller does not wait for it.
                new Thread(this::shutdownUpnp).start();
            }
            port = -1;

            sessionMonitor.clearSessions();
            // Posted on the notification handler, so a later updateNotification, which clears that
            // handler's queue, also drops this removal if it is still pending.
            notificationHandler.postDelayed(this::removeForegroundAfterStop, 300);
        }
        // Update status
        for (ServerAddressListener listener: addressListeners) {
            if (listener != null)
                listener.onServerStateChanged(false, null);
        }
        updateWidgets();
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Either result continues to onServerStarted, so the server stays up on its configured port
     * when the redirect fails. On success the notification is rebuilt so its title shows 21.
     */
    private void onNativePortResult(boolean success, String errorMessage) {
        if (success) {
            this.nativePortOpened = true;
            updateNotification();
        } else {
            if (errorMessage == null) {
                errorMessage = "";
            }
            Toast.makeText(context,
                    getString(R.string.msg_native_port_open_failed, errorMessage),
                            Toast.LENGTH_SHORT).show();
        }
        onServerStarted();
    }

    /**
     * The address list is rebuilt first because the state listeners, the mapping task and the
     * notification all read it. The start counter is incremented in preferences on every
     * successful start.
     */
    private void onServerStarted() {
        updateNetworkAddresses();

        // Update status
        for (ServerAddressListener listener: addressListeners) {
            if (listener != null)
                listener.onServerStateChanged(isRunning(), null);
        }
        updateWidgets();

        // A new UpnpService is created on every start. shutdownServer shuts down the previous
        // one.
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnpService.startup();
        schedulePortMapping();

        externalIpThread = new ExternalIpThread();
        externalIpThread.start();

        int count = AccessPathPrefs.getInt(this, "garnovan.ftpserver.StartFTPServerCount", 0);
        logger.debug("Start FTP Server: " + count);
        AccessPathPrefs.putInt(this, "garnovan.ftpserver.StartFTPServerCount", count + 1);

        // Hold wake lock
        if (wakeLockEnabled && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Quick settings tiles exist from Android 7 on; a failure to start the tile service is
        // ignored.
        if (AndroidVersions.isAtLeast(Build.VERSION_CODES.N)) {
            Intent quickIntent = new Intent(context, QuickTileService.class);
            quickIntent.putExtra("Event.ServerStart", "");

            // Start quick tile service
            try {
                context.startService(quickIntent);
            } catch (Exception ignored){}
        }
    }

    /**
     * Does nothing unless router forwarding is enabled. Otherwise it replaces any earlier timer
     * and task, runs the mapping at once (delay 0) and then every two hours. It holds the same two
     * locks, in the same order, as updateNetworkAddresses.
     */
    private synchronized void schedulePortMapping() {
        synchronized (networkAddresses) {
            if (AccessPathPrefs.getBoolean(context, "garnovan.ftpserver.AutoOpenRouterPort")) {
                if (timerTask != null) {
                    timerTask.cancel();
                }
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The PortMapper is built on the timer thread with whatever UPnP service
                        // is current at that moment; later runs reuse it after stopping its
                        // lookups.
                        if (portMapper == null) {
                            portMapper = new PortMapper(upnpService, networkAddresses, serviceListeners);
                        } else {
                            portMapper.stopLookups();
                        }
                        portMapper.refresh();
                    }
                };
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                // Refresh the router port mappings every two hours
                timer.schedule(timerTask, 0, 7200000L);
            }
        }
    }

    /**
     * Replaces the list with one entry for each local address times each chosen passive port. For
     * example, two addresses and 128 ports give 256 entries, all with the same control port from
     * getPort. Interfaces whose names start with eth or wlan are marked local, and only those get
     * router mappings.
     */
    private synchronized void updateNetworkAddresses() {
        synchronized (networkAddresses) {
            networkAddresses.clear();
            List<LocalAddress> addresses = getLocalAddresses();
            boolean onLocalNetwork;
            for (LocalAddress address: addresses) {
                onLocalNetwork = address.getInterfaceName().startsWith("eth")
                        || address.getInterfaceName().startsWith("wlan");
                int passivePort;
                for (int i = 0; i < this.passivePorts.size(); i++) {
                    NetworkAddress networkAddress = new NetworkAddress(onLocalNetwork,
                            address.getHostAddress(), getPort(), PortMapping.Protocol.TCP);
                    passivePort = this.passivePorts.get(this.passivePorts.keyAt(i));
                    networkAddress.passivePort = passivePort;
                    networkAddresses.add(networkAddress);
                }
            }
        }
    }

    /**
     * Replaces the factory's connection settings: up to 8 login failures, 16 threads and 128
     * logins, plus a limit of 128 anonymous logins set only when anonymous login is allowed.
     */
    private void updateConnectionConfig(boolean allowAnonymous) {
        ConnectionConfigFactory builder = new ConnectionConfigFactory();
        builder.setAnonymousLoginEnabled(allowAnonymous);
        builder.setMaxLoginFailures(8);
        builder.setMaxThreads(16);
        if (allowAnonymous) {
            builder.setMaxAnonymousLogins(128);
        }
        builder.setMaxLogins(128);
        serverFactory.setConnectionConfig(builder.createConnectionConfig());
    }

    /**
     * Paired with registerNetworkMonitor in onCreate; called from onDestroy, so the monitor must
     * have been registered first.
     */
    private void unregisterNetworkMonitor() {
        networkMonitor.unregister(this);
    }

    private void registerNetworkMonitor() {
        networkMonitor = NetworkMonitor.Factory.get(this);
        networkMonitor.register(this);
    }

    /**
     * Each port is released separately, so a failure on one is logged only by the debug line and
     * does not stop the rest.
     */
    private void releasePassivePort(DataConnectionConfiguration dataConnection, int port) {
        logger.debug("Release passive port: " + port);
        try {
            dataConnection.releasePassivePort(port);
        } catch (Exception ignored) {}
    }

    private void releasePassivePortText(DataConnectionConfiguration dataConnection, String port) {
        try {
            releasePassivePort(dataConnection, Integer.parseInt(port.trim()));
        } catch (Exception ignored) {}
    }

    /**
     * Parses the listener's passive port string into single ports or "first-last" ranges. For
     * example, "60000, 60001" releases two ports, each trimmed before parsing, and "60000-60002"
     * releases three. Any failure is ignored, which includes the case where the listener is
     * missing.
     */
    private void releasePassivePorts() {
        try {
            DataConnectionConfiguration dataConnection = serverFactory.getListener("default").getDataConnectionConfiguration();
            String value = dataConnection.getPassivePorts();
            if (value != null) {
                String[] ports = value.split(",");
                String[] parts;
                for (String port: ports) {
                    if (!port.contains("-")) {
                        releasePassivePortText(dataConnection, port);
                    } else {
                        parts = port.split("-");
                        if (parts.length == 2) {
                            try {
                                int first = Integer.parseInt(parts[0]);
                                int last = Integer.parseInt(parts[1]);
                                for (int i = first; i <= last; i++) {
                                    releasePassivePort(dataConnection, i);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * No clients gives a null text, which makes the handler call startForeground; otherwise the
     * count text becomes the sub-text. Clearing the queue with null also removes any pending
     * runnables on this handler.
     */
    private void updateNotification() {
        int clientCount = sessionMonitor.getSessions().size();

        String msg = null;
        if (clientCount == 0) {
            msg = null;
        } else {
            msg = context.getString(R.string.number_clients, clientCount);
        }
        notificationHandler.removeCallbacksAndMessages(null);
        Message message = new Message();
        message.obj = msg;
        notificationHandler.sendMessageDelayed(message, 300);
    }

    /**
     * Sends an explicit update broadcast to each widget provider carrying its current ids; an
     * error for one provider does not stop the others.
     */
    private void updateWidgets() {
        for (Class clss: WIDGET_CLASSES) {
            try {
                Intent widgetIntent = new Intent(this, clss);
                widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(new ComponentName(getApplication(), clss));
                if (ids != null) {
                    widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(widgetIntent);
                }
            } catch (Exception ignored) {}
        }
    }

    private String getTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Reads the field when the thread runs, not when shutdownServer started it.
     */
    private void shutdownUpnp() {
        try {
            upnpService.shutdown();
        } catch (Exception ignored) {}
    }

    /**
     * Ignored while the server is not running. Otherwise the addresses are rebuilt, listeners are
     * told, the notification is refreshed, and the router mapping is rescheduled, which runs it
     * again at once.
     */
    private void onConnectivityChanged(boolean connected) {
        logger.debug("onConnectivityChanged: " + connected);
        synchronized (LOCK) {
            if (isRunning()) {
                updateNetworkAddresses();
                for (ServerAddressListener listener : addressListeners) {
                    if (listener != null)
                        listener.onConnectivityChanged(connected);
                }
                // Re-check and port open
                updateNotification();
                schedulePortMapping();
            }
        }
    }

    /**
     * Reads the field once into a local variable, so a concurrent shutdown that clears the field
     * cannot make it null between the check and the call. While no server is configured this does
     * nothing.
     */
    private void removeUser(String username) {
        FtpServerFactory serverFactory = this.serverFactory;
        if (serverFactory != null) {
            UserManager userManager = serverFactory.getUserManager();
            try {
                userManager.delete(username);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Every account gets the same single WritePermission authority; a save error is printed, not
     * logged, and the account is then simply missing.
     */
    private void addUser(UserAccount account) {
        FtpServerFactory serverFactory = this.serverFactory;
        if (serverFactory != null) {
            UserManager userManager = serverFactory.getUserManager();
            BaseUser user = new BaseUser();
            user.setName(account.getUsername());
            user.setPassword(account.getPassword());
            user.setEnabled(account.isEnabled());

            List<Authority> permissions = new ArrayList<>();
            permissions.add(new WritePermission());
            user.setAuthorities(permissions);
            try {
                userManager.save(user);
            } catch (FtpException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True while the session monitor holds at least one session for this name, whichever client
     * address it came from.
     */
    public boolean isUserConnected(String username) {
        return sessionMonitor.countSessions(username) > 0;
    }

    /**
     * The user is deleted and saved again so the new enabled flag takes effect. For the anonymous
     * account the anonymous login setting is rebuilt to match.
     */
    private void updateUserActivation(UserAccount account) {
        FtpServerFactory serverFactory = this.serverFactory;
        if (serverFactory != null) {
            UserManager userManager = serverFactory.getUserManager();
            try {
                userManager.delete(account.getUsername());
                addUser(account);
                if (account.isAnonymous()) {
                    // Refresh the anonymous login setting
                    updateConnectionConfig(account.isEnabled());
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Same delete-then-save replacement as updateUserActivation, without touching the connection
     * settings.
     */
    private void updateUser(UserAccount account) {
        FtpServerFactory serverFactory = this.serverFactory;
        if (serverFactory != null) {
            UserManager userManager = serverFactory.getUserManager();
            try {
                userManager.delete(account.getUsername());
                addUser(account);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Copies under the list's lock so callers can iterate while updateNetworkAddresses clears and
     * refills the list; the copied entries are the same objects, not copies.
     */
    public List<NetworkAddress> getNetworkAddresses() {
        synchronized (networkAddresses) {
            return new ArrayList<>(networkAddresses);
        }
    }

    /**
     * Keeps the first entry for each host, in list order. For example, one host with 128
     * passive-port entries gives one result, and its flags are those of that first entry.
     */
    public List<NetworkAddress> getUniqueNetworkAddresses() {
        List<NetworkAddress> networkAddresses = getNetworkAddresses();
        List<NetworkAddress> addrs = new ArrayList<>();
        boolean canAdd;
        for (NetworkAddress address: networkAddresses) {
            canAdd = true;
            for (NetworkAddress a: addrs) {
                if (a.host.equals(address.host)) {
                    canAdd = false;
                    break;
                }
            }
            if (canAdd)
                addrs.add(address);
        }
        return addrs;
    }

    /**
     * Returns an empty string while no DefaultFtpServer exists or its default listener is missing.
     */
    public String getPassivePorts() {
        if (server != null && server instanceof DefaultFtpServer) {
            Listener listener = ((DefaultFtpServer) server).getListener("default");
            if (listener != null) {
                return listener.getDataConnectionConfiguration().getPassivePorts();
            }
        }
        return "";
    }

    /**
     * Skips link-local and loopback addresses and any address AddressUtils rejects. A
     * SocketException ends the scan and returns what was found so far. The display name is kept
     * for the eth/wlan check in updateNetworkAddresses.
     */
    public List<LocalAddress> getLocalAddresses() {
        List<LocalAddress> addresses = new ArrayList<>();
        try {
            String interfaceName;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                interfaceName = intf.getDisplayName();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress()) {
                        if (AddressUtils.isValidAddress(inetAddress.getHostAddress()))
                            addresses.add(new LocalAddress(inetAddress.getHostAddress(), interfaceName));
                    }
                }
            }
        } catch (SocketException ignored) {}
        return addresses;
    }

    /**
     * The bundled keystore is copied into internal storage only when the file is absent; if
     * copying fails the error is logged and the same path is still returned.
     */
    private File getKeystoreFile() {
        File file = new File(context.getFilesDir(), "ftpserver.bks");
        if (!file.exists()) {
            // Copy the bundled keystore to internal storage
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = getResources().openRawResource(R.raw.ftpserver);
                out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                logger.error(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {}
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {}
                }
            }
        }
        return file;
    }

    /**
     * Binds the port briefly to test it and closes it again. If binding fails, it asks the system
     * for any free port (port 0), retrying while the result is below 1024, up to 2000 tries. An
     * error on a retry gives -1. For example, a busy 60005 is replaced by whatever port the system
     * assigns.
     */
    private int findFreePort(int port) {
        ServerSocket s = null;
        int result = port;
        try {
            s = new ServerSocket(port);
        } catch (IOException e) {
            // Port is in use, ask the system for a free port above 1023
            result = -1;
            int count = 0;
            while (result < 1024 && count < 2000) {
                count++;
                try {
                    s = new ServerSocket(0);
                    result = s.getLocalPort();
                } catch (IOException ignored) {
                    break;
                }
            }
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException ignored){}
        }
        return result;
    }

    /**
     * Registers a single dispatcher under the key "custom", passing this service as its command
     * listener.
     */
    private void registerFtplets() {
        FtpCommandDispatcher ftplet = new FtpCommandDispatcher(this);
        ftplets.put("custom", ftplet);
    }

    /**
     * Removes only entries whose value is one of this service's ftplets. Other
     * ftplets in the map are kept.
     */
    private void removeFtplets(Map<String, Ftplet> ftpletMap) {
        for (String key: ftplets.keySet()) {
            if (ftpletMap.containsValue(ftplets.get(key))) {
                ftpletMap.remove(key);
            }
        }
    }

    private final List<Object> objects = new ArrayList<>();

    /**
     * Every bind gets the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The logger comes first because later steps log. Wake lock creation is skipped when
     * PowerManager is unavailable. The network monitor is registered last, once the handler and
     * session monitor exist for its callbacks.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        logger = LogManager.getLogger(getClass().getSimpleName());
        logger.setLevel(Level.ERROR);
        logger.debug("+++onCreate+++");

        context = getApplicationContext();
        userDatabase = UserDatabase.getInstance();
        notificationHandler = new NotificationHandler(context);
        sessionMonitor = SessionMonitor.getInstance();

        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FtpService.class.getName());
            wakeLockEnabled = AccessPathPrefs.getBoolean(context, "garnovan.ftpserver.WakeLock", false);
        }

        logEnabled = AccessPathPrefs.getBoolean(context, "garnovan.ftpserver.FtpLogEnable", false);

        registerNetworkMonitor(); // Register network monitor
    }

    /**
     * A null intent, as on a sticky restart, or one without extras does nothing. Only the first
     * matching key is handled, in the order checked here. Boot starts also need the start-on-boot
     * preference, and the Wi-Fi and power events start or stop depending on their boolean.
     * START_STICKY is returned in every case.
     */
    @SuppressLint("WakelockTimeout")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        Bundle b = intent.getExtras();
        if (b == null) {
            return START_STICKY;
        }
        logger.debug("+++onStartCommand+++");
        if (b.containsKey("Event.ServiceStartOnBoot")) {
            logger.debug("FTP Service started on boot");
            boolean startOnBoot = AccessPathPrefs.getBoolean(context, "garnovan.ftpserver.StartOnBoot");
            if (startOnBoot) {
                startServer();
            }
        } else if (b.containsKey("Event.ServiceStartOnWifiDetected")) {
            if (b.getBoolean("Event.ServiceStartOnWifiDetected")) {
                startServer();
            } else {
                stopServer();
            }
        } else if (b.containsKey("Event.ServiceStartOnPower")) {
            if (b.getBoolean("Event.ServiceStartOnPower")) {
                startServer();
            } else {
                stopServer();
            }
        } else if (b.containsKey("Event.ServerStart")) {
            startServer();
        } else if (b.containsKey("Event.ServerStop")) {
            stopServer();
        } else if (b.containsKey("Event.UserRemoved")) {
            String username = b.getString("Event.UserRemoved");
            if (!TextUtils.isEmpty(username)) {
                removeUser(username);
            }
        } else if (b.containsKey("Event.UserAdded")) {
            String username = b.getString("Event.UserAdded");
            if (!TextUtils.isEmpty(username)) {
                // The account is re-read from the database by name, so a name with no stored
                // account is ignored.
                UserDatabase userDatabase = UserDatabase.getInstance();
                UserAccount account = userDatabase.getUserByName(username);
                if (account != null) {
                    addUser(account);
                    try {
                        // Re-applies the current anonymous flag; while no server is configured the
                        // factory is null and the exception is ignored.
                        updateConnectionConfig(serverFactory.getConnectionConfig().isAnonymousLoginEnabled());
                    } catch (Exception ignored) {}
                }
            }
        } else if (b.containsKey("Event.UserChanged")) {
            String username = b.getString("Event.UserChanged");
            if (!TextUtils.isEmpty(username)) {
                UserDatabase userDatabase = UserDatabase.getInstance();
                UserAccount account = userDatabase.getUserByName(username);
                if (account != null) {
                    updateUser(account);
                }
            }
        } else if (b.containsKey("Event.UserActivationChanged")) {
            String username = b.getString("Event.UserActivationChanged");
            if (!TextUtils.isEmpty(username)) {
                UserDatabase userDatabase = UserDatabase.getInstance();
                UserAccount account = userDatabase.getUserByName(username);
                if (account != null) {
                    updateUserActivation(account);
                }
            }
        } else if (b.containsKey("Event.WakeLockSettingChanged")) {
            // Turning the setting on acquires the lock only while the server is running; turning
            // it off releases it at once.
            wakeLockEnabled = b.getBoolean("Event.WakeLockSettingChanged");
            if (wakeLockEnabled) {
                if (isRunning() && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Listeners are cleared first, so the shutdown's state change reaches none of them. The
     * network monitor is unregistered before the shutdown, the session monitor is fully cleared
     * afterwards, and the foreground notification is removed at once. The application is informed
     * last.
     */
    @Override
    public void onDestroy() {
        logger.debug("+++onDestroy+++");
        clearServiceListeners();
        clearAddressListeners();
        // Stop external IP lookup thread
        if (externalIpThread != null) {
            externalIpThread.interrupt();
        }
        // Unregister network monitor
        unregisterNetworkMonitor();
        // Stop FTP server
        shutdownServer(true);
        // Remove our ftplets from the server factory
        if (serverFactory != null) {
            removeFtplets(serverFactory.getFtplets());
        }
        sessionMonitor.clearAll();
        logger.debug("+++Service destroyed+++");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        ((MainApplication) getApplication()).onServiceDestroyed();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logger.debug("+++onTrimMemory+++ " + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.debug("+++onLowMemory+++");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.debug("+++onTaskRemoved+++");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only logs the client address; sessions are recorded at login, not on connect.
     */
    @Override
    public void onConnect(FtpSession session) {
        if (session.getClientAddress() != null) {
            logger.debug("onConnect: " + session.getClientAddress().getAddress().getHostAddress());
        }
    }

    /**
     * Removes the session for this client address and account, refreshes the notification and,
     * when logging is on, records a QUIT entry. A background thread then trims the log store once
     * it holds more than 5000 rows, keeping the database count off the calling thread.
     */
    @Override
    public void onDisconnect(FtpSession session) {
        if (session.getClientAddress() != null) {
            logger.debug("onDisconnect: " + session.getClientAddress().getAddress().getHostAddress());
        }
        if (session.getUser() != null && session.getClientAddress() != null) {
            logger.debug("Disconnected user: " + session.getUser().getName());
            UserAccount account = userDatabase.getUserByName(session.getUser().getName());
            if (account != null) {
                String address = session.getClientAddress().getAddress().getHostAddress();
                sessionMonitor.removeSession(address, account);
            }
        }
        updateNotification();

        // Log
        if (logEnabled && session.getUser() != null) {
            String date = getTimestamp();
            ((MainApplication) getApplication()).getLogStore()
                    .add(new LogEntry(date, session.getUser().getName(),
                            "QUIT", "", 1,
                            1));
        }

        // Trim log store
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    AppDatabase appDatabase = DatabaseAccess.Holder.get();
                    int count = 0;
                    if (appDatabase != null) {
                        count = appDatabase.getLogDao().getCount();
                        if (count > 5000) {
                            ((MainApplication) getApplication())
                                    .getLogStore().trimLogs();
                        }
                    }
                } catch (Exception ignored) {}
            }
        };
        thread.start();
    }

    /**
     * No action is taken after commands; logging happens in afterReply, where the reply code is
     * known.
     */
    @Override
    public void afterCommand(FtpSession session, FtpRequest command, FtpReply reply) {
    }

    /**
     * Only names that match a stored account get a session entry and a notification update; the
     * log entry is written for any logged-in user when logging is on.
     */
    @Override
    public void onLogin(FtpSession session, FtpRequest command) {
        if (session.getUser() != null && session.getClientAddress() != null) {
            logger.debug("User logged in: " + session.getUser().getName());
            UserAccount account = userDatabase.getUserByName(session.getUser().getName());
            if (account != null) {
                logger.debug("Insert logged in user to list of active session!");
                String address = session.getClientAddress().getAddress().getHostAddress();
                Calendar calendar = Calendar.getInstance();
                SessionEvent sessionEvent = new SessionEvent(address, account,
                        calendar.getTime(), session);
                sessionMonitor.addOrUpdateSession(sessionEvent);
                updateNotification();
            }
            // Log
            if (logEnabled) {
                String date = getTimestamp();
                ((MainApplication) getApplication()).getLogStore()
                        .add(new LogEntry(date, session.getUser().getName(),
                                command.getCommand(), "", 1,
                                1));
            }
        }
    }

    /**
     * Uses the physical path when the file system exposes a java.io.File and the virtual path
     * otherwise. The log entry records 1 or 0 for success plus the reply code, and the path is
     * then passed to TvDeviceCheck.scanFile, with errors ignored.
     */
    @Override
    public void afterReply(FtpSession session, FtpRequest command, FtpReply reply,
                   FtpFile ftpFile, boolean success) {
        String arg = null;
        Object object = (ftpFile != null)? ftpFile.getPhysicalFile() : null;
        if (object instanceof File) {
            arg = ((File) object).getAbsolutePath();
        } else if (ftpFile != null) {
            arg = ftpFile.getAbsolutePath();
        }

        // Log
        if (logEnabled) {
            String date = getTimestamp();
            ((MainApplication) getApplication()).getLogStore()
                    .add(new LogEntry(date, session.getUser().getName(),
                            command.getCommand(), arg, success? 1 : 0,
                            reply.getCode()));
        }

        if (arg != null) {
            try {
                TvDeviceCheck.scanFile(context,
                        new File(arg));
            } catch (Exception ignored) {}
        }
    }

    /**
     * No action is taken before a command runs.
     */
    @Override
    public void beforeCommand(FtpSession session, FtpRequest command) {
    }

    /**
     * The event contents are not used; connectivity is re-checked from the system on every event.
     */
    @Override
    public void onNetworkChanged(NetworkMonitor.NetworkEvent event) {
        onConnectivityChanged(isNetworkConnected(context));
    }

    /**
     * From Android 8 on, the active network counts as connected when it has cellular, Wi-Fi or
     * Ethernet transport. A missing result or a SecurityException falls back to the older
     * NetworkInfo check. Returns false when no connectivity service exists.
     */
    public boolean isNetworkConnected(final Context context) {
        boolean result = false;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (AndroidVersions.isAtLeast(Build.VERSION_CODES.O)) {
                try {
                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                            network);
                    if (capabilities != null) {
                        result = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                } catch (SecurityException se) {
                    result = false;
                }
            }
            if (!result) {
                try {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    result = info != null && info.isConnected();
                } catch (Exception ignored) {}
            }
        }
        return result;
    }

    /**
     * A suspended server counts as not running, as does a missing or stopped one.
     */
    public boolean isRunning() {
        return server != null && !server.isStopped() && !server.isSuspended();
    }

    /**
     * Null and duplicate registrations are ignored.
     */
    public void addServiceStateListener(ServerAddressListener listener) {
        if (listener != null && !addressListeners.contains(listener)) {
            addressListeners.add(listener);
        }
    }

    public void removeServiceStateListener(ServerAddressListener listener) {
        addressListeners.remove(listener);
    }

    private void clearAddressListeners() {
        addressListeners.clear();
    }

    /**
     * Null and duplicate registrations are ignored; the list is the one shared with the mapper and
     * lookup threads.
     */
    public void addAddressListener(ServiceListener listener) {
        if (listener != null && !serviceListeners.contains(listener)) {
            serviceListeners.add(listener);
        }
    }

    public void removeAddressListener(ServiceListener listener) {
        serviceListeners.remove(listener);
    }

    private void clearServiceListeners() {
        serviceListeners.clear();
    }

    /**
     * Android 13 and later take the flag form; older versions take the boolean form. Errors are
     * ignored.
     */
    private void removeForegroundAfterError() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posted by shutdownServer after the stop, with the same version split and error handling as
     * removeForegroundAfterError.
     */
    private void removeForegroundAfterStop() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Exception ignored) {}
    }

    private final List<NsdManager.RegistrationListener> nsdListeners = new ArrayList<>();

    /**
     * Implemented by bound clients that show addresses and router mappings. PortMapper and
     * IpLookupThread call it, so its methods can run off the main thread, for example on the
     * mapping timer's thread.
     */
    public interface ServiceListener {
        void onExternalIpResult(boolean success, String externalIpOrErrorMessage, NetworkAddress mapping);
        void onAddressesUpdated();
        void onMappingUpdated(NetworkAddress mapping);
    }

    /**
     * Reports whether a binding succeeded, together with the service when it did.
     */
    public interface ServiceBindingListener {
        void onServiceBound(boolean bound, FtpService service);
    }
}
