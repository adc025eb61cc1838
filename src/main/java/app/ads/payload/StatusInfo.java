/*
 * Wraps one status string, written by Gson under the key status; the field is public and can
 * change after construction.
 */
package app.ads.payload;

public class StatusInfo {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("status")
    public String status;

    public StatusInfo(String status) {
        this.status = status;
    }

}
