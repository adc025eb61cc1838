package igd;

import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the network Android gives the app's UPnP code (jUPnP's Android configuration):
 * where Robolectric hosts the app, that network is loopback (LoopbackNetwork), so no multicast or
 * other UPnP packet leaves this machine. Registered in robolectric.properties (shadows=).
 */
@Implements(AndroidUpnpServiceConfiguration.class)
public class ShadowUpnpConfiguration {

    @Implementation
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new LoopbackNetwork(streamListenPort, multicastResponsePort);
    }
}
