package app.ftp.model;

import net.Connection;

public class NetworkAddress {
    public boolean anonymous;
    public String username;
    public String password;
    public boolean secure;
    public boolean passive;
    /**
     * Stays -1 until assigned. The constructor also leaves username, secure and passive at their
     * defaults.
     */
    public int timeout = -1;
    public int port;
    public Connection.SecurityMode security;


    public NetworkAddress(boolean anonymous, String password, int port, Connection.SecurityMode security) {
        this.anonymous = anonymous;
        this.password = password;
        this.port = port;
        this.security = security;
    }

}
