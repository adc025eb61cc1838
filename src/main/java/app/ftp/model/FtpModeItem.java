package app.ftp.model;

/**
 * Pairs a host with the FTP variant used to reach it.
 */
public class FtpModeItem {
    public String host;
    public FtpProtocol protocol;
    public FtpModeItem(String host, FtpProtocol protocol) {
        this.host = host;
        this.protocol = protocol;
    }

    public enum FtpProtocol {
        FTP,
        FTPS,
        FTPES
    }
}
