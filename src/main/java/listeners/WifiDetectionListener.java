package listeners;

/**
 * Reports a checkbox change on a row of the Wi-Fi network list.
 */
public interface WifiDetectionListener {

    /**
     * position is the index of the row in the Wi-Fi network list.
     */
    void onNetworkToggled(int position, boolean checked);
}
