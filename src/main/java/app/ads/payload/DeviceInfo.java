package app.ads.payload;

/**
 * Device snapshot for the request payload; boxed types let unknown values stay null.
 */
public class DeviceInfo {

    /*
     * True if battery saver is enabled
     */
    @json.Exposed
    @json.JsonKey("battery_saver_enabled")
    private Boolean     batterySaverEnabled;

    /*
     * Device language
     */
    @json.Exposed
    @json.JsonKey("language")
    private String      language;

    /*
     * Device timezone
     */
    @json.Exposed
    @json.JsonKey("time_zone")
    private String      timeZone;

    /*
     * Audio volume level
     */
    @json.Exposed
    @json.JsonKey("volume_level")
    private Double      volumeLevel;
    
    /**
     * Advertising identifier; not tied to the DeviceIds entries below.
     */
    @json.Exposed
    @json.JsonKey("ifa")
    private String      ifa;

    /*
     * Amazon device identifiers
     */
    @json.Exposed
    @json.JsonKey("amazon")
    private DeviceIds   amazon;

    /*
     * Android device identifiers
     */
    @json.Exposed
    @json.JsonKey("android")
    private DeviceIds   android;

    @json.Exposed
    @json.JsonKey("extension")
    private ExtensionInfo extension;

    /**
     * Argument order matches the field order; the three Boolean or String pairs are easy to swap.
     */
    public DeviceInfo(Boolean batterySaverEnabled, String language, String timeZone, Double volumeLevel,
               String ifa, DeviceIds amazon, DeviceIds android,
               ExtensionInfo extension) {
        this.batterySaverEnabled = batterySaverEnabled;
        this.language = language;
        this.timeZone = timeZone;
        this.volumeLevel = volumeLevel;
        this.ifa = ifa;
        this.amazon = amazon;
        this.android = android;
        this.extension = extension;
    }

}
