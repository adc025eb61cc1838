/*
 * Drives the native-port switch on the home screen and checks the port-21 redirect, read back as
 * iptables rules from RootShell. With the nat table, switching on saves the NativePort preference,
 * and starting the server adds REDIRECT rules to its port while the service reports port 21.
 * Stopping the server clears the rules. With only the filter table, the switch turns itself off
 * and shows a failure dialog. A preference already saved true then leads to a toast, and the
 * server keeps its own port.
 */
package router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Arrays;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rootshell.RootShell;
import testing.App;
import util.AccessPathPrefs;

/** Port 21 redirected to the server through iptables, run by the stand-in root shell. */
@RunWith(RobolectricTestRunner.class)
public class NativePortTest {
    private MainActivity activity;

    @After
    public void tearDown() {
        // Steps.stop taps power only while the service runs, so no server or rules carry into the
        // next test.
        if (activity != null) Steps.stop(activity);
    }

    private static boolean nativePort() {
        return AccessPathPrefs.getBoolean(RuntimeEnvironment.getApplication(), "garnovan.ftpserver.NativePort");
    }

    private static boolean rules(String... expected) {
        try {
            // The match is exact and in order, so rules() with no arguments holds only once every
            // rule is gone, as awaited after stop.
            return RootShell.rules().equals(Arrays.asList(expected));
        } catch (java.io.IOException e) {
            // Wrapped so the check fits App.await's BooleanSupplier, which cannot throw
            // IOException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void switchOnRedirectsPort21UntilStop() throws Exception {
        RootShell.install();
        activity = App.launch();
        activity.findViewById(R.id.sw_native_port).performClick();
        App.await(NativePortTest::nativePort);
        int port = Steps.start(activity);

        String redirect = "-p tcp --dport 21 -j REDIRECT --to-port " + port;
        // Both chains send port 21 to the server's real port: PREROUTING for connections arriving
        // from outside, and OUTPUT on lo for connections made on the device itself.
        App.await(() -> rules("-A PREROUTING " + redirect, "-A OUTPUT -o lo " + redirect));
        App.await(() -> Steps.addresses(activity).contains(":21\n"));
        // The port reported is 21, not the free port typed on the home screen.
        assertEquals(21, App.service().getPort());

        activity.findViewById(R.id.btn_service_power).performClick();
        App.await(() -> rules());
    }

    @Test
    public void withoutTheNatTableTheSwitchIsRefusedAndTheServerKeepsItsPort() throws Exception {
        RootShell.install("filter");
        activity = App.launch();
        CompoundButton nativeSwitch = activity.findViewById(R.id.sw_native_port);
        nativeSwitch.performClick();
        // The switch is awaited rather than read at once, because the refusal arrives after the
        // click.
        App.await(() -> !nativeSwitch.isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_native_port_test_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(nativePort());

        // Saved on earlier: the rules cannot be added, so a toast tells and the server keeps its port.
        AccessPathPrefs.setBoolean(activity, "garnovan.ftpserver.NativePort", true);
        int port = Steps.start(activity);
        App.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                activity.getString(R.string.msg_native_port_open_failed, "")));
        App.await(() -> Steps.addresses(activity).contains(":" + port + "\n"));
        assertEquals(port, App.service().getPort());
    }
}
