/*
 * Shared callback that accepts an SSID and two flags and does nothing.
 */
package app.torrilix

internal object NoOpCallback : (String, Boolean, Boolean) -> Unit {

    override operator fun invoke(
        ssid: String,
        checkedConnected: Boolean,
        checkedDisconnected: Boolean
    ) {
        // intentionally empty
    }
}
