package app.ads.payload;

/**
 * Boxed Booleans, so each flag can be left null when unknown.
 */
public class ExtensionInfo {

    /*
     * True if sideloading is enabled
     */
    @json.Exposed
    @json.JsonKey("is_sideload_enabled")
    private Boolean sideloadEnabled;

    /*
     * True if SD card is available on the device
     */
    @json.Exposed
    @json.JsonKey("sd_card_available")
    private Boolean sdCardAvailable;

    /*
     * True if sound is enabled
     */
    @json.Exposed
    @json.JsonKey("sound_enabled")
    private Boolean soundEnabled;

    public ExtensionInfo(Boolean sideloadEnabled, Boolean sdCardAvailable, Boolean soundEnabled) {
        this.sideloadEnabled = sideloadEnabled;
        this.sdCardAvailable = sdCardAvailable;
        this.soundEnabled = soundEnabled;
    }

}
