package app.ftp.model;

import org.jupnp.support.model.PortMapping;

public class NetworkAddress {
    public boolean local;
    public String externalHost;
    public String host;
    public boolean portOpened;
    public boolean passivePortOpened;
    /**
     * Stays -1 until assigned. The constructor also leaves externalHost, portOpened and
     * passivePortOpened at their defaults.
     */
    public int passivePort = -1;
    public int port;
    public PortMapping.Protocol protocol;


    public NetworkAddress(boolean local, String host, int port, PortMapping.Protocol protocol) {
        this.local = local;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

}
