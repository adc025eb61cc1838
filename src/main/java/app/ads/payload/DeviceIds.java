package app.ads.payload;

/**
 * Identifier pair that DeviceInfo serializes under its "amazon" or "android" key.
 */
public class DeviceIds {

    @json.Exposed
    @json.JsonKey("android_id")
    public String androidId;

    @json.Exposed
    @json.JsonKey("app_set_id")
    public String appSetId;

}
