/*
 * Holds the result of one HTTP exchange: body, text encoding, MIME type, status code, reason
 * phrase, and whether the response came from cache or over a secure connection, plus optionally
 * the URL and retry count. Every field is final and set only in a constructor, and only getters
 * are exposed, so an instance never changes once built.
 */
package net.jalvovia;

public class HttpResponse {
    private final String url;
    private final String mimeType;
    private final boolean cached;
    private final int statusCode;
    private final String body;
    private final String reason;
    private final boolean secure;
    private final String encoding;
    private final int retries;

    public String getUrl() {
        return url;
    }


    public String getMimeType() {
        return mimeType;
    }


    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public String getReason() {
        return reason;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isCached() {
        return cached;
    }


    public boolean isSecure() {
        return secure;
    }

    /**
     * This short form leaves the URL unset, so getUrl returns null and getRetries returns 0.
     */
    public HttpResponse(String body, String encoding, String mimeType, String reason, int statusCode, boolean cached, boolean secure) {
        this.url = null;
        this.mimeType = mimeType;
        this.cached = cached;
        this.statusCode = statusCode;
        this.body = body;
        this.reason = reason;
        this.secure = secure;
        this.encoding = encoding;
        this.retries = 0;
    }

    /**
     * The parameter order differs from the field order, and the first four parameters (body,
     * encoding, mimeType, reason) are all Strings, so passing them in the wrong order still
     * compiles.
     */
    public HttpResponse(String body,String encoding, String mimeType, String reason, int statusCode, boolean cached, boolean secure, String url, int retries) {
        this.url = url;
        this.mimeType = mimeType;
        this.cached = cached;
        this.statusCode = statusCode;
        this.body = body;
        this.reason = reason;
        this.secure = secure;
        this.encoding = encoding;
        this.retries = retries;
    }
}
