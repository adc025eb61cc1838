/*
 * Groups the three privacy signals sent with a request, each as a nested object: CCPA as a bare
 * StatusInfo, GDPR as a ResponseStatus with source, version and timestamp, and COPPA as a
 * CoppaInfo.
 */
package app.ads.payload;

public class PrivacyRegulations {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("ccpa")
    private StatusInfo ccpa;
    
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("gdpr")
    private ResponseStatus gdpr;
    
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("coppa")
    private CoppaInfo coppa;

    public PrivacyRegulations(StatusInfo ccpa, ResponseStatus gdpr,
                              CoppaInfo coppa) {
        this.ccpa = ccpa;
        this.gdpr = gdpr;
        this.coppa = coppa;
    }

}
