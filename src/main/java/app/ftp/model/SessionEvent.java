package app.ftp.model;

import org.apache.ftpserver.ftplet.FtpSession;

import java.util.Date;

/**
 * A connected session. refCount starts at 1 and is changed only through incrementConnections and
 * decrementConnections.
 */
public class SessionEvent {
    private String ipAddress;
    private UserAccount user;
    private Date connectedAt;
    private int refCount;
    private FtpSession session;

    public SessionEvent(String ipAddress, UserAccount user, Date connectedAt, FtpSession session) {
        this.ipAddress = ipAddress;
        this.user = user;
        this.connectedAt = connectedAt;
        this.session = session;
        refCount = 1;
    }

    /**
     * Not clamped, so more decrements than increments drive the count below zero.
     */
    public void decrementConnections() {
        refCount--;
    }

    public int getConnectionCount() {
        return refCount;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Date getConnectedAt() {
        return connectedAt;
    }

    public UserAccount getAccount() {
        return user;
    }

    public void incrementConnections() {
        refCount++;
    }
}
