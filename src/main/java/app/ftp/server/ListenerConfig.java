package app.ftp.server;

import java.net.InetAddress;
import java.util.List;

import org.apache.mina.filter.firewall.Subnet;

/**
 * Settings for one server listener. It exposes the handler, the session limit and the codec
 * through the hd.a_2 accessors.
 */
public abstract class ListenerConfig implements hd.a_2 {

    private final wc.c_2 codec;
    private final ld.b_2 handler;
    private final boolean secure;
    private final gd.d_2 firewall;
    private final String name;
    private int port;
    private final int maxSessions;
    private final List<InetAddress> allowedAddresses;
    private final List<Subnet> subnets;

    /**
     * Builds a firewall from the address and subnet lists. The other constructor takes a ready
     * firewall and sets both lists to null.
     */
    @Deprecated
    public ListenerConfig(String name, int port, boolean secure, ld.b_2 handler, wc.c_2 codec, int maxSessions, List<InetAddress> allowedAddresses, List<Subnet> subnets) {
        this.name = name;
        this.port = port;
        this.secure = secure;
        this.codec = codec;
        this.handler = handler;
        this.maxSessions = maxSessions;
        this.firewall = createFirewall(allowedAddresses, subnets);
        this.allowedAddresses = allowedAddresses;
        this.subnets = subnets;
    }

    public ListenerConfig(String name, int port, boolean secure, ld.b_2 handler, wc.c_2 codec, int maxSessions, gd.d_2 firewall) {
        this.name = name;
        this.port = port;
        this.secure = secure;
        this.codec = codec;
        this.handler = handler;
        this.maxSessions = maxSessions;
        this.firewall = firewall;
        this.allowedAddresses = null;
        this.subnets = null;
    }

    private static gd.d_2 createFirewall(List<InetAddress> allowedAddresses, List<Subnet> subnets) {
        if (allowedAddresses == null && subnets == null) {
            return null;
        }
        gd.c_2 firewall = new gd.c_2(gd.a_2.DENY);
        if (subnets != null) {
            firewall.addAll(subnets);
        }
        if (allowedAddresses != null) {
            for (InetAddress addr : allowedAddresses) {
                firewall.add(new Subnet(addr, 32));
            }
        }
        return  firewall;
    }

    @Override
    public ld.b_2 a() {
        return handler;
    }

    @Override
    public int c() {
        return maxSessions;
    }

    @Override
    public wc.c_2 d() {
        return codec;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public gd.d_2 getFirewall() {
        return firewall;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * The port is the only setting that can change after construction, and only subclasses can
     * change it.
     */
    protected void setPort(int port) {
        this.port = port;
    }
}
