package util;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 address and Wi-Fi SSID helpers.
 */
public class AddressUtils {

    private static final String IPV4_PATTERN =
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$";

    /**
     * True for a dotted IPv4 address such as "192.168.1.5".
     */
    public static boolean isValidAddress(String address) {
        return address != null && address.matches(IPV4_PATTERN);
    }

    /**
     * True for an IPv4 address of a private, link-local or loopback network. Host names are never
     * looked up, so they count as not local.
     */
    public static boolean isLocalAddress(String address) {
        if (!isValidAddress(address)) {
            return false;
        }
        try {
            // The string is already a literal IPv4 address, so getByName parses it without a DNS
            // lookup.
            InetAddress inetAddress = InetAddress.getByName(address);
            // This covers 10/8, 172.16/12 and 192.168/16 (site-local), 169.254/16 (link-local) and
            // 127/8 (loopback).
            return inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Strips the quotes Android puts around an SSID. Returns null for an empty or unknown SSID.
     */
    public static String normalizeSsid(String rawSsid) {
        if (rawSsid == null) {
            return null;
        }
        String ssid = rawSsid;
        // The length check stops a lone quote from being stripped: for "\"", substring(1, 0) would
        // throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // The placeholder is compared after the quotes are stripped.
        if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        return ssid;
    }
}
