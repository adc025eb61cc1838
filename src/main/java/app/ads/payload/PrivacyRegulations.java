package app.ads.payload;

/**
 * Consent state per regulation; only "gdpr" carries source, message version and timestamp.
 */
public class PrivacyRegulations {

    @json.Exposed
    @json.JsonKey("ccpa")
    private StatusInfo ccpa;
    
    @json.Exposed
    @json.JsonKey("gdpr")
    private ResponseStatus gdpr;
    
    @json.Exposed
    @json.JsonKey("coppa")
    private CoppaInfo coppa;

    public PrivacyRegulations(StatusInfo ccpa, ResponseStatus gdpr,
                              CoppaInfo coppa) {
        this.ccpa = ccpa;
        this.gdpr = gdpr;
        this.coppa = coppa;
    }

}
