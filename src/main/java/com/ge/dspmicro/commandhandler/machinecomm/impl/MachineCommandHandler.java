package com.ge.dspmicro.commandhandler.machinecomm.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.config.ConfigsPushException;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is mainly used to process the machine commands.
 * 
 * 
 */
@Component(name = MachineCommandHandler.SERVICE_PID, designate = MachineCommandHandler.MachineHandlerConfiguration.class, provide = {
		ICommandHandler.class, ICloudClient.class }, properties = "handler=com.ge.dspmicro.device.commandhandler.machinecomm", configurationPolicy = ConfigurationPolicy.require)
public class MachineCommandHandler implements ICommandHandler, ICloudClient {

	/** The Service PID that this class is being registered under */
	public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.machinecomm";

	/** Tunnel Client Service PID */
	public static final String HTTP_TUNNEL_SERVICE_PID = "com.ge.dspmicro.httptunnel.client";

	/** HTTP Tunnel Client active state config property */
	public static final String HTTP_TUNNEL_ACTIVE_STATE_PROPERTY = HTTP_TUNNEL_SERVICE_PID + ".start.state.active";

	/** HTTP Tunnel Client tunnel name config property */
	public static final String HTTP_TUNNEL_NAME_PROPERTY = HTTP_TUNNEL_SERVICE_PID + ".tunnel.name";

	/**
	 * This Configuration key holds the list of folders to be uploaded.
	 */
	public static final String KEY_FOLDERS = SERVICE_PID + ".folders";

	/**
	 * This Configuration key is used to define an URL to which a copy of the 
	 * config file should be uploaded, in addition to the default upload URL.  
	 */
	public static final String KEY_ADDITIONAL_UPLOAD_URL = SERVICE_PID + ".additional.upload.url";

	/** The command handler type that this class implements. */
	private static final String MACHINE_COMMAND_HANDLER_TYPE = "Machine";

	/** Root data folder of the machine */
	public static final String DATA_ROOT_FOLDER = (System.getProperty("predix.data.dir") == null) ? System.getProperty("user.dir")
			: System.getProperty("predix.data.dir");

	/** Temporary folder name */
	public static final String TEMP_FOLDER = "appdata" + File.separator + "temp";

	/** Default config zip file name */
	public static final String CONFIGS_ZIP_FILE_NAME = "configs.zip";

	/** Machine log file path */
	public static final String MACHINE_LOG_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "logs" + File.separator;

	/** CommandStatus file path */
	public static final String COMMAND_STATUS_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "appdata" + File.separator + "statusdir";

	/** PID for Proximetry's Agent Service Impl */
	public static final String PROXIMETRY_SERVICE_PID = "com.proximetry.osgiagent.impl.DevicesService";

	/** Property where the set_polling command stores the new interval */
	public static final String KEY_PROXIMETRY_POLLING_TIME = "agent.sdk.sync.msg.interval";

	/**PID for Cloud-Gateway service. **/
	public static final String CLOUD_GATEWAY_SERVICE_PID = "com.ge.dspmicro.cloud.gateway";
	
	/**
	 * Property where the set_polling command stores the new interval for cloud
	 * gateway.
	 */
	public static final String KEY_CLOUD_GATEWAY_POLLING_TIME = CLOUD_GATEWAY_SERVICE_PID + ".pollingInterval";

	/**
	 * Property where the set_polling command stores the new interval for the
	 * web configuration enabled
	 */
	public static final String KEY_CONSOLE_ENABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.proximetry.polling.techconsole.enabled";

	/**
	 * Property where the set_polling command stores the new interval for the
	 * web configuration disabled
	 */
	public static final String KEY_CONSOLE_DISABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.proximetry.polling.techconsole.disabled";

	/**
	 * Logger
	 */
	static Logger _logger = LoggerFactory.getLogger(MachineCommandHandler.class);

	/** The resources for this class */
	protected static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

	/** The Configuration Admin. */
	private ConfigurationAdmin configAdmin;

	/** The ComponenetContext of this bundle. */
	private ComponentContext componentCtx;

	/** The folder name to be uploaded. */
	private List<String> folders;

	/** The url to which the config file should also be uploaded. */
	private URL extraUploadUrl;

	/** The Http Client for pushing to Predix Cloud URL */
	private CloudConfigManagementClient predixCloudClient;

	/** The Http Client for pushing to Extra configured URL */
	private CloudConfigManagementClient extraUploadCloudClient;

	/** Client factory for HttpClient used by the predixCloudClient */
	private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;

	/** Client factory for HttpClient used by the extraUploadClient */
	private IHttpClientFactory httpClientFactory;

	/** The client identity service */
	private IClientIdentity cloudIdentityService;

	/** The configurable for this class */
	private MachineHandlerConfiguration config;

	/** The deviceId of the machine */
	private String deviceId;

	/** Callback to invoke when configuration data is ready for processing */
	private IConfigurationsReadyCallback configReadyCallback;

	/** To do admin security regardless where it is callled **/
	private ISecurityUtils securityUtils;

	/**
	 * The techconsole service.
	 */
	private ITechconsole techconsole;

	/** Flag to signify that we are running under docker. */
	private boolean isDockerEnabled;

	/**
	 * Reference of Cloud gateway
	 */
	private ICloudGateway cloudGateway;

	/** Set of command handlers indexed by the command being handled */
	private Map<MachineCommandType, IMachineComm> commands = new ConcurrentHashMap<MachineCommandType, IMachineComm>();

	/**
	 * The activate method of the service
	 * 
	 * @param ctx
	 *            the component context
	 * @throws ConfigurationException
	 */
	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException {
		// The configuration for SERVICE_PID is bound to this bundle's location before any
		// properties are read.
		securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
		componentCtx = ctx;
		// parseBoolean yields true only for "true" in any case. An unset variable yields false.
		isDockerEnabled = Boolean.parseBoolean(System.getenv("PREDIX_MACHINE_DOCKER_ENABLED"));

		Dictionary<?, ?> props = ctx.getProperties();
		// A malformed extra URL throws here, so activation fails before any client is built.
		loadDictionary(props);
		// This runs after loadDictionary because it reads extraUploadUrl.
		initCloudClient();

		// search for unprocessed statusfiles due to reboot.
		searchForStatusFiles();
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}

	}

	// Each file in COMMAND_STATUS_FILE_PATH holds one serialized CommandStatus, left by
	// restartMachine or stopMachine just before the framework goes down. A file is deleted only
	// after it has been parsed and submitted. If reading, parsing or submitting throws, the error
	// is logged and the file stays for the next activation.
	private void searchForStatusFiles() {
		File cmdStatusDir = new File(COMMAND_STATUS_FILE_PATH);
		if (cmdStatusDir != null && cmdStatusDir.exists()) {
			File[] cmdStatusFiles = cmdStatusDir.listFiles();
			if (cmdStatusFiles != null && cmdStatusFiles.length > 0) {
				// process
				for (File cmdStatusFile : cmdStatusFiles) {
					try {
						byte[] fileContent = Files.readAllBytes(cmdStatusFile.toPath());
						cloudGateway.submitStatus(CommandStatus.parseFrom(fileContent));
						// delete the file
						cmdStatusFile.delete();
					} catch (Exception e) {
						_logger.error(_resources.getString("MachineCommandHandler.error-reading-file", e.getMessage()));
					}
				}
			}
		}
	}

	/**
	 * Helper method for loading properties.
	 * 
	 * @param props
	 *            a Dictionary with the properties for the configuration of this
	 *            bundle.
	 * @throws ConfigurationException
	 */
	private void loadDictionary(Dictionary<?, ?> props) throws ConfigurationException {
		// Properties that are not set take the deflt values from MachineHandlerConfiguration.
		config = Configurable.createConfigurable(MachineHandlerConfiguration.class, props);
		String[] folderNames = config.uploadFolders();
		if (folderNames != null) {
			// Arrays.asList gives a fixed-size list, so callers copy it before adding.
			folders = Arrays.asList(folderNames);
		} else {
			folders = Arrays.asList(new String[0]);
		}

		try {
			String extraUploadUrlStr = config.extraUploadUrl();
			// The URL is reset first, so a reload without the key clears an earlier URL.
			extraUploadUrl = null;
			// A blank or whitespace-only value means there is no extra upload target.
			if (extraUploadUrlStr != null && !extraUploadUrlStr.trim().isEmpty()) {
				extraUploadUrl = new URL(extraUploadUrlStr.trim());
			}
		} catch (Exception e) {
			throw new ConfigurationException(KEY_ADDITIONAL_UPLOAD_URL, _resources.getString("MachineCommandHandler.malformed_url"));
		}
	}

	/**
	 * The deactivate method of the service
	 * 
	 * @param ctx
	 *            the component context
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}

	}

	/**
	 * Set the polling
	 * 
	 * @param edgeCommand
	 */
	private void setPolling(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		// A missing PollingTime parameter becomes the "not.found" resource text. That text fails
		// parsing below and is reported as a bad value.
		String pollingValueStr = edgeCommand.getParamsOrDefault("PollingTime", _resources.getString("not.found"));
		statusDetailedMessage
				.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.setting-polling", pollingValueStr)));
		final int pollingValue;
		try {
			pollingValue = Integer.parseInt(pollingValueStr);
			// Values below 1 are rejected, for example "0" or "-5". Non-numeric text already fails
			// in parseInt. Both cases end in the same single FAILURE status.
			if (pollingValue < 1) {
				throw new IllegalArgumentException();
			}
		} catch (Exception ee) {
			final String errMsg = _resources.getString("MachineCommandHandler.bad.polling.value", pollingValueStr);
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;
		}

		// These final locals capture the service references as they are at call time. The
		// privileged block uses them even if the fields are unset in the meantime.
		final ConfigurationAdmin fConfigAdmin = this.configAdmin;
		final ITechconsole fTechconsole = this.techconsole;
		final ISecurityUtils fsecurityUtils = this.securityUtils;
		final String commandId = edgeCommand.getId();
		final ICloudGateway cGateway = this.cloudGateway;
		// doPrivileged runs the configuration changes with this bundle's permissions rather than
		// those of the whole calling stack.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {

			@Override
			public Void run() {
				try {
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
							_resources.getString("MachineCommandHandler.update-polling-proximetry", Integer.valueOf(pollingValue))));
					// Proximetry service
					updatePollingInterval(PROXIMETRY_SERVICE_PID, KEY_PROXIMETRY_POLLING_TIME, pollingValue);

					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
							_resources.getString("MachineCommandHandler.update-polling-cloud-gateway", Integer.valueOf(pollingValue))));
					// Cloud gateway service
					updatePollingInterval(CLOUD_GATEWAY_SERVICE_PID, KEY_CLOUD_GATEWAY_POLLING_TIME, pollingValue);

					// Techconsole service
					Configuration configuration = fConfigAdmin.getConfiguration("com.ge.dspmicro.device.techconsole");
					Dictionary<String, Object> props = fsecurityUtils.cloneConfigurationsProperties(configuration.getProperties());

					// Only the polling key for the console's current state is changed. The key for
					// the other state keeps its old value.
					final String key = fTechconsole.isConsoleEnabled() ? KEY_CONSOLE_ENABLED_POLLING_TIME : KEY_CONSOLE_DISABLED_POLLING_TIME;
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
							_resources.getString("MachineCommandHandler.update-polling-techconsole", fTechconsole.isConsoleEnabled() ? "enabled" : "disabled",
									Integer.valueOf(pollingValue))));
					// The configuration is written only when the value differs, so an unchanged
					// value does not push a new configuration to techconsole. The value is stored
					// and compared as an Integer.
					if (!props.get(key).equals(pollingValue)) {
						props.put(key, pollingValue);
						configuration.update(props);
					}
					String msg = _resources.getString("MachineCommandHandler.polling.success");
					if (_logger.isDebugEnabled()) {
						_logger.debug(msg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, msg, statusDetailedMessage));

				} catch (Throwable ex) {
					final String errMsg = _resources.getString("MachineCommandHandler.polling.error", ex.getMessage());
					_logger.error(errMsg, ex);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
				}
				return null;
			}
		});
	}

	/**
	 * Update polling interval for specified config
	 * 
	 * @param servicePid
	 * @param propKey
	 * @param pollingValue
	 * @throws IOException
	 */
	public void updatePollingInterval(String servicePid, String propKey, final int pollingValue) throws IOException {
		Configuration configuration = configAdmin.getConfiguration(servicePid);
		Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(configuration.getProperties());
		if (!props.get(propKey).equals(String.valueOf(pollingValue))) {
			if (PROXIMETRY_SERVICE_PID.equals(servicePid)) {
				props.put(propKey, String.valueOf(pollingValue));
			} else {
				props.put(propKey, pollingValue);
			}
			configuration.update(props);
		}
	}

	/**
	 * Enable the httptunnel service
	 * 
	 * @param edgeCommand
	 */
	private void enableHttpTunnel(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		setHttpTunnelActiveState(true, edgeCommand, statusDetailedMessage);
	}

	/**
	 * Disable the httptunnel service
	 * 
	 * @param edgeCommand
	 */
	private void disableHttpTunnel(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		setHttpTunnelActiveState(false, edgeCommand, statusDetailedMessage);
	}
	
	/**
	 * Enables or Disables the State of the HTTP Tunnel Client services
	 * 
	 * @param active Set to true if the HTTP Tunnel Client registered services should be active; otherwise, if 'false' the HTTP Tunnel Client registered services will be in-active
	 * @param edgeCommand This command object
	 */
	private void setHttpTunnelActiveState(final boolean active, final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.setting-httptunnel", active)));

		final ConfigurationAdmin configurationAdmin = this.configAdmin;
		final Boolean setActive = active;
		final ISecurityUtils fsecurityUtils = this.securityUtils;
		final String commandId = edgeCommand.getId();
		final ICloudGateway cGateway = this.cloudGateway;
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			
			@Override
			public Void run() {
				try {
					// This LDAP filter matches every factory configuration of the tunnel client,
					// one per tunnel.
					String filter = "(service.factoryPid=" + HTTP_TUNNEL_SERVICE_PID + ")";
					Configuration[] configurations = configurationAdmin.listConfigurations(filter);
					// ConfigurationAdmin returns null rather than an empty array when nothing
					// matches. That case is reported as FAILURE.
					if (null == configurations) {
						String errMsg = _resources.getString("MachineCommandHandler.no.tunnel.config", setActive);
						if (_logger.isDebugEnabled()) {
							_logger.debug(errMsg);
						}
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
						cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					}
					for (Configuration cfg : configurations) {
						Dictionary<String, Object> props = fsecurityUtils.cloneConfigurationsProperties(cfg.getProperties());
						// Configurations without properties are skipped.
						if (props != null) {
							boolean activeState = (Boolean) props.get(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY);
							// Only tunnels not already in the requested state are updated. Overall
							// SUCCESS is reported even when every tunnel was already in that
							// state.
							if (activeState != setActive) {
								props.put(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY, setActive);
								cfg.update(props);
								String dbgMsg = _resources.getString("MachineCommandHandler.updated.tunnel.config", props.get(HTTP_TUNNEL_NAME_PROPERTY), setActive);
								if (_logger.isDebugEnabled()) {
									_logger.debug(dbgMsg);
								}
								statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
							} else {
								String dbgMsg = _resources.getString("MachineCommandHandler.no-update.tunnel.config", props.get(HTTP_TUNNEL_NAME_PROPERTY), setActive);
								if (_logger.isDebugEnabled()) {
									_logger.debug(dbgMsg);
								}
								statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
							}
						}
					}
					String dbgMsg = _resources.getString("MachineCommandHandler.httptunnel.active-state.update-success", setActive);
					if (_logger.isDebugEnabled()) {
						_logger.debug(dbgMsg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
				} catch (IOException e) {
					String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config", setActive, e.getMessage());
					_logger.error(errMsg);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
				} catch (InvalidSyntaxException e) {
					String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config", setActive, e.getMessage());
					_logger.error(errMsg);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
				}
				return null;
			}
		});
	}

	/**
	 * Enables the web console
	 * 
	 * @param edgeCommand
	 */
	private void enableConsole(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.enabling-web")));
		// A console that is already enabled is reported as SUCCESS without being touched.
		if (techconsole.isConsoleEnabled()) {
			String dbgMsg = _resources.getString("MachineCommandHandler.console.already.enabled");
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
			return;
		} else if (techconsole.isWatchdogActive() || isDockerEnabled) {
			final ITechconsole tech = this.techconsole;
			final String commandId = edgeCommand.getId();
			final ICloudGateway cGateway = this.cloudGateway;
			AccessController.doPrivileged(new PrivilegedAction<Void>() {

				@Override
				public Void run() {
					tech.enableConsole(true);
					String dbgMsg = _resources.getString("MachineCommandHandler.enable-web-console.success");
					if (_logger.isDebugEnabled()) {
						_logger.debug(dbgMsg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
					return null;
				}
			});
		} else {
			String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;

		}
	}

	/**
	 * Disables the web console
	 * 
	 * @param edgeCommand
	 */
	private void disableConsole(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.disabling-web")));
		// A console that is already disabled is reported as SUCCESS without being touched.
		if (!techconsole.isConsoleEnabled()) {
			String dbgMsg = _resources.getString("MachineCommandHandler.console.already.disabled");
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
			return;
		} else if (techconsole.isWatchdogActive() || isDockerEnabled) {
			final ITechconsole tech = this.techconsole;
			final String commandId = edgeCommand.getId();
			final ICloudGateway cGateway = this.cloudGateway;
			AccessController.doPrivileged(new PrivilegedAction<Void>() {

				@Override
				public Void run() {
					tech.disableConsole(true);
					String dbgMsg = _resources.getString("MachineCommandHandler.disable-web-console.success");
					if (_logger.isDebugEnabled()) {
						_logger.debug(dbgMsg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
					return null;
				}
			});
		} else {
			String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;

		}
	}

	/**
	 * Refreshes the machine.
	 * 
	 * @param edgeCommand
	 */
	protected void restartMachine(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.refresh-start")));
		final BundleContext bundleContext = componentCtx.getBundleContext();
		final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
		final String commandId = edgeCommand.getId();
		final ICloudGateway cGateway = this.cloudGateway;
		_logger.info(_resources.getString("MachineCommandHandler.update"));

		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.update")));
		AccessController.doPrivileged(new PrivilegedAction<Void>() {

			@Override
			public Void run() {
				// create the status file.
				File statusFile = new File(COMMAND_STATUS_FILE_PATH + File.separator + "command_" + commandId + "_" + System.currentTimeMillis());
				// create the status dir if not present.
				statusFile.getParentFile().mkdirs();
				// This is a copy of the buffer, so the success line added for the file never
				// appears in the FAILURE status that may be sent from the live buffer below.
				StringBuffer successStatusMessage = new StringBuffer(statusDetailedMessage.toString());
				
				String msg = _resources.getString("MachineCommandHandler.refreshing.success");
				successStatusMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
				
				byte[] data = createCommandStatus(commandId, TaskStatus.SUCCESS, msg, successStatusMessage).toByteArray();
				
				try {
					// If the status file cannot be written, the framework is left running and
					// FAILURE is sent at once.
					Files.write(statusFile.toPath(), data);
				}
				catch (IOException e) {
					String errMsg = _resources.getString("MachineCommandHandler.refreshing.file_write_error", e.getMessage());
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					_logger.error(errMsg);
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
					return null;
				}
				
				_logger.info(_resources.getString("MachineCommandHandler.shutting_down"));
				try {
					// Bundle 0 is the system bundle, and updating it restarts the whole framework.
					systemBundle.update();
				} catch (BundleException be) {
					String errMsg = _resources.getString("MachineCommandHandler.error_refreshing", be.getMessage());
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					_logger.error(errMsg);
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
					//we should delete the status file in case of refresh failure to system Bundle
					if(statusFile != null && statusFile.exists()){
						statusFile.delete();
					}
				}
				return null;
			}
		});
	}

	/**
	 * Uploads the configuration settings to the Cloud.
	 * 
	 * @param edgeCommand
	 */
	private void uploadConfigurations(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.config.upload.start")));
		// An empty folder list fails before any zip is built.
		if (getFolders() == null || getFolders().isEmpty()) {
			String errMsg = _resources.getString("MachineCommandHandler.config.push.no.config.folders.error");
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;
		}
		// getPredixCloudServiceUrl also refreshes the Predix client. At least one upload target
		// must exist.
		if (getPredixCloudServiceUrl() == null && getExtraUploadServiceUrl() == null) {
			String errMsg = _resources.getString("MachineCommandHandler.config.upload.client.missing.error");
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;
		}
		final String commandId = edgeCommand.getId();
		final ICloudGateway cGateway = this.cloudGateway;

		AccessController.doPrivileged(new PrivilegedAction<Void>() {

			@Override
			public Void run() {
				try {
					// Check to see if config callback has been set
					if (getConfigReadyCallback() == null) {
						pushConfigFolders();
						String dbgMsg = _resources.getString("MachineCommandHandler.config-upload.success");
						if (_logger.isDebugEnabled()) {
							_logger.debug(dbgMsg);
						}
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
						cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage));
					} else {
						getConfigReadyCallback().configurationsReady(getFolders().toArray(new String[0]));
						String msg = _resources.getString("MachineCommandHandler.config.push.inprogress");
						_logger.info(msg);
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
						cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.DELIVERED, msg, statusDetailedMessage));
					}
				} catch (Exception ex) {
					String errMsg = _resources.getString("MachineCommandHandler.config.push.unexpected.error", ex.getMessage());
					_logger.error(errMsg, ex);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
				}

				return null;
			}
		});

	}

	/**
	 * Stops the machine.
	 * 
	 * @param edgeCommand
	 */
	protected void stopMachine(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.restart-start")));
		// Stopping is attempted only when the watchdog is active or the machine runs under Docker.
		// Otherwise FAILURE is reported and the framework keeps running.
		if (techconsole.isWatchdogActive() || isDockerEnabled) {
			final BundleContext bundleContext = componentCtx.getBundleContext();
			final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
			final String commandId = edgeCommand.getId();
			final ICloudGateway cGateway = this.cloudGateway;
			String infoMsg = _resources.getString("MachineCommandHandler.stop");
			_logger.info(infoMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), infoMsg));
			
			AccessController.doPrivileged(new PrivilegedAction<Void>() {

				@Override
				public Void run() {
					// create the status file.
					File statusFile = new File(COMMAND_STATUS_FILE_PATH + File.separator + "command_" + commandId + "_" + System.currentTimeMillis());
					// create the status dir if not present.
					statusFile.getParentFile().mkdirs();
					StringBuffer successStatusMessage = new StringBuffer(statusDetailedMessage.toString());
					
					String msg = _resources.getString("MachineCommandHandler.restarting.success");
					successStatusMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
					
					byte[] data = createCommandStatus(commandId, TaskStatus.SUCCESS, msg, successStatusMessage).toByteArray();
					try {
						Files.write(statusFile.toPath(), data);
					}
					catch (IOException e) {
						String errMsg = _resources.getString("MachineCommandHandler.restarting.file_write_error", e.getMessage());
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
						_logger.error(errMsg);
						cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						return null;
					}
					
					_logger.info(_resources.getString("MachineCommandHandler.shutting_down"));
					try {
						// Stopping the system bundle shuts down the whole framework. The status
						// file above is picked up when it starts again.
						systemBundle.stop();
					} catch (BundleException be) {
						String errMsg = _resources.getString("MachineCommandHandler.error_stopping", be.getMessage());
						_logger.error(errMsg);
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
						cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage));
						//we should delete the status file in case of stopping the system Bundle fails.
						if(statusFile != null && statusFile.exists()){
							statusFile.delete();
						}
					}
					return null;
				}
			});
		} else {
			String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage));
			return;
		}
	}

	/**
	 * return the command type as a String.
	 */
	@Override
	public String getKey() {
		return MACHINE_COMMAND_HANDLER_TYPE;
	}

	// ***************** Upload Cofigurations Begin
	// *************************//

	/**
	 * Initialize the cloud client objects with required pojos.
	 * 
	 */
	private void initCloudClient() {
		try {
			// Any earlier Predix client is deleted through its factory before being replaced, so
			// clients are not left behind on re-initialisation.
			if (predixCloudHttpClientFactory != null && cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null) {
				if (predixCloudClient != null) {
					predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
					predixCloudClient = null;
				}
				predixCloudClient = new CloudConfigManagementClient(predixCloudHttpClientFactory.createPredixCloudHttpClient(),
						cloudIdentityService.getCloudUploadURL(), true);
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MachineCommandHandler.predix-upload-url.set"));
				}
			}

			// The extra-upload client is built only when both its factory and a URL are present.
			// An earlier one is deleted first.
			if (httpClientFactory != null && extraUploadUrl != null) {
				if (extraUploadCloudClient != null) {
					httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
					extraUploadCloudClient = null;
				}
				IHttpClient httpClient = httpClientFactory.createHttpClient();
				extraUploadCloudClient = new CloudConfigManagementClient(httpClient, extraUploadUrl, false);
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MachineCommandHandler.additional-upload-url.set"));
				}
			}
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("MachineCommandHandler.config.predix.cloud.http.client.create.error", e.getMessage()), e);
		}
	}

	// This returns a copy, so callers may change it without touching the configured list.
	public List<String> getFolders() {
		return new ArrayList<String>(folders);
	}

	/**
	 * Zips the configured folders together with the install folder and pushes
	 * the zip file to the available upload services.
	 * 
	 * @throws ConfigsPushException
	 */
	public void pushConfigFolders() throws ConfigsPushException {
		Path zipConfigs = null;
		try {
			// Get the deviceId if needed
			if (deviceId == null && cloudIdentityService != null) {
				deviceId = cloudIdentityService.getDeviceId();
			}
			// Without a device id nothing is zipped or sent.
			if (deviceId == null) {
				String errMsg = _resources.getString("MachineCommandHandler.config.push.no.deviceid.error");
				_logger.error(errMsg);
				throw new ConfigsPushException(errMsg);
			}
			resetCloudClient();
			//Now prepare configs to upload
			List<String> realFolders = new ArrayList<String>(folders);
			// The install folder is always added to the configured folders. A copy is taken
			// because the configured list is fixed-size.
			realFolders.add("configuration/install");
			zipConfigs = zipConfigs(DATA_ROOT_FOLDER, realFolders, CONFIGS_ZIP_FILE_NAME);
			//upload the configuration
			if (predixCloudClient != null && cloudIdentityService != null && cloudIdentityService.isEnrolled()) {
				predixCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
				_logger.info(_resources.getString("MachineCommandHandler.config.pushed", CONFIGS_ZIP_FILE_NAME, predixCloudClient.getRestServerUrl()));
			}
			if (extraUploadCloudClient != null) {
				extraUploadCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
				_logger.info(_resources.getString("MachineCommandHandler.config.pushed", CONFIGS_ZIP_FILE_NAME, extraUploadCloudClient.getRestServerUrl()));
			}
		} catch (IOException | InterruptedException | URISyntaxException e) {
			if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
				String errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
				_logger.error(errMsg, e);
				throw new ConfigsPushException(errMsg, e);
			}
			String errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
			_logger.error(errMsg);
			throw new ConfigsPushException(errMsg, e);
		} finally {
			if (zipConfigs != null && Files.exists(zipConfigs)) {
				try {
					Files.delete(zipConfigs);
				} catch (IOException ioex) {
					_logger.error(_resources.getString("MachineCommandHandler.delete.failed", zipConfigs), ioex);
				}
			}
		}

	}

	/**
	 * Zips the configFolders into one file with the zipFileName in the
	 * osgiRoot/appdata/temp directory. The resultant Path is returned.
	 * 
	 * @param osgiRoot
	 *            The root directory of the OSGI data folder.
	 * @param configFolders
	 *            The list of folders to include in the zip.
	 * @param zipFileName
	 *            The name of the final zip file
	 * @return Path to the new zip file
	 * @throws IOException
	 */
	public Path zipConfigs(String osgiRoot, List<String> configFolders, String zipFileName) throws IOException {
		// One 1024-byte buffer is reused for every file in the zip.
		byte[] writeBuffer = new byte[1024];
		Path osgiRootPath = Paths.get(osgiRoot);
		Path parentPath = osgiRootPath.resolve(TEMP_FOLDER);
		if (!Files.exists(parentPath)) {
			parentPath.toFile().mkdirs();
		}

		Path zipFile = parentPath.resolve(zipFileName);
		// Any earlier zip of the same name is removed, so no stale entries survive into the new
		// file.
		if (Files.exists(zipFile)) {
			Files.delete(zipFile);
		}
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.toFile())));
		try {
			for (String folder : configFolders) {
				// A folder equal to TEMP_FOLDER is skipped, because that folder holds the zip
				// being written. The match is exact string equality.
				if (!TEMP_FOLDER.equals(folder)) {
					Path folderPath = osgiRootPath.resolve(folder);
					zipFolder(osgiRootPath, folderPath, zipStream, writeBuffer);
				}
			}
		} finally {
			zipStream.close();
		}
		return zipFile;
	}

	/**
	 * Goes through all the contents of the folderPath and zips the contents,
	 * except nested folders.
	 * 
	 * @param osgiRootPath
	 *            the osgi root path
	 * @param folderPath
	 *            the folderPath to zip
	 * @param zipStream
	 *            the stream to zip through
	 * @param writeBuffer
	 *            the buffer to write through
	 * @throws IOException
	 */
	private void zipFolder(Path osgiRootPath, Path folderPath, ZipOutputStream zipStream, byte[] writeBuffer) throws IOException {
		DirectoryStream<Path> stream = null;
		try {
			// A missing folder is skipped silently.
			if (folderPath != null && Files.exists(folderPath)) {
				// Only the folder's own entries are read. Subdirectories and hidden files are left
				// out.
				stream = Files.newDirectoryStream(folderPath, "*");
				for (Path entry : stream) {
					if (!Files.isHidden(entry) && entry.toFile().isFile()) {
						zipFile(osgiRootPath, entry, zipStream, writeBuffer);
					}
				}
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioex) {
					// no-op
				}
			}
		}
	}

	/**
	 * Writes the given file to the zip stream.
	 * 
	 * @param osgiRootPath
	 *            the osgi root path
	 * @param filePath
	 *            file path
	 * @param zipStream
	 *            the stream to zip through
	 * @param writeBuffer
	 *            the buffer to write through
	 * @throws IOException
	 */
	private void zipFile(Path osgiRootPath, Path filePath, ZipOutputStream zipStream, byte[] writeBuffer) throws IOException {
		// The entry name is the path relative to the root. For example, root /data and file
		// /data/configuration/install/a.cfg give the entry configuration/install/a.cfg. The file
		// must lie under the root.
		final Path relativePath = filePath.subpath(osgiRootPath.getNameCount(), filePath.getNameCount());
		ZipEntry zipEntry = new ZipEntry(relativePath.toString());
		zipStream.putNextEntry(zipEntry);
		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
		try {
			// Write.
			int length = 0;
			// read returns -1 at end of file, which ends the loop.
			while ((length = inputStream.read(writeBuffer)) > 0) {
				zipStream.write(writeBuffer, 0, length);
			}
		} finally {
			// closeEntry runs in finally, so the next putNextEntry starts from a closed entry even
			// after a read failure.
			inputStream.close();
			zipStream.closeEntry();
		}

	}

	/**
	 * Refreshes the Predix cloud client from the identity service: updates its
	 * upload URL when enrolled, drops it when no URL is available, or creates it
	 * when it does not exist yet and the device is enrolled.
	 */
	private void resetCloudClient() {
		if (predixCloudClient != null) {
			if (cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null) {
				if (cloudIdentityService.isEnrolled()) {
					// When the device is not enrolled, the client keeps its previous URL.
					predixCloudClient.setRestServerUrl(cloudIdentityService.getCloudUploadURL());
				}
			} else {
				// The client is dropped once the identity service or its URL goes away.
				predixCloudClient = null;
			}
		} else {
			if (cloudIdentityService != null && cloudIdentityService.isEnrolled() && cloudIdentityService.getCloudUploadURL() != null) {
				initCloudClient();
			}
		}
	}

	/**
	 * Gets the Cloud URL to where configurations are uploaded.
	 * 
	 * @return the configured cloud upload url
	 */
	public URL getPredixCloudServiceUrl() {
		resetCloudClient();
		// This returns null when the device is not enrolled, even if a client exists.
		if (predixCloudClient != null && cloudIdentityService != null && cloudIdentityService.isEnrolled()) {
			return predixCloudClient.getRestServerUrl();
		}
		return null;
	}

	/**
	 * Add a machine command to the list of command processors
	 * 
	 * @param command
	 *            to add
	 */
	@Reference(type = '*')
	public void addMachineComm(IMachineComm command) {
		// A second handler for the same type replaces the first, with only a warning.
		if (commands.containsKey(command.getMachineCommandType())) {
			_logger.warn(_resources.getString("MachineCommandHandler.duplicate_machine_commands", command.getMachineCommandType().toString()));
		}

		commands.put(command.getMachineCommandType(), command);

	}

	/**
	 * Remove a machine command from the list of command processors
	 * 
	 * @param command
	 *            to remove
	 */
	public void removeMachineComm(IMachineComm command) {
		// Removal goes by command type alone, so it drops whichever handler is currently mapped to
		// that type.
		commands.remove(command.getMachineCommandType());
	}

	/**
	 * Gets the URL to where a copy of configurations should also be uploaded.
	 * This URL is optionally configured by the {@value #KEY_ADDITIONAL_UPLOAD_URL} key.
	 * 
	 * @return the configured URL.
	 */
	public URL getExtraUploadServiceUrl() {
		if (extraUploadCloudClient != null) {
			return extraUploadCloudClient.getRestServerUrl();
		}
		return null;
	}

	/**
	 * Set the Identity Service.
	 * 
	 * @param service
	 */
	@Reference(type = '?')
	public void setIdentityService(IClientIdentity service) {
		this.cloudIdentityService = service;
	}

	public void unsetIdentityService(IClientIdentity service) {
		this.cloudIdentityService = null;
	}

	/**
	 * Set the HttpClientFactory this allows you to create IHttpClients for the
	 * Service to use.
	 * 
	 * @param factory
	 */
	@Reference(type = '?')
	public void setHttpClientFactory(IHttpClientFactory factory) {
		this.httpClientFactory = factory;
	}

	/**
	 * Remove the HttpClientFactory and delete all HttpClients that were created
	 * with this factory and still exist in the service.
	 * 
	 * @param factory
	 */
	public void unsetHttpClientFactory(IHttpClientFactory factory) {
		// Only the factory currently bound is acted on. Its client is deleted before the factory
		// is cleared, because deletion goes through that factory.
		if (factory == this.httpClientFactory) {
			// Remove the client from the service first
			if (extraUploadCloudClient != null) {
				this.httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
				extraUploadCloudClient = null;
			}
			this.httpClientFactory = null;
		}
	}

	/**
	 * Set the HttpClientFactory this allows you to create IHttpClients for the
	 * Service to use.
	 * 
	 * @param factory
	 */
	@Reference(type = '?')
	public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory factory) {
		this.predixCloudHttpClientFactory = factory;
	}

	/**
	 * Remove the HttpClientFactory and delete all HttpClients that were created
	 * with this factory and still exist in the service.
	 * 
	 * @param factory
	 */
	public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory factory) {
		// Only the factory currently bound is acted on. Its client is deleted before the factory
		// is cleared, because deletion goes through that factory.
		if (factory == this.predixCloudHttpClientFactory) {
			// Remove the client from the service first
			if (predixCloudClient != null) {
				this.predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
				predixCloudClient = null;
			}
			this.predixCloudHttpClientFactory = null;
		}
	}

	// ***************** Upload Cofigurations End
	// *************************//

	/**
	 * Set the Callback for initiating configuration creation and processing.
	 * 
	 * @param callback
	 */
	@Reference(type = '?')
	public void setConfigReadyCallback(IConfigurationsReadyCallback callback) {
		this.configReadyCallback = callback;
	}

	/**
	 * Unset the Callback for initiating configuration creation and processing.
	 * 
	 * @param callback
	 */
	public void unsetConfigReadyCallback(IConfigurationsReadyCallback callback) {
		this.configReadyCallback = null;
	}

	/**
	 * @return the configReadyCallback
	 */
	public IConfigurationsReadyCallback getConfigReadyCallback() {
		return configReadyCallback;
	}

	/**
	 * @param configAdmin
	 *            the configAdmin to set
	 */
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	/**
	 * @param configAdmin
	 *            the configAdmin to unset
	 */
	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	/**
	 * @param securityUtils
	 *            the securityUtils to set
	 */
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	/**
	 * @param techconsole
	 *            the techconsole to set
	 */
	@Reference
	public void setTechconsole(ITechconsole techconsole) {
		this.techconsole = techconsole;
	}

	/**
	 * @param techconsole
	 *            the techconsole to unset
	 */
	public void unsetTechconsole(ITechconsole techconsole) {
		this.techconsole = null;
	}
	
	/**
	 * @param cloudGateway
	 *            the cloudGateway to set
	 */
	@Reference
	public void setCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = cloudGateway;
	}

	/**
	 * @param cloudGateway
	 *            the cloudGateway to unset
	 */
	public void unsetCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = null;
	}

	/**
	 * Processes the machine command and does the necessary operations for that
	 * command.
	 * 
	 * @param command
	 *            the EdgeCommand that needs to be processed
	 */
	@Override
	public void processCommand(final EdgeCommand command) {
		// A single buffer collects the trace lines for one command and is attached to every status
		// sent for it.
		final StringBuffer statusDetailedMessage = new StringBuffer();
		// Check command type to see if we can handle this request
		if (MACHINE_COMMAND_HANDLER_TYPE.equals(command.getCommandHandlerType())) {
			// Get command type
			final MachineCommandType commandType = MachineCommandType.getMachineCommand(command.getCommand());
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
					_resources.getString("MachineCommandHandler.processing-command", MACHINE_COMMAND_HANDLER_TYPE, commandType)));

			// According to the command type perform the actions needed to do
			// that command.
			if (commands.containsKey(commandType)) {
				final IMachineComm machineCommand = commands.get(commandType);
				statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
						_resources.getString("MachineCommandHandler.handing-command", machineCommand.getMachineCommandType())));
				machineCommand.doCommand(command, this.cloudGateway, statusDetailedMessage);
			} else {
				// Commands without a registered handler are processed here.
				switch (commandType) {
				case REFRESH:
					restartMachine(command, statusDetailedMessage);
					break;
				case RESTART:
					stopMachine(command, statusDetailedMessage);
					break;
				case UPLOADCONFIG:
					uploadConfigurations(command, statusDetailedMessage);
					break;
				case ENABLE_WEB:
					enableConsole(command, statusDetailedMessage);
					break;
				case DISABLE_WEB:
					disableConsole(command, statusDetailedMessage);
					break;
				case ENABLEHTTPTUNNEL:
					enableHttpTunnel(command, statusDetailedMessage);
					break;
				case DISABLEHTTPTUNNEL:
					disableHttpTunnel(command, statusDetailedMessage);
					break;
				case SET_POLLING:
					setPolling(command, statusDetailedMessage);
					break;
				// Types with no registered handler and no built-in case are reported as
				// NOTSUPPORTED.
				default:
					String statusMessage = _resources.getString("MachineCommandHandler.command-not-supported");
					if (_logger.isDebugEnabled()) {
						_logger.debug(statusMessage);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), statusMessage));
					cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.NOTSUPPORTED, statusMessage, statusDetailedMessage));
				}
			}
		} else {
			String statusMessage = _resources.getString("MachineCommandHandler.commandhandler.not-machine");
			if (_logger.isDebugEnabled()) {
				_logger.debug(statusMessage);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), statusMessage));
			cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.NOTSUPPORTED, statusMessage, statusDetailedMessage));
		}
	}

	/**
	 * helper method - to create a command status based on given details
	 * 
	 * @param commandId
	 * @param taskStatus
	 * @param statusMessage
	 * @param statusDetailedMessage
	 * @return the built command status
	 */
	public static CommandStatus createCommandStatus(String commandId, TaskStatus taskStatus, String statusMessage, StringBuffer statusDetailedMessage) {
		// These are protobuf builder setters, which reject null, so every argument must be
		// non-null.
		CommandStatus.Builder commandStatusBuilder = CommandStatus.newBuilder();
		commandStatusBuilder.setTaskId(commandId);
		commandStatusBuilder.setStatus(taskStatus);
		commandStatusBuilder.setStatusMessage(statusMessage);
		commandStatusBuilder.setStatusDetailedMessage(statusDetailedMessage.toString());
		return commandStatusBuilder.build();
	}

	/**
	 * helper method - to get formated status details msg
	 * 
	 * @param className
	 * @param detailedMsg
	 * @return the formatted status details line
	 */
	public static String statusDetailsMsg(String className, String detailedMsg) {
		// Each line ends in a newline, so lines appended one after another in a buffer stack up as
		// a readable log.
		return new Date().toString() + " | " + className + " | " + detailedMsg + "\n";
	}

	/**
	 * The Metatype interface that is connected to the Configurable that allows
	 * access to all of the properties for this class. They all have "defaults"
	 * when not set.
	 */
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
	interface MachineHandlerConfiguration {

		/**
		 * Two folders are uploaded unless configured otherwise.
		 */
		@Meta.AD(id = KEY_FOLDERS, name = "%uploadfolders.name", description = "%uploadfolders.description", required = false, deflt = "configuration/machine , configuration/pfa")
		String[] uploadFolders();

		/**
		 * The empty default means no extra upload.
		 */
		@Meta.AD(id = KEY_ADDITIONAL_UPLOAD_URL, name = "%extrauploadurl.name", description = "%extrauploadurl.description", required = false, deflt = "")
		String extraUploadUrl();
	}
}
