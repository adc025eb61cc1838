/*
 * Wraps a data connection configuration so the passive external address announced to clients can
 * be replaced while the server runs. setExternalAddress stores an override; the getter returns it
 * when set and otherwise falls back to the wrapped configuration. Every other call, including
 * passive port requests and releases, goes straight to the wrapped object, so port bookkeeping
 * stays in one place.
 */
package ftpimpl;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.ssl.SslConfiguration;

/**
 * Data connection settings of a listener whose passive external address can be changed while the
 * server runs; every other setting comes from the wrapped configuration.
 */
public class PassiveListenerImpl implements DataConnectionConfiguration {

    private final DataConnectionConfiguration config;
    /**
     * Volatile so that a value set on one thread is seen by other threads reading it; null means
     * the wrapped value applies.
     */
    private volatile String externalAddress;

    public PassiveListenerImpl(DataConnectionConfiguration config) {
        this.config = config;
    }

    /**
     * The address PASV replies announce from now on.
     */
    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    @Override
    public String getPassiveExernalAddress() {
        // Read once into a local so that the null check and the return see the same value, even if
        // the setter runs between them.
        String address = externalAddress;
        return address != null ? address : config.getPassiveExernalAddress();
    }

    @Override
    public int getIdleTime() {
        return config.getIdleTime();
    }

    @Override
    public boolean isActiveEnabled() {
        return config.isActiveEnabled();
    }

    @Override
    public boolean isActiveIpCheck() {
        return config.isActiveIpCheck();
    }

    @Override
    public String getActiveLocalAddress() {
        return config.getActiveLocalAddress();
    }

    @Override
    public int getActiveLocalPort() {
        return config.getActiveLocalPort();
    }

    @Override
    public String getPassiveAddress() {
        return config.getPassiveAddress();
    }

    @Override
    public String getPassivePorts() {
        return config.getPassivePorts();
    }

    @Override
    public boolean isPassiveIpCheck() {
        return config.isPassiveIpCheck();
    }

    @Override
    public int requestPassivePort() {
        return config.requestPassivePort();
    }

    @Override
    public void releasePassivePort(int port) {
        config.releasePassivePort(port);
    }

    @Override
    public SslConfiguration getSslConfiguration() {
        return config.getSslConfiguration();
    }

    @Override
    public boolean isImplicitSsl() {
        return config.isImplicitSsl();
    }
}
