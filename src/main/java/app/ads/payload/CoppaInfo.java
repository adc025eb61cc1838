/*
 * Wraps one COPPA flag, written by Gson under the key is_coppa.
 */
package app.ads.payload;

public class CoppaInfo {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("is_coppa")
    private boolean coppa;

    public CoppaInfo(boolean coppa) {
        this.coppa = coppa;
    }

}
