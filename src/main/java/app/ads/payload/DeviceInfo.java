/*
 * Collects device settings and identifiers into one Gson-serialized object. It nests DeviceIds
 * twice, under the amazon and android keys, and an ExtensionInfo under extension. Every field is a
 * boxed or object type set once by the constructor, so any value passed as null is left out of the
 * JSON under Gson's default settings.
 */
package app.ads.payload;

public class DeviceInfo {

    /*
     * True if battery saver is enabled
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("battery_saver_enabled")
    private Boolean     batterySaverEnabled;

    /*
     * Device language
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("language")
    private String      language;

    /*
     * Device timezone
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("time_zone")
    private String      timeZone;

    /*
     * Audio volume level
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("volume_level")
    private Double      volumeLevel;
    
    /**
     * Serialized under the key ifa, holding whatever string the constructor receives.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("ifa")
    private String      ifa;

    /*
     * Amazon device identifiers
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("amazon")
    private DeviceIds   amazon;

    /*
     * Android device identifiers
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("android")
    private DeviceIds   android;

    /**
     * Nested object whose three flags appear inside an extension JSON object.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("extension")
    private ExtensionInfo extension;

    /**
     * Stores every argument as passed, with no checks or range limits. amazon and android share
     * the DeviceIds type, but each becomes its own nested JSON object.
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
