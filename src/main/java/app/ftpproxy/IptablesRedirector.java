/*
 * A background thread that adds two iptables NAT REDIRECT rules through the shell, moving TCP
 * traffic for port to redirectPort. One rule catches traffic from other hosts in PREROUTING, the
 * other the device's own loopback traffic in OUTPUT. The constructor starts the thread, and the
 * result is posted to the Handler, so the callback runs on the constructing thread. removeRules
 * deletes the same two rules and interrupts the thread.
 */
package app.ftpproxy;

import android.os.Handler;
import android.util.Pair;

import util.ShellUtils;

public class IptablesRedirector extends Thread {

    public interface Callback {
        void onResult(boolean success, String errorMessage);
    }

    private final int port;
    private final int redirectPort;

    /**
     * Created with no Looper argument, so it binds to the constructing thread, which must have a
     * Looper.
     */
    private final Handler handler = new Handler();

    private final Callback callback;

    public IptablesRedirector(int port, int redirectPort, Callback callback) {
        this.port = port;
        this.redirectPort = redirectPort;
        this.callback = callback;

        // Runs last, after all fields are assigned, so run sees final values.
        start();
    }

    private boolean hasRedirectRule() {
        Pair<String, String> result = ShellUtils.runCommand("iptables -L -t nat");

        // Succeeds if the redirect port number appears anywhere in the NAT listing text; the rule
        // itself is not parsed.
        return result != null && result.first != null && result.first.contains("" + redirectPort);
    }

    private void notifySuccess() {
        callback.onResult(true, null);
    }

    private void notifyFailure() {
        // Failure without an exception carries an empty message, unlike notifyError, whose message
        // may be null.
        callback.onResult(false, "");
    }

    private void notifyError(Exception e) {
        callback.onResult(false, e.getMessage());
    }

    /**
     * Deletes rules matching those run adds. The same port pair must be used or nothing matches.
     */
    public void removeRules() {
        String rule1 = "iptables -t nat -D PREROUTING -p tcp --dport " + port + " -j REDIRECT --to-port " + redirectPort;
        ShellUtils.runCommand(rule1);

        String rule2 = "iptables -t nat -D OUTPUT -o lo -p tcp --dport " + port + " -j REDIRECT --to-port " + redirectPort;
        ShellUtils.runCommand(rule2);

        interrupt();
    }

    @Override
    public void run() {
        try {
            String rule1 = "iptables -t nat -A PREROUTING -p tcp --dport " + port + " -j REDIRECT --to-port " + redirectPort;
            ShellUtils.runCommand(rule1);

            String rule2 = "iptables -t nat -A OUTPUT -o lo -p tcp --dport " + port + " -j REDIRECT --to-port " + redirectPort;
            ShellUtils.runCommand(rule2);

            if (hasRedirectRule())
                handler.post(this::notifySuccess);
            else
                handler.post(this::notifyFailure);

        } catch (Exception e) {
            // Undoes any rule already added before the error is reported.
            removeRules();

            handler.post(() -> notifyError(e));
        }
    }

}
