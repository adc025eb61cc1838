/*
 * Exposes only three of the WANIPConnection:1 actions, unlike a real router, which also lists and
 * looks up its mappings and reports status over UPnP; here the table is read back in-process
 * through mappings(), and the external address is the fixed one given at construction rather than
 * one read from the WAN link.
 */
package igd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.PortMapping;

/**
 * Stand-in for a router's WANIPConnection:1 service (UPnP IGD): it keeps the port mapping table
 * that AddPortMapping and DeletePortMapping change, with the IGD's errors (718 when the external
 * port is taken by another client, 714 when there is nothing to delete), and answers
 * GetExternalIPAddress with the router's WAN address.
 */
@UpnpService(serviceId = @UpnpServiceId("WANIPConn1"),
        serviceType = @UpnpServiceType(value = "WANIPConnection", version = 1))
@UpnpStateVariables({
        @UpnpStateVariable(name = "ExternalIPAddress", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "RemoteHost", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "ExternalPort", datatype = "ui2", sendEvents = false),
        @UpnpStateVariable(name = "PortMappingProtocol", datatype = "string", allowedValues = {"TCP", "UDP"},
                sendEvents = false),
        @UpnpStateVariable(name = "InternalPort", datatype = "ui2", sendEvents = false),
        @UpnpStateVariable(name = "InternalClient", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "PortMappingEnabled", datatype = "boolean", sendEvents = false),
        @UpnpStateVariable(name = "PortMappingDescription", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "PortMappingLeaseDuration", datatype = "ui4", sendEvents = false)
})
public class WanIpConnection {
    private final String wanAddress;
    private final Map<String, PortMapping> table = new LinkedHashMap<>();

    WanIpConnection(String wanAddress) {
        this.wanAddress = wanAddress;
    }

    private static String key(String remoteHost, UnsignedIntegerTwoBytes externalPort, String protocol) {
        return protocol + " " + externalPort.getValue() + " " + (remoteHost == null ? "" : remoteHost);
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "NewExternalIPAddress", stateVariable = "ExternalIPAddress"))
    public String getExternalIPAddress() {
        return wanAddress;
    }

    @UpnpAction
    public synchronized void addPortMapping(
            @UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
            @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
            @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol,
            @UpnpInputArgument(name = "NewInternalPort", stateVariable = "InternalPort") UnsignedIntegerTwoBytes internalPort,
            @UpnpInputArgument(name = "NewInternalClient", stateVariable = "InternalClient") String internalClient,
            @UpnpInputArgument(name = "NewEnabled", stateVariable = "PortMappingEnabled") Boolean enabled,
            @UpnpInputArgument(name = "NewPortMappingDescription", stateVariable = "PortMappingDescription") String description,
            @UpnpInputArgument(name = "NewLeaseDuration", stateVariable = "PortMappingLeaseDuration") UnsignedIntegerFourBytes lease)
            throws ActionException {
        String key = key(remoteHost, externalPort, protocol);
        PortMapping existing = table.get(key);
        if (existing != null && !existing.getInternalClient().equals(internalClient)) {
            throw new ActionException(718, "ConflictInMappingEntry");
        }
        // The lease is only stored: a mapping never expires here, whereas a router drops a mapping
        // with a nonzero lease duration once that lease runs out.
        table.put(key, new PortMapping(enabled, lease, remoteHost, externalPort, internalPort, internalClient,
                PortMapping.Protocol.valueOf(protocol), description));
    }

    @UpnpAction
    public synchronized void deletePortMapping(
            @UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
            @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
            @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol)
            throws ActionException {
        if (table.remove(key(remoteHost, externalPort, protocol)) == null) {
            throw new ActionException(714, "NoSuchEntryInArray");
        }
    }

    synchronized List<PortMapping> mappings() {
        return new ArrayList<>(table.values());
    }
}
