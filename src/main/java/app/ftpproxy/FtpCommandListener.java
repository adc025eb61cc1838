package app.ftpproxy;

import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpFile;

/**
 * Callbacks from FtpCommandDispatcher; afterReply fires only for the commands it checks.
 */
public interface FtpCommandListener {

    void onConnect(FtpSession session);

    void onDisconnect(FtpSession session);

    void onSessionCommand(FtpSession session, FtpRequest request);

    void beforeCommand(FtpSession session, FtpRequest request, FtpReply reply);

    void onRequest(FtpSession session, FtpRequest request);

    void afterReply(FtpSession session, FtpRequest request, FtpReply reply, FtpFile ftpFile, boolean isSuccessful);

}
