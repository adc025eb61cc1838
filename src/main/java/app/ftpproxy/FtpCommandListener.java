/*
 * Callback contract for FtpCommandDispatcher. Each method matches one ftplet event, except
 * afterReply, which reports file-changing and transfer commands with a possibly null file and a
 * success flag.
 */
package app.ftpproxy;

import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpFile;

public interface FtpCommandListener {

    void onConnect(FtpSession session);

    void onDisconnect(FtpSession session);

    void beforeCommand(FtpSession session, FtpRequest request);

    void afterCommand(FtpSession session, FtpRequest request, FtpReply reply);

    void onLogin(FtpSession session, FtpRequest request);

    void afterReply(FtpSession session, FtpRequest request, FtpReply reply, FtpFile ftpFile, boolean isSuccessful);

}
