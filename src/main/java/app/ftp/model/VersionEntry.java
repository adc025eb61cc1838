package app.ftp.model;

/**
 * A version label with its release notes.
 */
public class VersionEntry {
    public String version;
    public String content;

    public VersionEntry(String version, String content) {
        this.version = version;
        this.content = content;
    }
}
