/*
 * An Apache FtpServer ftplet that forwards session and command events to FtpCommandListener
 * objects. Connect, disconnect, login and before-command events pass straight through. After each
 * command, listeners first get afterCommand. For commands that create, delete, rename or transfer
 * files, they then get afterReply with the resolved FtpFile and whether the reply code matched the
 * success code expected for that command. Only the constructor fills the listener list, so it
 * holds at most one listener.
 */
package app.ftpproxy;

import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.log4j.LogManager;
import org.apache.ftpserver.ftplet.FtpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FtpCommandDispatcher extends DefaultFtplet {

    /**
     * Private and filled only by the constructor; every callback loops over it in insertion order.
     */
    private List<FtpCommandListener> listeners = new ArrayList<FtpCommandListener>();

    private Logger logger = LogManager.getLogger(getClass().getSimpleName());

    public FtpCommandDispatcher(FtpCommandListener listener) {
        super();
        logger.setLevel(Level.ERROR);

        // A null listener is skipped, leaving the list empty so every event is a no-op for
        // listeners.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Any exception from the file system view is swallowed and yields null, so listeners must
     * accept a null ftpFile.
     */
    private FtpFile resolveFile(FtpSession session, String fileName) {
        FtpFile ftpFile = null;

        try {
            ftpFile = session.getFileSystemView().getFile(fileName);

        } catch (Exception e) {
            // ignore
        }

        return ftpFile;
    }

    @Override
    public FtpletResult onConnect(FtpSession session) {
        for (FtpCommandListener listener : listeners)
            listener.onConnect(session);

        return null;
    }

    @Override
    public FtpletResult onDisconnect(FtpSession session) {
        for (FtpCommandListener listener : listeners)
            listener.onDisconnect(session);

        return null;
    }

    @Override
    public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
        for (FtpCommandListener listener : listeners)
            listener.beforeCommand(session, request);

        return super.beforeCommand(session, request);
    }

    @Override
    public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
        // Upper-casing lets lower- or mixed-case commands such as "stor" reach the same switch
        // cases.
        String command = request.getCommand().toUpperCase();

        // Listeners' afterCommand runs here, after the command has run and its reply exists.
        for (FtpCommandListener listener: listeners)
            listener.afterCommand(session, request, reply);

        // Each case pairs a command with the reply code that means it succeeded. STOR answered
        // with 226 reports success, while STOR answered with 550 reports failure. Commands not
        // listed, such as LIST, get no afterReply call.
        switch (command) {
            case "MKD":
                notifyAfterReply(session, request, reply, FtpReply.REPLY_257_PATHNAME_CREATED);
                break;
            case "DELE":
            case "RMD":
            case "RNTO":
                notifyAfterReply(session, request, reply, FtpReply.REPLY_250_REQUESTED_FILE_ACTION_OKAY);
                break;
            case "APPE":
            case "RETR":
            case "STOR":
            case "STOU":
                notifyAfterReply(session, request, reply, FtpReply.REPLY_226_CLOSING_DATA_CONNECTION);
                break;
            case "RNFR":
                // RNFR succeeds with 350 because the rename stays pending until RNTO arrives.
                notifyAfterReply(session, request, reply, FtpReply.REPLY_350_REQUESTED_FILE_ACTION_PENDING_FURTHER_INFORMATION);
                break;
        }

        // Returns the base class result, so listeners can't change how the server goes on.
        return super.afterCommand(session, request, reply);
    }

    @Override
    public FtpletResult onLogin(FtpSession session, FtpRequest request) {
        for (FtpCommandListener listener : listeners)
            listener.onLogin(session, request);

        return null;
    }

    /**
     * The file is resolved from the raw argument after the command ran. For DELE or RMD it may
     * name a path that no longer exists, and for RNTO it is the new name.
     */
    public void notifyAfterReply(FtpSession session, FtpRequest request, FtpReply reply, int replyCode) {
        FtpFile ftpFile = resolveFile(session, request.getArgument());

        for (FtpCommandListener listener : listeners)
            listener.afterReply(session, request, reply, ftpFile, reply.getCode() == replyCode);
    }

}
