/*
 * Holds config values for an ad request, mapped to snake_case JSON keys by Gson's SerializedName
 * annotations; one constructor sets all four fields.
 */
package app.ads.payload;

import java.util.List;

public class ConfigPayload {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("config_extension")
    public String       configExtension;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("ordinal_view")
    private Integer     ordinalView;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("precached_tokens")
    private List<String> precachedTokens;

    /*
     * The client SDK user agent
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("sdk_user_agent")
    private String      sdkUserAgent;

    /**
     * Stores each argument as passed, so the caller's list is shared rather than copied, and null
     * arguments stay null, which Gson's default settings leave out of the JSON.
     */
    public ConfigPayload(String configExtension, Integer ordinalView, List<String> precachedTokens, String sdkUserAgent) {
        this.configExtension = configExtension;
        this.ordinalView = ordinalView;
        this.precachedTokens = precachedTokens;
        this.sdkUserAgent = sdkUserAgent;
    }

}
