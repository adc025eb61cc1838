/*
 * Holds fixed listener settings for the FTP server and leaves the rest of the Listener contract to
 * subclasses. The two constructors decide where the session filter comes from. The deprecated one
 * builds a deny-list RemoteIpFilter from blocked addresses and subnets, while the other takes a
 * ready SessionFilter and keeps no lists. The port is the only field that can change after
 * construction, through the protected setPort.
 */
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
 * Settings for one server listener. It exposes the SSL configuration, the idle timeout and the
 * data connection configuration through the Listener accessors.
 */
public abstract class ListenerConfig implements Listener {

    private final DataConnectionConfiguration dataConnectionConfig;
    private final SslConfiguration sslConfiguration;
    private final boolean implicitSsl;
    private final SessionFilter firewall;
    private final String serverAddress;
    private int port;
    private final int idleTimeout;
    private final List<InetAddress> blockedAddresses;
    private final List<Subnet> blockedSubnets;

    @Deprecated
    public ListenerConfig(String serverAddress, int port, boolean implicitSsl, SslConfiguration sslConfiguration, DataConnectionConfiguration dataConnectionConfig, int idleTimeout, List<InetAddress> blockedAddresses, List<Subnet> blockedSubnets) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.implicitSsl = implicitSsl;
        this.dataConnectionConfig = dataConnectionConfig;
        this.sslConfiguration = sslConfiguration;
        this.idleTimeout = idleTimeout;
        // Builds the filter from the raw lists. When both lists are null, the listener has no
        // session filter.
        this.firewall = createFirewall(blockedAddresses, blockedSubnets);
        this.blockedAddresses = blockedAddresses;
        this.blockedSubnets = blockedSubnets;
    }

    public ListenerConfig(String serverAddress, int port, boolean implicitSsl, SslConfiguration sslConfiguration, DataConnectionConfiguration dataConnectionConfig, int idleTimeout, SessionFilter firewall) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.implicitSsl = implicitSsl;
        this.dataConnectionConfig = dataConnectionConfig;
        this.sslConfiguration = sslConfiguration;
        this.idleTimeout = idleTimeout;
        this.firewall = firewall;
        // The lists are null here because only the given firewall is kept.
        this.blockedAddresses = null;
        this.blockedSubnets = null;
    }

    private static SessionFilter createFirewall(List<InetAddress> blockedAddresses, List<Subnet> blockedSubnets) {
        if (blockedAddresses == null && blockedSubnets == null) {
            return null;
        }
        // The DENY type makes every listed subnet a blocked range. An empty list in either
        // argument still produces a filter, only one with no entries.
        RemoteIpFilter firewall = new RemoteIpFilter(IpFilterType.DENY);
        if (blockedSubnets != null) {
            firewall.addAll(blockedSubnets);
        }
        if (blockedAddresses != null) {
            for (InetAddress addr : blockedAddresses) {
                firewall.add(new Subnet(addr, 32));
            }
        }
        return  firewall;
    }

    @Override
    public SslConfiguration getSslConfiguration() {
        return sslConfiguration;
    }

    @Override
    public int getIdleTimeout() {
        return idleTimeout;
    }

    @Override
    public DataConnectionConfiguration getDataConnectionConfiguration() {
        return dataConnectionConfig;
    }

    public int getPort() {
        return port;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public SessionFilter getSessionFilter() {
        return firewall;
    }

    public boolean isImplicitSsl() {
        return implicitSsl;
    }

    /**
     * Protected, so only subclasses can move the listener to another port.
     */
    protected void setPort(int port) {
        this.port = port;
    }
}
