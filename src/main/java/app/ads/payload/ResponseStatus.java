/*
 * Describes a consent status with its source, message version and timestamp, written by Gson under
 * snake_case keys. Equality compares all four fields, so two instances match only when every value
 * is equal.
 */
package app.ads.payload;

public class ResponseStatus {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("status")
    private String status;
    
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("source")
    private String source;
    
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("message_version")
    private String messageVersion;
    
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("timestamp")
    private Long timestamp;

    /**
     * The version argument is stored in messageVersion, which is written under the key
     * message_version.
     */
    public ResponseStatus(String status, String source, String version,
                          Long timestamp) {
        this.status = status;
        this.source = source;
        this.messageVersion = version;
        this.timestamp = timestamp;
    }

    /**
     * Calls equals on this object's own fields, so all four must be set here. A null field on the
     * other object just compares unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a ResponseStatus.
        if (other == null || getClass() != other.getClass()) return false;

        ResponseStatus that = (ResponseStatus) other;

        if (!status.equals(that.status)) return false;
        if (!source.equals(that.source)) return false;
        if (!messageVersion.equals(that.messageVersion)) return false;
        return timestamp.equals(that.timestamp);
    }

}
