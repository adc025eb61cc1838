package service;

import app.ftp.model.SessionEvent;

/**
 * Session events from SessionMonitor, delivered on the monitor's handler thread.
 */
public interface ServiceStateListener {

    void onSessionOpened(SessionEvent session);

    void onSessionClosed(SessionEvent session);

    void onSessionsCleared();
}
