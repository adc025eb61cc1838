package app.ftp.server;

import cd.n_2;

import fd.i_2;
import fd.j_2;
import fd.l_2;

import java.io.IOException;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.MdcInjectionFilter;

/**
 * Forwards MINA IoHandler callbacks to delegate. Every event wraps the IoSession in a new j_2
 * bound to listener, and no wrapper is kept between events.
 */
public class SessionEventHandler extends IoHandlerAdapter {

    private i_2 delegate;
    private final l_2 listener;

    public SessionEventHandler(l_2 listener, i_2 delegate) {
        this.listener = listener;
        this.delegate = delegate;
    }

    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable) {
        j_2 session = new j_2(ioSession, listener);
        delegate.e(session, throwable);
    }

    @Override
    public void messageReceived(IoSession ioSession, Object message) throws IOException {
        j_2 session = new j_2(ioSession, listener);
        // The decoded line reaches the request only in its string form.
        fd.d_2 request = new fd.d_2(message.toString());
        delegate.g(session, request);
    }

    @Override
    public void messageSent(IoSession ioSession, Object message) {
        j_2 session = new j_2(ioSession, listener);
        // Outgoing messages must be n_2. Any other type written to the session throws
        // ClassCastException here.
        delegate.a(session, (n_2) message);
    }

    @Override
    public void sessionClosed(IoSession ioSession) {
        j_2 session = new j_2(ioSession, listener);
        delegate.b(session);
    }

    @Override
    public void sessionCreated(IoSession ioSession) {
        j_2 session = new j_2(ioSession, listener);
        // Stores session.o() under the MDC key "session" before the delegate runs. Log lines from
        // creation onward then carry the session value.
        MdcInjectionFilter.setProperty(ioSession, "session", session.o().toString());
        delegate.h(session);
    }

    @Override
    public void sessionIdle(IoSession ioSession, IdleStatus status) {
        j_2 session = new j_2(ioSession, listener);
        delegate.c(session, status);
    }

    @Override
    public void sessionOpened(IoSession ioSession) {
        j_2 session = new j_2(ioSession, listener);
        delegate.f(session);
    }
}
