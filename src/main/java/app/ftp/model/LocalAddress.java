/*
 * Immutable pair of a host address and the name of the network interface it belongs to. Both are
 * fixed at construction and only read afterwards.
 */
package app.ftp.model;

/**
 * One address of a local network interface.
 */
public class LocalAddress {
    private final String hostAddress;
    private final String interfaceName;

    public LocalAddress(String hostAddress, String interfaceName) {
        this.hostAddress = hostAddress;
        this.interfaceName = interfaceName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
}
