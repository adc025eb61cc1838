package monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the device's networks through a ConnectivityManager network callback and tells its
 * listeners, on the main thread, when a network becomes available or is lost.
 */
public class NetworkMonitor {

    public interface NetworkListener {
        void onNetworkChanged(NetworkEvent event);
    }

    /**
     * One change: the network concerned and whether it became available or was lost.
     */
    public static class NetworkEvent {
        public final Network network;
        public final boolean available;

        NetworkEvent(Network network, boolean available) {
            this.network = network;
            this.available = available;
        }
    }

    /**
     * One monitor per application (a host that creates the application anew gets a new one).
     */
    public static final class Factory {
        private static NetworkMonitor instance;

        public static synchronized NetworkMonitor get(Context context) {
            // A new application context replaces the monitor, so the old context is never used
            // again.
            if (instance == null || instance.context != context.getApplicationContext()) {
                instance = new NetworkMonitor(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context context;
    private final ConnectivityManager connectivityManager;
    /**
     * Events are posted to the main looper, so listeners run on the main thread whatever thread
     * the system callback uses.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NetworkListener> listeners = new ArrayList<>();

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            handler.post(() -> notifyListeners(new NetworkEvent(network, true)));
        }

        @Override
        public void onLost(Network network) {
            handler.post(() -> notifyListeners(new NetworkEvent(network, false)));
        }
    };

    private NetworkMonitor(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The network callback is registered with the first listener and removed with the last.
     */
    public void register(NetworkListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, which keeps the size checks below exact.
            if (listener == null || listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            // Only the first listener registers the callback, because registering the same
            // callback twice throws.
            if (listeners.size() == 1 && connectivityManager != null) {
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
            }
        }
    }

    public void unregister(NetworkListener listener) {
        synchronized (listeners) {
            // The callback is unregistered only when this call removed the last listener. An
            // unknown listener changes nothing.
            if (listeners.remove(listener) && listeners.isEmpty() && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(callback);
            }
        }
    }

    private void notifyListeners(NetworkEvent event) {
        List<NetworkListener> current;
        synchronized (listeners) {
            // The list is copied under the lock, so a listener can register or unregister from
            // inside onNetworkChanged.
            current = new ArrayList<>(listeners);
        }
        for (NetworkListener listener : current) {
            listener.onNetworkChanged(event);
        }
    }
}
