package settings;

/**
 * Preference keys and defaults shared by the settings screens and the service.
 */
public final class PrefKeys {

    /**
     * Boolean: start or stop the server when a chosen Wi-Fi network connects or disconnects.
     */
    public static final String WIFI_DETECTED_KEY = "garnovan.ftpserver.StartOnWifiDetected";

    /**
     * System property with a comma-separated URL list that replaces IP_CHECK_URLS (a stand-in
     * service in runs and tests).
     */
    public static final String IP_CHECK_URLS_PROPERTY = "garnovan.ftpserver.IpCheckUrls";

    /**
     * Plain-text services that answer with the caller's public IPv4 address, tried in order.
     */
    public static final String[] IP_CHECK_URLS = System.getProperty(IP_CHECK_URLS_PROPERTY,
            "https://api.ipify.org,https://checkip.amazonaws.com,https://icanhazip.com").split(",");

    /**
     * Private, so this class of constants cannot be instantiated.
     */
    private PrefKeys() {
    }
}
