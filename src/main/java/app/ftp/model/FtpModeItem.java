package app.ftp.model;

/**
 * Pairs a spinner label with the FTP variant it selects.
 */
public class FtpModeItem {
    public String label;
    public FtpProtocol protocol;
    public FtpModeItem(String label, FtpProtocol protocol) {
        this.label = label;
        this.protocol = protocol;
    }

    public enum FtpProtocol {
        FTP,
        FTPS,
        FTPES
    }
}
