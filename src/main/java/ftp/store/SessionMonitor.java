/*
 * Keeps one process-wide list of FTP sessions, one entry per pair of IP address and username, each
 * with a connection count, and tells registered ServiceStateListener objects when sessions open,
 * close or are cleared. Each change to the list is made while holding the list's lock, and then
 * posts a Message (what 0 opened, 1 closed, 2 cleared) to SessionEventHandler, so listeners are
 * called later from the handler's looper rather than inside the lock.
 */
package ftp.store;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import service.ServiceStateListener;

import app.ftp.model.SessionEvent;
import app.ftp.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class SessionMonitor {

    /**
     * Created when the class loads, so the no-argument Handler constructor binds the handler to
     * the looper of whichever thread first loads this class.
     */
    private static SessionMonitor instance = new SessionMonitor();
    private final SessionEventHandler handler;
    private final List<SessionEvent> sessions = new ArrayList<>();
    /**
     * The same list object is handed to the handler, so changes from addListener and
     * removeListener show up in messages handled afterwards.
     */
    private List<ServiceStateListener> listeners = new ArrayList<>();

    private SessionMonitor(){
        handler = new SessionEventHandler(listeners);
    }

    public static SessionMonitor getInstance() {
        return instance;
    }

    public void addOrUpdateSession(SessionEvent item) {
        if(item == null) return; // Ignore invalid session
        synchronized (sessions){
            boolean contained = false;
            // Defaults to the argument so the opened message carries the new item when nothing
            // matches.
            SessionEvent existingItem = item;
            for(SessionEvent s : sessions){
                if(s.getIpAddress().equals(item.getIpAddress()) && s.getAccount().getUsername().equals(item.getAccount().getUsername())){
                    contained = true;
                    existingItem = s;
                    existingItem.incrementConnections();
                    break;
                }
            }
            if(!contained){
                // Inserting at index 0 keeps the list newest first.
                sessions.add(0, item);
            }
            Message msg = new Message();
            msg.what = 0;
            msg.obj = existingItem;
            handler.sendMessage(msg);
        }
    }

    public void addListener(ServiceStateListener listener){
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearSessions() {
        synchronized (sessions) {
            sessions.clear();
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * Counts entries, not connections: "anna" on two IPs gives 2 even if one IP holds three
     * connections. A null or empty name returns 0 without taking the lock.
     */
    public int countSessions(String username) {
        int count = 0;
        if(!TextUtils.isEmpty(username))
            synchronized (sessions) {
                for (SessionEvent s : sessions) {
                    if (s.getAccount().getUsername().equals(username)) {
                        count++;
                    }
                }
            }
        return count;
    }

    public List<SessionEvent> getSessions() {
        synchronized (sessions) {
            // The copy is taken under the lock so callers can iterate over it without holding the
            // lock.
            return new ArrayList<>(sessions);
        }
    }

    /**
     * The handler copies the listener list only when it handles the message, and that list is
     * already empty by then, so no listener receives onSessionsCleared from this call.
     */
    public void clearAll() {
        listeners.clear();
        clearSessions();
    }

    /**
     * The entry is dropped once its count is zero or below, but the closed message goes out either
     * way with that entry. If nothing matches, no message is sent.
     */
    public void removeSession(String ipAddress, UserAccount account) {
        synchronized (sessions){
            for(SessionEvent s : sessions){
                if(s.getIpAddress().equals(ipAddress) && s.getAccount().getUsername().equals(
                        account.getUsername())){
                    s.decrementConnections();
                    if(s.getConnectionCount()<=0) {
                        sessions.remove(s);
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = s;
                    handler.sendMessage(msg);
                    // Leaving the loop right after a possible remove stops the for-each iterator
                    // from advancing over a changed list, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    public void removeListener(ServiceStateListener listener){
        listeners.remove(listener);
    }

    /**
     * Turns message codes into listener calls. An exception from a listener is swallowed, which
     * also stops that message from reaching the listeners after it.
     */
    @SuppressLint("HandlerLeak")
    private class SessionEventHandler extends Handler{

        private List<ServiceStateListener> listeners;

        SessionEventHandler(List<ServiceStateListener> listeners){
            this.listeners = listeners;
        }

        @Override
        public void handleMessage(Message msg) {
            try{
                // The snapshot lets a callback add or remove listeners without disturbing this
                // loop.
                List<ServiceStateListener> listeners = new ArrayList<>(this.listeners);
                switch (msg.what){
                    case 0:
                        // Session opened or reused
                        for(ServiceStateListener listener : listeners){
                            if (listener != null){
                                listener.onSessionOpened((SessionEvent) msg.obj);
                            }
                        }
                        break;
                    case 1:
                        // Session connection closed
                        for(ServiceStateListener listener : listeners){
                            if (listener != null){
                                listener.onSessionClosed((SessionEvent) msg.obj);
                            }
                        }
                        break;
                    case 2:
                        // Clear all sessions
                        for(ServiceStateListener listener : listeners){
                            if (listener != null){
                                listener.onSessionsCleared();
                            }
                        }
                        break;
                }
            }
            catch (Exception e){/*Ignore*/}
        }
    }
}
