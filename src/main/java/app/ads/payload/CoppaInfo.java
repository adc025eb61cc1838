package app.ads.payload;

/**
 * Primitive boolean, so "is_coppa" is always true or false, never null.
 */
public class CoppaInfo {

    @json.Exposed
    @json.JsonKey("is_coppa")
    private boolean coppa;

    public CoppaInfo(boolean coppa) {
        this.coppa = coppa;
    }

}
