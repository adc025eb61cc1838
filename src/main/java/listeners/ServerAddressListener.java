package listeners;

/**
 * Server state events of FtpService: started or stopped (with an error message when a start
 * failed), and connectivity changes while it runs.
 */
public interface ServerAddressListener {

    /**
     * When running is false, a message means that a start failed.
     */
    void onServerStateChanged(boolean running, String message);

    void onConnectivityChanged(boolean connected);
}
