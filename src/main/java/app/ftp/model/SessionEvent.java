package app.ftp.model;

import cd.p_2;

import java.util.Date;

/**
 * A connected session. refCount starts at 1 and is changed only through acquire and release.
 */
public class SessionEvent {
    private String token;
    private UserAccount user;
    private Date connectedAt;
    private int refCount;
    private p_2 config;

    public SessionEvent(String token, UserAccount user, Date connectedAt, p_2 config) {
        this.token = token;
        this.user = user;
        this.connectedAt = connectedAt;
        this.config = config;
        refCount = 1;
    }

    /**
     * Not clamped, so more releases than acquires drive the count below zero.
     */
    public void release() {
        refCount--;
    }

    public int getRefCount() {
        return refCount;
    }

    public String getToken() {
        return token;
    }

    public Date getConnectedAt() {
        return connectedAt;
    }

    public UserAccount getUser() {
        return user;
    }

    public void acquire() {
        refCount++;
    }
}
