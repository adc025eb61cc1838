package igd;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.PortMapping;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

/**
 * Stand-in for the router: a UPnP Internet Gateway Device (InternetGatewayDevice:1, WANDevice:1,
 * WANConnectionDevice:1 with the WANIPConnection:1 service of WanIpConnection), run by jUPnP on
 * loopback only (LoopbackNetwork, its own web server). The app finds it with its own discovery and
 * maps ports and reads the external address with its own UPnP calls. Start it with
 * {@code StandInRouter.start(wanAddress)}, end it with {@link #stop()}.
 */
public final class StandInRouter {
    private final WanIpConnection connection;
    private final UpnpService upnp;

    private StandInRouter(String wanAddress) throws Exception {
        connection = new WanIpConnection(wanAddress);
        LocalService<WanIpConnection> service = new AnnotationLocalServiceBinder().read(WanIpConnection.class);
        service.setManager(new DefaultServiceManager<WanIpConnection>(service, WanIpConnection.class) {
            @Override
            protected WanIpConnection createServiceInstance() {
                return connection;
            }
        });
        LocalDevice wanConnection = device("WANConnectionDevice", new LocalService[] {service}, null);
        LocalDevice wan = device("WANDevice", null, new LocalDevice[] {wanConnection});
        upnp = new UpnpServiceImpl(new Configuration());
        upnp.startup();
        upnp.getRegistry().addDevice(device("InternetGatewayDevice", null, new LocalDevice[] {wan}));
    }

    private static LocalDevice device(String type, LocalService[] services, LocalDevice[] embedded) throws Exception {
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType(type, 1),
                new DeviceDetails("Stand-in router", new ManufacturerDetails("stubs"), new ModelDetails(type)),
                services, embedded);
    }

    /** Starts a router whose WAN side has the given address. */
    public static StandInRouter start(String wanAddress) {
        try {
            return new StandInRouter(wanAddress);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The router's port mapping table. */
    public List<PortMapping> mappings() {
        return connection.mappings();
    }

    /** What another client on the router's LAN does: maps this TCP port to itself. */
    public void mapFor(String client, int port) throws ActionException {
        connection.addPortMapping("", new UnsignedIntegerTwoBytes(port), "TCP", new UnsignedIntegerTwoBytes(port), client,
                true, "", new UnsignedIntegerFourBytes(0));
    }

    /** Says goodbye on the network and stops. */
    public void stop() {
        upnp.shutdown();
    }

    /** jUPnP's defaults on loopback, with a web server of the router's own. */
    private static final class Configuration extends DefaultUpnpServiceConfiguration {
        Configuration() {
            super(false); // runs beside Android's classes where Robolectric hosts the app
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new LoopbackNetwork(streamListenPort, multicastResponsePort);
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new WebServer(),
                    networkAddressFactory.getStreamListenPort()));
        }
    }

    /**
     * The router's web server for descriptors and control (jUPnP's Jetty container is one per
     * process and belongs to the app's UPnP stack).
     */
    private static final class WebServer implements ServletContainerAdapter {
        private final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public void registerServlet(String contextPath, Servlet servlet) {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            handler.setContextPath(contextPath);
            handler.addServlet(new ServletHolder(servlet), "/*");
            server.setHandler(handler);
        }

        @Override
        public void startIfNotRunning() {
            try {
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void stopIfRunning() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
