package app.ftp.server;

import java.net.InetAddress;
import java.util.List;

import org.apache.mina.filter.firewall.Subnet;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.ipfilter.IpFilterType;
import org.apache.ftpserver.ipfilter.RemoteIpFilter;
import org.apache.ftpserver.ipfilter.SessionFilter;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.ssl.SslConfiguration;

/**
 * Settings for one server listener. It exposes the handler, the session limit and the codec
 * through the Listener accessors.
 */
public abstract class ListenerConfig implements Listener {

    private final DataConnectionConfiguration codec;
    private final SslConfiguration handler;
    private final boolean secure;
    private final SessionFilter firewall;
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
    public ListenerConfig(String name, int port, boolean secure, SslConfiguration handler, DataConnectionConfiguration codec, int maxSessions, List<InetAddress> allowedAddresses, List<Subnet> subnets) {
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

    public ListenerConfig(String name, int port, boolean secure, SslConfiguration handler, DataConnectionConfiguration codec, int maxSessions, SessionFilter firewall) {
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

    private static SessionFilter createFirewall(List<InetAddress> allowedAddresses, List<Subnet> subnets) {
        if (allowedAddresses == null && subnets == null) {
            return null;
        }
        RemoteIpFilter firewall = new RemoteIpFilter(IpFilterType.DENY);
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
    public SslConfiguration getSslConfiguration() {
        return handler;
    }

    @Override
    public int getIdleTimeout() {
        return maxSessions;
    }

    @Override
    public DataConnectionConfiguration getDataConnectionConfiguration() {
        return codec;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public SessionFilter getSessionFilter() {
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
