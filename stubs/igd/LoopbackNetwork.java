package igd;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;

/**
 * Stand-in for the device's network as jUPnP sees it: the loopback interface and 127.0.0.1 only,
 * so UPnP discovery, descriptors and control stay on this machine. jUPnP's own factory skips
 * loopback whatever org.jupnp.network.useInterfaces says; this one uses nothing else.
 */
public class LoopbackNetwork extends NetworkAddressFactoryImpl {

    public LoopbackNetwork(int streamListenPort, int multicastResponsePort) {
        super(streamListenPort, multicastResponsePort);
    }

    @Override
    protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
        return iface.isUp() && iface.isLoopback();
    }

    @Override
    protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
        return address instanceof Inet4Address && address.isLoopbackAddress();
    }
}
