/*
 * Answers a GET_IP machine command by listing the host's network interfaces with their IPv4 and
 * IPv6 addresses in prefix form, serializing that list to JSON and uploading it with an HTTP PUT
 * to the URL carried by the command. The HTTP client is created when the client factory service is
 * bound, and it is released on unbind or deactivation. doCommand fails at once when no client
 * exists. Each handled outcome is appended to the caller's detailed-message buffer and submitted
 * as a task status through the cloud gateway, with the listing and upload running inside a
 * privileged action.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * immediate=true makes the component activate as soon as it can, not lazily on first use.
 */
@Component(immediate=true)
public class GetIPAddressCommand implements IMachineComm {
	/**
	 * Jackson serializes NetworkIfc through its public getters, so each element becomes an object
	 * with name, displayName, inet4 and inet6 properties.
	 */
	private static final ObjectMapper _mapper = new ObjectMapper();
	private static Logger _logger = LoggerFactory.getLogger(GetIPAddressCommand.class);
	private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
	
	/**
	 * Null means no usable client: either no factory is bound or client creation failed; doCommand
	 * checks this before doing any work.
	 */
	private IHttpClient httpClient;
	/**
	 * Kept so that the same factory that created the client can delete it in closeHttpClient.
	 */
	private IPredixCloudHttpClientFactory httpClientFactory;
	
	@Activate
	public void activate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("service-starting"));
		}
	}
	
	@Deactivate
	public void deactivate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("service-stopping"));
		}
		// Releases the client on shutdown, in the same way as when the factory reference is
		// unbound.
		closeHttpClient();
	}
	
	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),
				_resources.getString("GetIPAddressCommand.starting")));

		//Verify that the httpClient was properly configured.
		if (httpClient == null) {
			// Fails the command before any interface is read or any request is built.
			String errMsg = _resources.getString("not.enrolled");
			_logger.error(errMsg);
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;
		}
		
		// Copied into final locals so the anonymous action below can capture them.
		final String commandId = edgeCommand.getId();
		final String urlString = edgeCommand.getUrl();
		try {
			// The action runs with this class's own permissions; a CommandException thrown from
			// run arrives wrapped in the PrivilegedActionException caught below.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				public Void run() throws CommandException {
					// A failure here throws out of run without submitting a status; the outer
					// catch reports it instead.
					List<NetworkIfc> ifcList = buildInterfaceList();

					//Serialize the interface list and upload it to the command URL
					String ifcListJson = null;
					HttpResponseWrapper response;

					try {
						// On a serialization failure, FAILURE is submitted and the action returns
						// without sending anything.
						ifcListJson = _mapper.writeValueAsString(ifcList);
					} catch (IOException e) {
						String errMsg = _resources.getString("GetIPAddressCommand.error_serializing");
						_logger.error(errMsg);
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
						cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					}

					StringEntity entity;
					try {
						// An UnsupportedEncodingException from this constructor is handled by the
						// first catch below.
						entity = new StringEntity(ifcListJson);
						entity.setContentType(ContentType.APPLICATION_JSON.toString());
						// A malformed command URL raises URISyntaxException, and that is reported
						// with the same message as an interrupted send.
						URI uri = new URI(urlString);
						HttpPut request = new HttpPut(uri);
						request.addHeader("Content-Type", "application/octet-stream");
						request.setEntity(entity);
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),
								_resources.getString("GetIPAddressCommand.sending-request")));
						// Goes through getHttpClient rather than the field, so a subclass can
						// supply a different client.
						response = getHttpClient().sendRequest(request);
					} catch (UnsupportedEncodingException e) {
						String errMsg = _resources.getString("GetIPAddressCommand.error_creating_entity");
						_logger.error(errMsg, e);
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
						cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					} catch (InterruptedException | URISyntaxException e) {
						String errMsg = _resources.getString("error_sending_payload");
						_logger.error(errMsg, e);
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
						cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					} 
					// A null response from the client counts as a failed upload.
					if (response == null) {
						String errMsg = _resources.getString("null.response");
						_logger.error(errMsg);
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
						cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					} 
					// Only 200, 201, 202 and 204 count as success; a 500, for example, yields
					// FAILURE with 500 included in the message.
					if ((response.getStatusCode() != HttpStatus.SC_OK) // 200 OK
							&& (response.getStatusCode() != HttpStatus.SC_CREATED) //201 CREATED
							&& (response.getStatusCode() != HttpStatus.SC_ACCEPTED) //202 ACCEPTED
							&& (response.getStatusCode() != HttpStatus.SC_NO_CONTENT)) { //204 NO_CONTENT
						String errMsg = _resources.getString("error_sending_payload_with_status",response.getStatusCode());
						_logger.error(errMsg);
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
						cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					}
					// The same text serves as the debug log entry, the detail line and the SUCCESS
					// status message.
					String dbgMsg = _resources.getString("GetIpAddressCommand.ip-address.upload");
					if (_logger.isDebugEnabled()) {
						_logger.debug(dbgMsg);
					}
					statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), dbgMsg));
					cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			Throwable th = pae.getCause();
			if (th instanceof CommandException) {
				// Uses the exception's reason, such as the interface-listing error, as the status
				// text.
				String errMsg = ((CommandException) th).getReason();
				_logger.error(errMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
				return;
			} else {
				String errMsg = th.getMessage();
				// Some exceptions carry no message, so a generic resource text is used instead of
				// null.
				if (errMsg == null) {
					errMsg = _resources.getString("GetIPAddressCommand.error_generic");
				}
				_logger.error(errMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(),errMsg));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			}
		}
	}
		
	/**
	 * Type '?' makes this an optional, dynamic reference, so the component can be active with no
	 * factory bound; that is why doCommand must check httpClient.
	 */
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		httpClientFactory = service;
		try {
			// If creation throws, the factory is still stored but httpClient keeps its previous
			// value, which is null on a first bind, so later commands report not.enrolled.
			httpClient = httpClientFactory.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("create-httpclient.error"), e);
		}
	}
	
	/**
	 * The argument is not consulted; the current client is simply released.
	 */
	public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
		closeHttpClient();
	}
	
	/**
	 * Deletes the client through the factory that made it and clears both references. When
	 * httpClient is already null, nothing happens and the factory reference is kept.
	 */
	private void closeHttpClient() {
		if (httpClient != null) {
			httpClientFactory.deleteHttpClient(httpClient);
			httpClient = null;
			httpClientFactory = null;
		}		
	}
	
	/**
	 * Protected hook that doCommand uses to obtain the client for sending.
	 */
	protected IHttpClient getHttpClient () {
		return httpClient;
	}
	
	/**
	 * Produces one NetworkIfc per interface that the platform reports, with no filtering by state
	 * or loopback. A SocketException is logged and rethrown as CommandException.
	 */
	protected List<NetworkIfc> buildInterfaceList() throws CommandException {
		//Retrieve all network interfaces
		Enumeration<NetworkInterface> ifcs;
		try {
			ifcs = NetworkInterface.getNetworkInterfaces();
			List<NetworkIfc> ifcList = new ArrayList<NetworkIfc>();

			//iterate network interfaces, and build interface list
			while (ifcs.hasMoreElements()) {
				NetworkInterface currentIfc = ifcs.nextElement();
				NetworkIfc ifc = new NetworkIfc();
				ifc.setName(currentIfc.getName());
				ifc.setDisplayName(currentIfc.getDisplayName());

				List<InterfaceAddress> addrs = currentIfc.getInterfaceAddresses();
				for (InterfaceAddress ifcAddr : addrs) {
					InetAddress addr = ifcAddr.getAddress();
					String subnet = "/" + ifcAddr.getNetworkPrefixLength();

					// Addresses that are neither IPv4 nor IPv6 are skipped, and the interface is
					// still added.
					if (addr instanceof java.net.Inet4Address) {
						//generate inet4 stringified
						ifc.addInet4(addr.getHostAddress() + subnet);
					} else if (addr instanceof java.net.Inet6Address) {
						//generate inet6 stringified
						//the host address may carry a "%zone" suffix, which is stripped
						String hostAddress = addr.getHostAddress().split("%")[0];
						// For example, "fe80::1%eth0" with prefix 64 is stored as "fe80::1/64".
						ifc.addInet6(hostAddress + subnet);
					}
				}
				ifcList.add(ifc);
			}
			return ifcList;
		} catch (SocketException e) {
			String errMsg = _resources.getString("GetIPAddressCommand.get-network-interface.error");
			_logger.error(errMsg,e);
			// When this is thrown inside doCommand's privileged action, the outer catch submits
			// FAILURE using this message as the reason.
			throw new CommandException(errMsg,e);
		}
	}
	
	/**
	 * One element of the uploaded JSON array. The address lists start empty, so an interface
	 * without addresses serializes with empty arrays rather than nulls.
	 */
	static class NetworkIfc {
		private String name;
		private String displayName;
		private List<String> inet4 = new ArrayList<String>();
		private List<String> inet6 = new ArrayList<String>();
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		
		/**
		 * @return the displayName
		 */
		public String getDisplayName() {
			return displayName;
		}
		
		/**
		 * @param displayName the displayName to set
		 */
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
		/**
		 * @return the inet4
		 */
		public List<String> getInet4() {
			// Returns the internal list itself, so callers share it with this object.
			return inet4;
		}
		
		/**
		 * @param inet4address the inet4 to add 
		 */
		public void addInet4(String inet4address) {
			this.inet4.add(inet4address);
		}
		
		/**
		 * @return the inet6
		 */
		public List<String> getInet6() {
			return inet6;
		}
		
		/**
		 * @param inet6address the Inet6 address to add
		 */
		public void addInet6(String inet6address) {
			this.inet6.add(inet6address);
		}		
	}
	
	@Override
	public MachineCommandType getMachineCommandType() {
		// Reports GET_IP as the command type this handler implements.
		return MachineCommandType.GET_IP;
	}
}
