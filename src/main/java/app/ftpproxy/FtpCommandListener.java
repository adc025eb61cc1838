package app.ftpproxy;

import ftp.FtpClientSession;
import ftp.FtpCommandReply;
import ftp.FtpCommandRequest;
import ftp.FtpFileEntry;

/**
 * Callbacks from FtpCommandDispatcher; afterReply fires only for the commands it checks.
 */
public interface FtpCommandListener {

    void onConnect(FtpClientSession session);

    void onDisconnect(FtpClientSession session);

    void onSessionCommand(FtpClientSession session, FtpCommandRequest request);

    void beforeCommand(FtpClientSession session, FtpCommandRequest request, FtpCommandReply reply);

    void onRequest(FtpClientSession session, FtpCommandRequest request);

    void afterReply(FtpClientSession session, FtpCommandRequest request, FtpCommandReply reply, FtpFileEntry ftpFile, boolean isSuccessful);

}
