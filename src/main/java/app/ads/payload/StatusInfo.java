package app.ads.payload;

/**
 * Status-only entry; PrivacyRegulations uses it for "ccpa".
 */
public class StatusInfo {

    @json.Exposed
    @json.JsonKey("status")
    public String status;

    public StatusInfo(String status) {
        this.status = status;
    }

}
