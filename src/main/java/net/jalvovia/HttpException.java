/*
 * Signals an HTTP failure as a checked IOException that carries a status code, optional detail
 * text and an optional cause; none of the constructors passes a message to the superclass.
 */
package net.jalvovia;

import java.io.IOException;

public class HttpException extends IOException {
    int statusCode;
    String detail;

    public HttpException(int statusCode) {
        super();
        this.statusCode = statusCode;
        this.detail = null;
    }

    public String getDetail() {
        return this.detail;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // Prints null for a missing detail or cause.
        return "HttpException(" + this.statusCode + "," + this.detail + "," + super.getCause() + ")";
    }

    public HttpException(int statusCode, String detail) {
        super();
        this.statusCode = statusCode;
        this.detail = detail;
    }

    public HttpException(int statusCode, String detail, Throwable cause) {
        super();
        this.statusCode = statusCode;
        this.detail = detail;
        // This works because super() leaves the cause unset, and initCause may be called only
        // once.
        this.initCause(cause);
    }
}
