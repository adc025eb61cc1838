package app.ftp.model;

/**
 * A host together with its port, kept as text rather than a number.
 */
public class VersionEntry {
    public String host;
    public String port;

    public VersionEntry(String host, String port) {
        this.host = host;
        this.port = port;
    }
}
