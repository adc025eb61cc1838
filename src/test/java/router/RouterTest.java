/*
 * Tests router port forwarding through an IGD started by the test, and the public address from the
 * IP check. With open port on router on, starting the server maps its port and each passive port
 * as TCP to the device's first address. The home screen then lists the router's external address,
 * and stopping the server removes those mappings. A port the router already forwards to another
 * client stays closed for the app and outlives stop. PASV replies carry the address the IP check
 * answered with.
 */
package router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ftp.model.NetworkAddress;

import igd.StandInRouter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.tv.R;

import org.apache.commons.net.ftp.FTPClient;
import org.jupnp.support.model.PortMapping;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testing.App;

/** Router port mapping (the stand-in IGD) and the public address of the IP check. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private StandInRouter router;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (activity != null) Steps.stop(activity);
        if (router != null) router.stop();
    }

    /** How many of these TCP ports the router forwards, each to the same port of client. */
    private long mapped(String client, List<Integer> ports) {
        return router.mappings().stream().filter(m -> m.getInternalClient().equals(client)
                && m.getProtocol() == PortMapping.Protocol.TCP && m.getInternalPort().equals(m.getExternalPort())
                && ports.contains(m.getExternalPort().getValue().intValue())).count();
    }

    private static List<Integer> passivePorts() {
        List<Integer> ports = new ArrayList<>();
        // The passive ports come as a comma-and-space list, e.g. "2000, 2001" becomes [2000,
        // 2001]; each piece must be a plain integer.
        for (String port : App.service().getPassivePorts().split(", ")) ports.add(Integer.parseInt(port));
        return ports;
    }

    /** Turns "open port on router" on in the automation settings of the home screen. */
    private void openPortOnRouter() {
        activity = App.launch();
        // The switch sits in the dialog this row opens, and idling lets the dialog show before it
        // is searched.
        activity.findViewById(R.id.view_group_automation_more_settings).performClick();
        App.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.sw_auto_open_port_on_router).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        App.idle();
    }

    @Test
    public void startMapsThePortsAndShowsTheRoutersAddressUntilStop() throws Exception {
        router = StandInRouter.start("203.0.113.7");
        openPortOnRouter();
        int port = Steps.start(activity);

        // Steps.await is used because UPnP discovery and the screen's delayed refreshes need its
        // longer wait with the main looper's clock moving.
        Steps.await(() -> Steps.addresses(activity).contains("203.0.113.7:" + port));
        String host = App.service().getUniqueNetworkAddresses().get(0).host;
        List<Integer> ports = passivePorts();
        // The server's own port is forwarded too, so it joins the passive ports in the expected
        // set.
        ports.add(port);
        Steps.await(() -> mapped(host, ports) == ports.size());

        activity.findViewById(R.id.btn_service_power).performClick();
        // The mappings go after the tap rather than within it, so the count is awaited down to
        // zero.
        Steps.await(() -> mapped(host, ports) == 0);
    }

    @Test
    public void passiveRepliesCarryThePublicAddressOfTheIpCheck() throws Exception {
        activity = App.launch();
        int port = Steps.start(activity);
        FTPClient client = new FTPClient();
        client.connect("127.0.0.2", port);
        assertTrue(client.login("alice", "secret"));
        // Without it the reply names the address the client reached (127.0.0.2); the echo stand-in
        // answers the app with the address the app called it from.
        Steps.await(() -> {
            try {
                // PASV is retried until the IP check's answer is in use; the reply's
                // (h1,h2,h3,h4,p1,p2) starts with the host, hence the prefix test.
                client.pasv();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return client.getReplyString().contains("(127,0,0,1,");
        });
        client.disconnect();
    }

    @Test
    public void aRefusedMappingLeavesItsPortClosedAndStopRemovesOnlyTheAppsOwn() throws Exception {
        router = StandInRouter.start("203.0.113.7");
        int port = App.freePort();
        // The router already forwards this port to another host, so the app's request for the same
        // port is refused.
        router.mapFor("192.0.2.99", port);
        openPortOnRouter();
        Steps.start(activity, port);

        Steps.await(() -> Steps.addresses(activity).contains("203.0.113.7:" + port));
        String host = App.service().getUniqueNetworkAddresses().get(0).host;
        List<Integer> passives = passivePorts();
        Steps.await(() -> mapped(host, passives) == passives.size());
        NetworkAddress address = App.service().getUniqueNetworkAddresses().get(0);
        // The refused server port leaves portOpened false, while the passive ports still open.
        assertFalse(address.portOpened);
        assertTrue(address.passivePortOpened);

        activity.findViewById(R.id.btn_service_power).performClick();
        Steps.await(() -> mapped(host, passives) == 0);
        // The foreign mapping survives stop, because only the app's own mappings are removed.
        assertEquals(1, mapped("192.0.2.99", Collections.singletonList(port)));
    }
}
