package app.ftpproxy;

import ftp.FtpClientSession;
import ftp.FtpCommandReply;
import ftp.FtpCommandRequest;
import ftp.FtpEventAdapter;
import ftp.FtpFileEntry;
import ftp.FtpHandlerResult;
import logging.LogProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Fans FTP server events out to listeners and reports, for selected commands, whether the reply
 * had the expected success code.
 */
public class FtpCommandDispatcher extends FtpEventAdapter {

    private List<FtpCommandListener> listeners = new ArrayList<FtpCommandListener>();

    private Logger logger = LogProvider.getLogger(getClass().getSimpleName());

    public FtpCommandDispatcher(FtpCommandListener listener) {
        super();
        // Only errors from this class are logged.
        logger.setLevel(Level.ERROR);

        // Null and duplicate listeners are ignored, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Returns null when the file can't be resolved; any lookup exception is swallowed.
     */
    private FtpFileEntry resolveFile(FtpClientSession session, String fileName) {
        FtpFileEntry ftpFile = null;

        try {
            ftpFile = session.getFileSystem().getFile(fileName);

        } catch (Exception e) {
            // ignore
        }

        return ftpFile;
    }

    @Override
    public FtpHandlerResult onConnect(FtpClientSession session) {
        for (FtpCommandListener listener : listeners)
            listener.onConnect(session);

        return null;
    }

    @Override
    public FtpHandlerResult onDisconnect(FtpClientSession session) {
        for (FtpCommandListener listener : listeners)
            listener.onDisconnect(session);

        return null;
    }

    @Override
    public FtpHandlerResult beforeCommand(FtpClientSession session, FtpCommandRequest request) {
        for (FtpCommandListener listener : listeners)
            listener.onSessionCommand(session, request);

        return super.beforeCommand(session, request);
    }

    @Override
    public FtpHandlerResult afterCommand(FtpClientSession session, FtpCommandRequest request, FtpCommandReply reply) {
        // Upper-cased so commands match the cases below regardless of client casing.
        String command = request.getCommand().toUpperCase();

        // Listeners' beforeCommand runs here, after the command has run and its reply exists.
        for (FtpCommandListener listener: listeners)
            listener.beforeCommand(session, request, reply);

        // Expected success codes: 257 directory created, 250 file action done, 226 transfer
        // complete, 350 pending RNTO. Other commands get no afterReply.
        switch (command) {
            case "MKD":
                sendReply(session, request, reply, 257);
                break;
            case "DELE":
            case "RMD":
            case "RNTO":
                sendReply(session, request, reply, 250);
                break;
            case "APPE":
            case "RETR":
            case "STOR":
            case "STOU":
                sendReply(session, request, reply, 226);
                break;
            case "RNFR":
                sendReply(session, request, reply, 350);
                break;
        }

        return super.afterCommand(session, request, reply);
    }

    @Override
    public FtpHandlerResult onRequest(FtpClientSession session, FtpCommandRequest request) {
        for (FtpCommandListener listener : listeners)
            listener.onRequest(session, request);

        return null;
    }

    /**
     * Success means the reply code equals replyCode exactly; e.g. STOR answered 550 reports false.
     * ftpFile may be null.
     */
    public void sendReply(FtpClientSession session, FtpCommandRequest request, FtpCommandReply reply, int replyCode) {
        FtpFileEntry ftpFile = resolveFile(session, request.getArgument());

        for (FtpCommandListener listener : listeners)
            listener.afterReply(session, request, reply, ftpFile, reply.getCode() == replyCode);
    }

}
