/*
 * OSGi component that answers the ipaddress command: it lists the host's network interfaces,
 * records each one's name, display name and IPv4 and IPv6 addresses as "address/prefix" strings,
 * serializes the list to JSON and PUTs it to the callback URL. The HTTP client is created when the
 * factory reference is bound and deleted on unbind or deactivation, and doCommand refuses to run
 * while it is absent. Each step appends a status line to the caller's buffer, failures surface as
 * CommandException, and the work runs under AccessController.doPrivileged.
 */
package com.ge.dspmicro.commandhandler.machine.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component( immediate = true)
public class GetIPAddressCommand implements IMachineCommand {
    
    /**
     * Shared by all instances and used only for writeValueAsString.
     */
    private static final ObjectMapper _mapper = new ObjectMapper();
    private static Logger _logger = LoggerFactory.getLogger(GetIPAddressCommand.class);
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    /**
     * Set only by setHttpClientFactory; while null, doCommand throws with the not.enrolled
     * message.
     */
    private IHttpClient httpClient;
    /**
     * Kept so closeHttpClient can return the client to the factory that made it.
     */
    private IPredixCloudHttpClientFactory httpClientFactory;

       
    static class NetworkIfc {
        private String name;
        private String displayName;
        /**
         * Both lists start empty, so an interface without addresses serializes as empty arrays
         * rather than null.
         */
        private List<String> inet4 = new ArrayList<String>();
        private List<String> inet6 = new ArrayList<String>();

        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getDisplayName() {
            return displayName;
        }
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
        public List<String> getInet4() {
            return inet4;
        }
        /**
         * Addresses are only ever appended; the getters return the live lists.
         */
        public void addInet4(String inet4address) {
            this.inet4.add(inet4address);
        }
        public List<String> getInet6() {
            return inet6;
        }
        public void addInet6(String inet6address) {
            this.inet6.add(inet6address);
        }}


    @Activate
    public void activate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-starting"));
        }
    }

    /**
     * Releases the HTTP client; a no-op if unbinding already did so.
     */
    @Deactivate
    public void deactivate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-stopping"));
        }
        closeHttpClient();
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback) throws CommandException {
        // The throwaway buffer means callers of this form see no status lines.
        return doCommand(commandMap, callback, new StringBuffer());
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, final URL callback, final StringBuffer statusDetailedMessage) throws CommandException {

        // Appended before the client check, so the buffer records the attempt even when it is
        // rejected.
        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), _resources.getString("GetIPAddressCommand.starting")));

        if (httpClient == null) {
            String errMsg = _resources.getString("not.enrolled");
            _logger.error(errMsg);
            statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
            throw new CommandException(errMsg);
        }

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<CommandStatus>() {

                @Override
                public CommandStatus run() throws CommandException {
                    // Runs before anything is serialized or sent; a SocketException here ends the
                    // command with no request made.
                    List<NetworkIfc> ifcList = buildInterfaceList();
                    String ifcListJson = null;
                    HttpResponseWrapper response = null;
                    // Serialization has its own try block so its failure gets a distinct
                    // error_serializing message.
                    try {
                        ifcListJson = _mapper.writeValueAsString(ifcList);
                    } catch (IOException e) {
                        String errMsg = _resources.getString("GetIPAddressCommand.error_serializing");
                        _logger.error(errMsg, e);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg, e);
                    }
                    
                    try {
	                    // The StringEntity constructor may throw UnsupportedEncodingException,
	                    // which is reported as an entity-creation error rather than a send error.
	                    StringEntity entity  = new StringEntity(ifcListJson);
	                    entity.setContentType(ContentType.APPLICATION_JSON.toString());
	                    // toURI may throw URISyntaxException, reported with the
	                    // error_sending_payload message.
	                    HttpPut request = new HttpPut(callback.toURI());
	                    request.addHeader("Content-Type", "application/octet-stream");
	                    request.setEntity(entity);
	                    statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), _resources.getString("GetIPAddressCommand.sending-request")));
	                    response = getHttpClient().sendRequest(request);
                    } catch (UnsupportedEncodingException e) {
                        String errMsg = _resources.getString("GetIPAddressCommand.error_creating_entity");
                        _logger.error(errMsg, e);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg, e);
                    } catch (InterruptedException | URISyntaxException e) {
                        String errMsg = _resources.getString("error_sending_payload");
                        _logger.error(errMsg, e);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg, e);
                    }

                    // Only 200, 201, 202 and 204 count as delivered; any other code becomes a
                    // CommandException whose message includes it.
                    if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED && response.getStatusCode() != HttpStatus.SC_ACCEPTED && response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                        String errMsg = _resources.getString("error_sending_payload_with_status", response.getStatusCode());
                        _logger.error(errMsg);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg);
                    }

                    
	                // Only the logging is gated by debug level; the buffer always receives the
	                // upload line.
	                String dbgMsg =  _resources.getString("GetIpAddressCommand.ip-address.upload");
	                if (_logger.isDebugEnabled()) {
	                    _logger.debug(dbgMsg);
	                }
	                statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), dbgMsg));
	                return CommandStatus.SUCCESS;
                }
                    
            }
            );
        } catch (PrivilegedActionException pae) {
            Throwable th = pae.getCause();

            // A CommandException from run is rethrown unchanged after its reason is recorded; any
            // other cause is cast to RuntimeException and rethrown.
            if (th instanceof CommandException) {
                statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), ((CommandException)th).getReason()));
                throw (CommandException) th;
            } else {
                statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), th.getMessage()));
                throw (RuntimeException) th;
            }
        }     
    }
    
    /**
     * Create an HTTP client when the PredixCloudHttpClientFactory is set
     * @param service
     */
    @Reference( type = '?' )
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // If client creation throws ConfigurationException, httpClient keeps its previous value,
        // null on first bind, so doCommand reports not.enrolled.
        httpClientFactory = service;
        try {
            //create HTTPClient from IHttpClientFactory passed by OSGI configuration
            httpClient = httpClientFactory.createPredixCloudHttpClient();
        } catch (ConfigurationException e) {
            _logger.error(_resources.getString("create-httpclient.error"), e);
        }
    }

    /**
     * Destroy the HTTP client when the PredixCloudHttpClientFactory is unset
     */
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // The argument is ignored; the currently held client is deleted.
        closeHttpClient();
    }
    
    /**
     * Acts only when a client exists and clears both fields, so later calls do nothing.
     */
    private void closeHttpClient() {

        if (httpClient != null) {
            httpClientFactory.deleteHttpClient(httpClient);
            httpClient = null;
            httpClientFactory =null;
        }
    }
    
    /**
     * Used by run to send, so a subclass can override it; the null check in doCommand reads the
     * field directly.
     */
    protected IHttpClient getHttpClient() {
        return httpClient;
    }
    protected List<NetworkIfc> buildInterfaceList() throws CommandException {
        try {
            Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
            List<NetworkIfc> ifcList = new ArrayList<NetworkIfc>();
            while (ifcs.hasMoreElements()) {
                NetworkInterface currentIfc = ifcs.nextElement();
                NetworkIfc ifc = new NetworkIfc();
                ifc.setName(currentIfc.getName());
                ifc.setDisplayName(currentIfc.getDisplayName());
                List<InterfaceAddress> addrs = currentIfc.getInterfaceAddresses();
                for (InterfaceAddress ifcAddr: addrs) {
                    InetAddress addr = ifcAddr.getAddress();
                    String subnet = "/" + ifcAddr.getNetworkPrefixLength();
                    // Addresses that are neither IPv4 nor IPv6 are skipped.
                    if (addr instanceof Inet4Address) {
                        ifc.addInet4(addr.getHostAddress() + subnet);
                    } else if (addr instanceof Inet6Address) {
                        // drop the scope id suffix
                        String hostAddress = addr.getHostAddress().split("%")[0];
                        ifc.addInet6(hostAddress + subnet);
                    }
                }
                // Added even when it has no addresses, so every enumerated interface is reported.
                ifcList.add(ifc);
            }
            return ifcList;
        } catch (SocketException e) {
            String errMsg = _resources.getString("GetIPAddressCommand.get-network-interface.error");
            _logger.error(errMsg, e); 
            throw new CommandException(errMsg, e);
        }
    }
    
    @Override
    public MachineCommandType getMachineCommandType() {
        return MachineCommandType.GET_IP;
    }


}
