/*
 * Holds two device identifiers as public fields set directly; both stay null until assigned.
 */
package app.ads.payload;

public class DeviceIds {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("android_id")
    public String androidId;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("app_set_id")
    public String appSetId;

}
