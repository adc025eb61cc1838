/*
 * For each device added to the jUPnP registry that offers a remote connection service, this class
 * tells the listener a router appeared. It then asks that router to add every configured port
 * mapping, one after another, and reports each success or failure. Successful mappings are
 * recorded per router in the inherited activePortMappings map.
 */
package portmap;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.support.igd.PortMappingListener;
import org.jupnp.support.igd.callback.PortMappingAdd;
import org.jupnp.support.model.PortMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the port mappings on every router (Internet Gateway Device) that discovery finds and
 * reports each result. Added mappings are deleted again when the UPnP service shuts down.
 */
public class PortMappingRequest extends PortMappingListener {

    public interface Listener {
        /**
         * A router was found; its mapping results follow.
         */
        void onRefresh();

        void onResult(boolean added, RemoteService router, PortMapping remoteMapping, String message);
    }

    private final Listener listener;

    public PortMappingRequest(PortMapping[] mappings, Listener listener) {
        super(mappings);
        this.listener = listener;
    }

    @Override
    public synchronized void deviceAdded(Registry registry, Device device) {
        Service connectionService = discoverConnectionService(device);
        // A null or non-remote service fails this check, so nothing is reported for that device.
        if (!(connectionService instanceof RemoteService)) {
            return;
        }
        final RemoteService router = (RemoteService) connectionService;
        listener.onRefresh();

        final List<PortMapping> activeForService = new ArrayList<>();
        for (final PortMapping pm : portMappings) {
            // run() executes each add action on this thread. The callbacks have therefore finished
            // filling activeForService before the list is stored below.
            new PortMappingAdd(router, registry.getUpnpService().getControlPoint(), pm) {
                @Override
                public void success(ActionInvocation invocation) {
                    activeForService.add(pm);
                    listener.onResult(true, router, pm, null);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    listener.onResult(false, router, pm, defaultMsg);
                }
            }.run();
        }
        // This replaces any earlier list for this router; failed mappings are not in it.
        activePortMappings.put(router, activeForService);
    }
}
