package app.ads.payload;

import java.util.List;

/**
 * configExtension is public while the other fields are set only through the constructor.
 */
public class ConfigPayload {

    @json.Exposed
    @json.JsonKey("config_extension")
    public String       configExtension;

    @json.Exposed
    @json.JsonKey("ordinal_view")
    private Integer     ordinalView;

    @json.Exposed
    @json.JsonKey("precached_tokens")
    private List<String> precachedTokens;

    /*
     * The client SDK user agent
     */
    @json.Exposed
    @json.JsonKey("sdk_user_agent")
    private String      sdkUserAgent;

    /**
     * The token list is stored as given, so later changes by the caller show up in this payload.
     */
    public ConfigPayload(String configExtension, Integer ordinalView, List<String> precachedTokens, String sdkUserAgent) {
        this.configExtension = configExtension;
        this.ordinalView = ordinalView;
        this.precachedTokens = precachedTokens;
        this.sdkUserAgent = sdkUserAgent;
    }

}
