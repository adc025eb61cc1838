package app.ftp.server;

import org.apache.ftpserver.ftplet.FtpReply;

import org.apache.ftpserver.impl.DefaultFtpRequest;
import org.apache.ftpserver.impl.FtpHandler;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.MdcInjectionFilter;

/**
 * Forwards MINA IoHandler callbacks to delegate. Every event wraps the IoSession in a new FtpIoSession
 * bound to context, and no wrapper is kept between events.
 */
public class SessionEventHandler extends IoHandlerAdapter {

    private FtpHandler delegate;
    private final FtpServerContext context;

    public SessionEventHandler(FtpServerContext context, FtpHandler delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        delegate.exceptionCaught(session, throwable);
    }

    @Override
    public void messageReceived(IoSession ioSession, Object message) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        // The decoded line reaches the request only in its string form.
        DefaultFtpRequest request = new DefaultFtpRequest(message.toString());
        delegate.messageReceived(session, request);
    }

    @Override
    public void messageSent(IoSession ioSession, Object message) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        // Outgoing messages must be FtpReply. Any other type written to the session throws
        // ClassCastException here.
        delegate.messageSent(session, (FtpReply) message);
    }

    @Override
    public void sessionClosed(IoSession ioSession) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        delegate.sessionClosed(session);
    }

    @Override
    public void sessionCreated(IoSession ioSession) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        // Stores session.getSessionId() under the MDC key "session" before the delegate runs. Log lines from
        // creation onward then carry the session value.
        MdcInjectionFilter.setProperty(ioSession, "session", session.getSessionId().toString());
        delegate.sessionCreated(session);
    }

    @Override
    public void sessionIdle(IoSession ioSession, IdleStatus status) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        delegate.sessionIdle(session, status);
    }

    @Override
    public void sessionOpened(IoSession ioSession) throws Exception {
        FtpIoSession session = new FtpIoSession(ioSession, context);
        delegate.sessionOpened(session);
    }
}
