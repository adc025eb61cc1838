package app.ads.payload;

/**
 * Boxed Booleans, so each flag can be left null when unknown.
 */
public class ExtensionInfo {

    /*
     * True if sideloading is enabled
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("is_sideload_enabled")
    private Boolean sideloadEnabled;

    /*
     * True if SD card is available on the device
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("sd_card_available")
    private Boolean sdCardAvailable;

    /*
     * True if sound is enabled
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("sound_enabled")
    private Boolean soundEnabled;

    public ExtensionInfo(Boolean sideloadEnabled, Boolean sdCardAvailable, Boolean soundEnabled) {
        this.sideloadEnabled = sideloadEnabled;
        this.sdCardAvailable = sdCardAvailable;
        this.soundEnabled = soundEnabled;
    }

}
