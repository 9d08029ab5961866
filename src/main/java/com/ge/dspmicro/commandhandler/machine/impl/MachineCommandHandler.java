/*
 * Handles remote commands of the "Machine" handler type and uploads configuration folders to up to
 * two HTTP endpoints, as an OSGi component that needs a configuration before it activates.
 * processCommand parses the command text as a JSON map of strings. It first looks for a bound
 * IMachineCommand registered for the command type, and otherwise falls back to built-in cases:
 * refreshing or stopping the framework, uploading configurations, toggling the tech console or
 * HTTP tunnels, or setting polling intervals through ConfigurationAdmin. activate reads the
 * component properties into folders and extraUploadUrl, then builds the cloud clients from
 * whatever services are bound. Every command path appends timestamped lines to the caller's
 * statusDetailedMessage buffer, and most failure paths also append to failureReason.
 */
package com.ge.dspmicro.commandhandler.machine.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.commandhandler.machinecomm.impl.CloudConfigManagementClient;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.device.api.config.ConfigsPushException;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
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
 * Published as both ICommandHandler and ICloudClient; the required configuration policy means
 * activate runs only once a configuration for SERVICE_PID exists, and that configuration's
 * properties are what loadDictionary reads.
 */
@Component(name = MachineCommandHandler.SERVICE_PID,
		designate = MachineCommandHandler.MachineHandlerConfiguration.class,
		provide = { ICommandHandler.class, ICloudClient.class },
		properties = "handler=com.ge.dspmicro.device.commandhandler.machine",
		configurationPolicy = ConfigurationPolicy.require)
public class MachineCommandHandler implements ICommandHandler, ICloudClient {
	/**
	 * This is the PID for this Service
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#SERVICE_PID}
	 */
	public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.machine";

	/**
	 * This is the PID property used by the HTTP Tunnel Client.
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#HTTP_TUNNEL_SERVICE_PID}
	 */
	public static final String HTTP_TUNNEL_SERVICE_PID = "com.ge.dspmicro.httptunnel.client";
	/**
	 * This is the property key for HTTP Tunnel Client state
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#HTTP_TUNNEL_ACTIVE_STATE_PROPERTY} {@value}
	 */
	public static final String HTTP_TUNNEL_ACTIVE_STATE_PROPERTY = HTTP_TUNNEL_SERVICE_PID + ".start.state.active";
	/**
	 * This is the property key for HTTP Tunnel Client tunnel name
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#HTTP_TUNNEL_NAME_PROPERTY}
	 */
	public static final String HTTP_TUNNEL_NAME_PROPERTY = HTTP_TUNNEL_SERVICE_PID + ".tunnel.name";

	/**
	 * This is the property for the folders to be uploaded
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#KEY_FOLDERS}
	 */
	public static final String KEY_FOLDERS = "com.ge.dspmicro.device.commandhandler.machine.folders";

	/**
	 * This is the property for an additional upload URL.
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#KEY_ADDITIONAL_UPLOAD_URL}
	 */
	public static final String KEY_ADDITIONAL_UPLOAD_URL = "com.ge.dspmicro.device.commandhandler.machine.additional.upload.url";

	/**
	 * This is the handler type that will be processed by this handler
	 */
	private static final String MACHINE_COMMAND_HANDLER_TYPE = "Machine";

	/**
	 * This is the folder all paths are relative to. It is configurable by the predix.data.dir property.
	 */
	public static String DATA_ROOT_FOLDER = (System.getProperty("predix.data.dir") == null) ? System
			.getProperty("user.dir") : System.getProperty("predix.data.dir");

	/**
	 * This is the relative path of the directory to be used as scratch space for storing config files.
	 */
	public static final String TEMP_FOLDER = "appdata/temp";

	/**
	 * This is the configs zip file name.
	 */
	public static final String CONFIGS_ZIP_FILE_NAME = "configs.zip";

	/**
	 * This is the path of the directory holding the machine log files.
	 */
	public static final String MACHINE_LOG_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "logs" + File.separator;

	/**
	 * This is the service pid for Proximetry
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#PROXIMETRY_SERVICE_PID}
	 */
	public static final String PROXIMETRY_SERVICE_PID = "com.proximetry.osgiagent.impl.DevicesService";
	/**
	 * This is the proximetry service property for polling time interval
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#KEY_PROXIMETRY_POLLING_TIME}
	 */
	public static final String KEY_PROXIMETRY_POLLING_TIME = "agent.sdk.sync.msg.interval";

	/**
	 * This is the service pid for cloud gateway
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#CLOUD_GATEWAY_SERVICE_PID}
	 */
	public static final String CLOUD_GATEWAY_SERVICE_PID = "com.ge.dspmicro.cloud.gateway";

	/**
	 * This is the cloud gateway service property for polling time interval
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#KEY_CLOUD_GATEWAY_POLLING_TIME}
	 */
	public static final String KEY_CLOUD_GATEWAY_POLLING_TIME = "com.ge.dspmicro.cloud.gateway.pollingInterval";

	/**
	 * This is the tech console service property for polling time interval when the console is enabled.
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#KEY_CONSOLE_ENABLED_POLLING_TIME}
	 */
	public static final String KEY_CONSOLE_ENABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.proximetry.polling.techconsole.enabled";

	/**
	 * This is the tech console service property for polling time interval when the console is disabled.
	 * 
	 * {@value com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler#KEY_CONSOLE_DISABLED_POLLING_TIME}
	 */
	public static final String KEY_CONSOLE_DISABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.proximetry.polling.techconsole.disabled";

	static Logger _logger = LoggerFactory.getLogger(MachineCommandHandler.class);
	// Message bundle behind most logged and reported text; each lookup takes a key plus optional
	// arguments that are formatted into the message.
	private static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
	private ConfigurationAdmin configAdmin;
	private ComponentContext componentCtx;

	// Used only to turn the incoming command string into a map of string keys and values.
	private ObjectMapper mapper = new ObjectMapper();
	// Relative folder paths under DATA_ROOT_FOLDER, set by loadDictionary; after activation it is
	// never null and is empty when no folders are configured.
	private List<String> folders;
	// Stays null when the configured extra URL is blank, which in turn keeps
	// extraUploadCloudClient unbuilt.
	private URL extraUploadUrl;
	// Client for the identity service's cloud upload URL; initCloudClient builds it, and
	// resetCloudClient repoints, drops or rebuilds it as enrollment and the URL change.
	private CloudConfigManagementClient predixCloudClient;
	// Client for extraUploadUrl, built from the plain HTTP client factory; its HTTP client is
	// handed back to that factory before replacement or on unbind.
	private CloudConfigManagementClient extraUploadCloudClient;
	private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;
	private IHttpClientFactory httpClientFactory;
	private IClientIdentity cloudIdentityService;
	private MachineHandlerConfiguration config;
	// Filled lazily from the identity service on the first push and then reused for later pushes.
	private String deviceId;
	private IConfigurationsReadyCallback configReadyCallback;
	private ISecurityUtils securityUtils;
	private ITechconsole techconsole;
	// A concurrent map lets addMachineCommand and removeMachineCommand change entries while
	// processCommand reads them on another thread; one command object is kept per type.
	private Map<MachineCommandType, IMachineCommand> commands = new ConcurrentHashMap<>();
	// Read once in activate; when true, the console and stop commands skip their watchdog check.
	private boolean isDockerEnabled;

	// Order matters: the configuration is bound to this bundle's location, the properties are
	// loaded, and only then are clients built, because initCloudClient reads extraUploadUrl.
	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException {
		securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

		componentCtx = ctx;
		// Boolean.parseBoolean yields false for an unset variable, so only the text "true" (in any
		// letter case) turns the flag on.
		isDockerEnabled=Boolean.parseBoolean(System.getenv("PREDIX_MACHINE_DOCKER_ENABLED"));

		Dictionary props = ctx.getProperties();
		loadDictionary(props);

		initCloudClient();

		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}
	}

	private void loadDictionary(Dictionary props) throws ConfigurationException {
		// Builds a typed view over the raw dictionary; missing keys fall back to the defaults
		// declared on MachineHandlerConfiguration.
		config = Configurable.createConfigurable(MachineHandlerConfiguration.class, props);
		String[] folderNames = config.uploadFolders();
		// A null array becomes an empty list so later code can call isEmpty without a null check.
		if (folderNames != null) {
			folders = Arrays.asList(folderNames);
		} else {
			folders = Arrays.asList();
		}

		try {
			String extraUploadUrlStr = config.extraUploadUrl();
			// Cleared before parsing so that a blank or whitespace-only value leaves no URL, e.g.
			// "  " gives null rather than a parse error.
			extraUploadUrl = null;
			if ((extraUploadUrlStr != null) && !extraUploadUrlStr.trim().isEmpty()) {
				extraUploadUrl = new URL(extraUploadUrlStr.trim());
			}
		} catch (Exception e) {
			throw new ConfigurationException(KEY_ADDITIONAL_UPLOAD_URL, _resources.getString("MachineCommandHandler.malformed_url"));
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {

		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}

	// Delegates with a throwaway detail buffer, so callers of this overload see only the returned
	// status and failureReason.
	@Override
	public CommandStatus processCommand(String commandHandlerType, String command, URL url, StringBuffer failureReason) {
		StringBuffer emptyBuffer = new StringBuffer();
		return processCommand(commandHandlerType, command, url, failureReason, emptyBuffer);
	}

	// Flow: parse the JSON, reject non-machine handler types, prefer a registered IMachineCommand
	// for the type, and otherwise run a built-in case; the status returned is whatever that branch
	// returns.
	@Override
	public CommandStatus processCommand(final String commandHandlerType, final String command, final URL url, final StringBuffer failureReason,
			final StringBuffer statusDetailedMessage) {

		Map<String, String> commandMap = null;
		try {
			TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
			// On an IOException the map stays null, so the check just below reports NOTSUPPORTED
			// without touching failureReason.
			commandMap = mapper.readValue(command, typeRef);
		} catch (IOException e) {
			final String warnMsg = _resources.getString("MachineCommandHandler.command.not_processed");
			_logger.warn(warnMsg);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), warnMsg));
		}

		if (commandMap == null) {
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
					_resources.getString("MachineCommandHandler.commandmap-null")));
			return CommandStatus.NOTSUPPORTED;
		}
		CommandStatus returnStatus = null;
		// Handler type matching ignores letter case, so "machine" and "MACHINE" both reach the
		// command lookup.
		if (commandHandlerType.equalsIgnoreCase(MACHINE_COMMAND_HANDLER_TYPE)) {
			MachineCommandType commandType = MachineCommandType.getMachineCommand(commandMap.get("Command"));
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.processing-command", MACHINE_COMMAND_HANDLER_TYPE, commandType)));
			// A bound IMachineCommand takes precedence over the switch below, so registering one
			// for a built-in type replaces the built-in behaviour for that type.
			if(commands.containsKey(commandType)) {
				IMachineCommand machineCommand = commands.get(commandType);
				try {
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.handing-command", machineCommand.getMachineCommandType())));
					returnStatus = machineCommand.doCommand(commandMap, url, statusDetailedMessage);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.command-returned", machineCommand.getMachineCommandType(), returnStatus)));
				} catch (CommandException e) {
					_logger.error(_resources.getString("MachineCommandHandler.exception"), e);
					String reason = e.getReason();
					// The exception's reason reaches failureReason only when it is non-empty and
					// the buffer was supplied; the status becomes FAILURE either way.
					if (reason != null && !reason.isEmpty() && failureReason != null) {
						failureReason.append(reason);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.exception", reason)));
					returnStatus = CommandStatus.FAILURE;
				}

			} else {
				switch (commandType) {
				// REFRESH goes to restartMachine, which updates the system bundle, while RESTART
				// goes to stopMachine, which stops it.
				case REFRESH:
					returnStatus = restartMachine(failureReason, statusDetailedMessage);
					break;
				case RESTART:
					returnStatus = stopMachine(failureReason, statusDetailedMessage);
					break;
				case UPLOADCONFIG:
					returnStatus = uploadConfigurations(failureReason, statusDetailedMessage);
					break;
				case ENABLE_WEB:
					returnStatus = enableConsole(failureReason, statusDetailedMessage);
					break;
				case DISABLE_WEB:
					returnStatus = disableConsole(failureReason, statusDetailedMessage);
					break;
				case ENABLEHTTPTUNNEL:
					returnStatus = enableHttpTunnel(failureReason, statusDetailedMessage);
					break;
				case DISABLEHTTPTUNNEL:
					returnStatus = disableHttpTunnel(failureReason, statusDetailedMessage);
					break;
				case SET_POLLING:
					// The interval comes from the "PollingTime" entry; if that entry is absent the
					// value is null and setPolling reports FAILURE from its parse step.
					returnStatus = setPolling(commandMap.get("PollingTime"), failureReason, statusDetailedMessage);
					break;
				default:
					String statusMessage = _resources.getString("MachineCommandHandler.command-not-supported");
					if (_logger.isDebugEnabled()) {
						_logger.debug(statusMessage);
					}
					failureReason.append(statusMessage);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), statusMessage));
					returnStatus = CommandStatus.NOTSUPPORTED;
				}
			}
		} else {
			String statusMessage = _resources.getString("MachineCommandHandler.commandhandler.not-machine");
			if (_logger.isDebugEnabled()) {
				_logger.debug(statusMessage);
			}
			failureReason.append(statusMessage);
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), statusMessage));
			returnStatus = CommandStatus.NOTSUPPORTED;
		}
		return returnStatus;
	}

	// Validates before changing anything: a null, non-numeric or below-1 value returns FAILURE
	// with no configuration touched. For example "0" and "abc" fail, while "30" goes on to update
	// three configurations in turn.
	private CommandStatus setPolling(String pollingValueStr, final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.setting-polling", pollingValueStr)));

		final int pollingValue;
		try {
			pollingValue = Integer.parseInt(pollingValueStr);
			if (pollingValue < 1) {
				// Thrown only to reach the same catch block, so a value below 1 gets the same
				// bad-value message as text that does not parse.
				throw new IllegalArgumentException();
			}
		} catch (Exception ee) {
			String errMsg = _resources.getString("MachineCommandHandler.bad.polling.value", pollingValueStr);
			_logger.error(errMsg);

			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));

			return CommandStatus.FAILURE;
		}
		// The three configuration updates run in order; if a later one fails, the earlier updates
		// stay applied and the result is still FAILURE.
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
			@Override
			public CommandStatus run() {
				try {
					// Inside these anonymous classes this.getClass() names the inner class, so
					// these detail lines carry that class name rather than the outer one.
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.update-polling-proximetry", pollingValueStr)));
					updatePollingInterval(PROXIMETRY_SERVICE_PID, KEY_PROXIMETRY_POLLING_TIME, pollingValue);

					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.update-polling-cloud-gateway", pollingValueStr)));
					updatePollingInterval(CLOUD_GATEWAY_SERVICE_PID, KEY_CLOUD_GATEWAY_POLLING_TIME, pollingValue);

					// The tech console configuration is handled inline rather than through
					// updatePollingInterval because it stores the value under one of two keys and
					// as an Integer.
					Configuration configuration = configAdmin.getConfiguration("com.ge.dspmicro.device.techconsole");
					final Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(configuration.getProperties());
					// Only the key for the console's current state changes: with the console
					// enabled, KEY_CONSOLE_ENABLED_POLLING_TIME gets the value and the
					// disabled-state key keeps its old value.
					final String key = techconsole.isConsoleEnabled() ? KEY_CONSOLE_ENABLED_POLLING_TIME : KEY_CONSOLE_DISABLED_POLLING_TIME;

					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
							_resources.getString("MachineCommandHandler.update-polling-techconsole", techconsole.isConsoleEnabled() ? "enabled" : "disabled", pollingValueStr)));

					// Compares the stored value with the boxed Integer and calls update only when
					// they differ, so an identical value triggers no configuration update.
					if (!props.get(key).equals(pollingValue)) {
						props.put(key, pollingValue);
						configuration.update(props);
					}
					String msg = _resources.getString("MachineCommandHandler.polling.success");
					if (_logger.isDebugEnabled()) {
						_logger.debug(msg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
					return CommandStatus.SUCCESS;
				} catch (final Throwable ex) {
					String errMsg = _resources.getString("MachineCommandHandler.polling.error", ex.getMessage());
					_logger.error(errMsg, ex);

					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
					return CommandStatus.FAILURE;
				}
			}
		});
	}

	// Works on a cloned copy of the stored properties and writes only when the stored value
	// differs from the decimal text of pollingValue. PROXIMETRY_SERVICE_PID stores the value as a
	// String (30 becomes "30"), while any other PID stores it as an Integer.
	public void updatePollingInterval(String servicePid, String propKey, int pollingValue) throws IOException {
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

	// Thin wrapper that requests the active state true; disableHttpTunnel below requests false.
	private CommandStatus enableHttpTunnel(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		return setHttpTunnelActiveState(true, failureReason, statusDetailedMessage);
	}

	private CommandStatus disableHttpTunnel(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		return setHttpTunnelActiveState(false, failureReason, statusDetailedMessage);
	}

	// Sets the active-state property on every configuration of the HTTP tunnel factory PID,
	// returning SUCCESS once all have been visited and FAILURE when none exist or an error occurs.
	private CommandStatus setHttpTunnelActiveState(final boolean active, final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.setting-httptunnel", active)));
		// Copied into finals so the anonymous PrivilegedAction can capture them.
		final ConfigurationAdmin configurationAdmin = configAdmin;
		final Boolean setActive = active;
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				try {
					// The LDAP filter selects every configuration created from the tunnel factory
					// PID; ConfigurationAdmin returns null rather than an empty array when nothing
					// matches.
					Configuration[] configurations = configurationAdmin.listConfigurations("(service.factoryPid=" + HTTP_TUNNEL_SERVICE_PID + ")");
					if (null == configurations) {
						final String msg = _resources.getString("MachineCommandHandler.no.tunnel.config", setActive);
						if (_logger.isDebugEnabled()) {
							_logger.debug(msg);
						}
						if (failureReason != null) {
							failureReason.append(msg);
						}
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
						return CommandStatus.FAILURE;
					}

					for (Configuration cfg : configurations) {
						Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(cfg.getProperties());
						// Configurations that have no properties yet are skipped without comment.
						if (props != null) {
							boolean activeState = (Boolean)props.get(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY);
							// Only configurations whose state differs are updated; repeating the
							// command reports "no update" for each tunnel and still returns
							// SUCCESS.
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
					return CommandStatus.SUCCESS;
				} catch (IOException e) {
					final String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config", setActive, e.getMessage());
					_logger.error(errMsg);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
				} catch (InvalidSyntaxException e) {
					final String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config", setActive, e.getMessage());
					_logger.error(errMsg);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
				}
				return CommandStatus.FAILURE;
			}
		});
	}

	// Already-enabled counts as SUCCESS, yet its message is still appended to failureReason.
	// Otherwise the watchdog must be active unless isDockerEnabled is set, and only then is the
	// console enabled.
	private CommandStatus enableConsole(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.enabling-web")));

		if (techconsole.isConsoleEnabled()) {
			String dbgMsg = _resources.getString("MachineCommandHandler.console.already.enabled");
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			if (failureReason != null) {
				failureReason.append(dbgMsg);
			}

			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
			return CommandStatus.SUCCESS;
		} 

		// Enabling is refused with FAILURE when the watchdog is not active, except when
		// isDockerEnabled is true.
		if (!techconsole.isWatchdogActive() && !isDockerEnabled) {
			String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
			_logger.error(errMsg);

			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));

			return CommandStatus.FAILURE;
		}
		// Captured into a final local for use inside the anonymous PrivilegedAction.
		final ITechconsole tech = MachineCommandHandler.this.techconsole;
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
			public CommandStatus run() {
				tech.enableConsole(true);
				String dbgMsg = _resources.getString("MachineCommandHandler.enable-web-console.success");
				if (_logger.isDebugEnabled()) {
					_logger.debug(dbgMsg);
				}
				statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
				return CommandStatus.SUCCESS;
			}
		});
	}

	// Mirror of enableConsole: already-disabled counts as SUCCESS with its message also put in
	// failureReason, and the same watchdog rule guards the disable call.
	private CommandStatus disableConsole(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.disabling-web")));

		if (!techconsole.isConsoleEnabled()) {
			String dbgMsg = _resources.getString("MachineCommandHandler.console.already.disabled");
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			if (failureReason != null) {
				failureReason.append(dbgMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
			return CommandStatus.SUCCESS;

		} 

		if (!techconsole.isWatchdogActive() && !isDockerEnabled){
			String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
			_logger.error(errMsg);

			if (failureReason != null) {
				failureReason.append(errMsg);
			}

			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));

			return CommandStatus.FAILURE;
		}
		final ITechconsole tech = MachineCommandHandler.this.techconsole;
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
			public CommandStatus run() {

				tech.disableConsole(true);
				String dbgMsg = _resources.getString("MachineCommandHandler.disable-web-console.success");
				if (_logger.isDebugEnabled()) {
					_logger.debug(dbgMsg);
				}
				statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
				return CommandStatus.SUCCESS;
			}
		});
	}

	// Returns DELIVERED at once and updates the system bundle from a new thread after a two-second
	// pause, so this call can return its status before the framework restarts. Unlike stopMachine,
	// it does not check the watchdog.
	protected CommandStatus restartMachine(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.refresh-start")));
		final BundleContext bundleContext = componentCtx.getBundleContext();
		final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
		_logger.info(_resources.getString("MachineCommandHandler.update"));
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.update")));
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
			public CommandStatus run() {
				Thread t = new Thread("Refresh Thread") {
					@Override
					public void run() {
						try {
							// An interruption only cuts the pause short; the update still runs.
							Thread.sleep(2000L);
						} catch (InterruptedException ie) {
							// ignore
						}

						_logger.info(_resources.getString("MachineCommandHandler.shutting_down"));

						try {
							// Per the OSGi framework rules, updating the system bundle restarts
							// the framework.
							systemBundle.update();
						} catch (BundleException be) {
							String errMsg = _resources.getString("MachineCommandHandler.error_restarting",
									be.getMessage());
							// This error is reported after DELIVERED has already been returned, so
							// it shows only to a holder of these buffers who reads them later.
							failureReason.append(errMsg);
							statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
							_logger.error(errMsg);
						}
					}
				};

				// Start the thread that will perform the refresh.
				t.start();

				return CommandStatus.DELIVERED;
			}
		});
	}

	// Requires at least one configured folder and at least one reachable upload URL; the primary
	// URL check goes through getPredixCloudServiceUrl, which may rebuild or drop the primary
	// client.
	private CommandStatus uploadConfigurations(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.config.upload.start")));

		if ((getFolders() == null) || getFolders().isEmpty()) {
			String errMsg = _resources.getString("MachineCommandHandler.config.push.no.config.folders.error");
			_logger.error(errMsg);

			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			return CommandStatus.FAILURE;
		} else if ((getPredixCloudServiceUrl() == null) && (getExtraUploadServiceUrl() == null)) {
			String errMsg = _resources.getString("MachineCommandHandler.config.upload.client.missing.error");
			_logger.error(errMsg);

			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
			return CommandStatus.FAILURE;
		} else {
			return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
				@Override
				public CommandStatus run() {
					try {
						// With no callback bound the push runs here synchronously and gives
						// SUCCESS; with a callback, the folders are handed to it and the status is
						// DELIVERED.
						if (getConfigReadyCallback() == null) { //didn't register so push configs
							pushConfigFolders();
							String dbgMsg = _resources.getString("MachineCommandHandler.config-upload.success");
							if (_logger.isDebugEnabled()) {
								_logger.debug(dbgMsg);
							}
							statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
							return CommandStatus.SUCCESS;
						}

						//otherwise fire callback and report DELIVERED
						getConfigReadyCallback().configurationsReady(getFolders().toArray(new String[0]));
						String infoMsg = _resources.getString("MachineCommandHandler.config.push.inprogress");
						_logger.info(infoMsg);
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), infoMsg));
						return CommandStatus.DELIVERED;
					} catch (Exception ex) {
						String errMsg = _resources.getString("MachineCommandHandler.config.push.unexpected.error", ex.getMessage());
						_logger.error(errMsg, ex);
						if (failureReason != null) {
							failureReason.append(errMsg);
						}
						statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
						return CommandStatus.FAILURE;
					}
				}
			});
		}
	}

	// Refused with FAILURE when the watchdog is inactive and isDockerEnabled is false; otherwise
	// it returns DELIVERED and stops the system bundle from a new thread after a two-second pause,
	// which shuts the framework down.
	protected CommandStatus stopMachine(final StringBuffer failureReason, final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.restart-start")));

		if (!techconsole.isWatchdogActive() && !isDockerEnabled) {
			String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
			_logger.error(errMsg);

			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));

			return CommandStatus.FAILURE;
		}
		final BundleContext bundleContext = componentCtx.getBundleContext();
		final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
		String msg = _resources.getString("MachineCommandHandler.stop");
		_logger.info(msg);
		statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), msg));

		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
			@Override
			public CommandStatus run() {
				Thread t = new Thread("Restart Thread") {
					@Override
					public void run() {
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException ie) {
							// ignore
						}

						_logger.info(_resources.getString("MachineCommandHandler.shutting_down"));

						try {
							// Stopping the system bundle stops every bundle in the framework, this
							// one included.
							systemBundle.stop();
						} catch (BundleException be) {
							String errMsg = _resources.getString("MachineCommandHandler.error_stopping",
									be.getMessage());
							_logger.error(errMsg);
							failureReason.append(errMsg);
							statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
						}
					}
				};
				// Start the thread that will perform the stop.
				t.start();
				return CommandStatus.DELIVERED;
			}
		});
	}

	// ICommandHandler
	@Override
	public String getKey() {
		// The key matches the handler type that processCommand accepts, ignoring letter case.
		return MACHINE_COMMAND_HANDLER_TYPE;
	}

	// Each client is built only when its factory and URL are present, and any previous client's
	// HTTP client is returned to its factory first. A ConfigurationException is only logged; a
	// client not yet rebuilt at that point stays null.
	private void initCloudClient() {
		try {
			// The primary client needs both its factory and the identity service, and the identity
			// service must report a non-null upload URL.
			if (predixCloudHttpClientFactory != null && cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null) {
				if (predixCloudClient != null) {
					predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
					predixCloudClient = null;
				}

				predixCloudClient = new CloudConfigManagementClient(predixCloudHttpClientFactory
						.createPredixCloudHttpClient(), cloudIdentityService.getCloudUploadURL(), true);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Set Predix cloud HTTP Client");
				}
			}
			if ((httpClientFactory != null) && (extraUploadUrl != null)) {
				if (extraUploadCloudClient != null) {
					httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
					extraUploadCloudClient = null;
				}

				IHttpClient httpClient = httpClientFactory.createHttpClient();
				extraUploadCloudClient = new CloudConfigManagementClient(httpClient, extraUploadUrl, false);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Set additional upload HTTP Client");
				}
			}
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("MachineCommandHandler.config.predix.cloud.http.client.create.error",
							e.getMessage()), e);
		}
	}

	// Returns a copy, so callers can modify the list without changing the configured folders.
	public List<String> getFolders() {
		return new ArrayList<>(folders);
	}

	// Resolves the device id, refreshes the primary client, zips the folders and sends the zip to
	// each available client. The primary client receives it only when the device is enrolled,
	// while the extra client receives it whenever it exists.
	public void pushConfigFolders() throws ConfigsPushException {
		Path zipConfigs = null;
		try {

			if (deviceId == null && cloudIdentityService != null) {
				deviceId = cloudIdentityService.getDeviceId();
			}

			// The id is required for both uploads, so without it nothing is zipped or sent.
			if (deviceId == null) {
				String errMsg = _resources.getString("MachineCommandHandler.config.push.no.deviceid.error");
				_logger.error(errMsg);
				throw new ConfigsPushException(errMsg);
			}

			resetCloudClient();

			// Works on a copy so that "configuration/install" is added on every push without
			// growing the configured folder list.
			List<String> realFolders = new ArrayList<>( folders);
			realFolders.add("configuration/install");

			zipConfigs = zipConfigs(DATA_ROOT_FOLDER, realFolders, CONFIGS_ZIP_FILE_NAME);
			if ((predixCloudClient != null) && (cloudIdentityService != null) && cloudIdentityService.isEnrolled()) {
				predixCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
				_logger.info(_resources.getString("MachineCommandHandler.config.pushed",
						CONFIGS_ZIP_FILE_NAME, predixCloudClient.getRestServerUrl()));
			}

			if (extraUploadCloudClient != null) {
				extraUploadCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
				_logger.info(_resources.getString("MachineCommandHandler.config.pushed",
						CONFIGS_ZIP_FILE_NAME, extraUploadCloudClient.getRestServerUrl()));
			}
		} catch (IOException | InterruptedException | URISyntaxException e) {
			// Both branches throw with the same message; only missing-file errors also log the
			// stack trace.
			if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
				final String errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
				_logger.error(errMsg, e);
				throw new ConfigsPushException(errMsg, e);
			} else {
				final String errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
				_logger.error(errMsg);
				throw new ConfigsPushException(errMsg, e);
			}
		} finally {
			// The zip is deleted even after a failed push, so no configuration archive is left in
			// the scratch folder.
			if (zipConfigs != null && Files.exists(zipConfigs)) {
				try {
					Files.delete(zipConfigs);
				} catch (IOException ioex) {
					_logger.error("Failed to delete " + zipConfigs, ioex);
				}
			}
		}
	}

	// Writes zipFileName inside TEMP_FOLDER under osgiRoot, replacing any earlier copy. Entries
	// are named relative to osgiRoot, and the returned path is what the caller uploads and later
	// deletes.
	public Path zipConfigs(String osgiRoot, List<String> configFolders, String zipFileName) throws IOException {
		final byte writeBuffer[] = new byte[1024];
		final Path osgiRootPath = Paths.get(osgiRoot);
		final Path parentPath = osgiRootPath.resolve(TEMP_FOLDER);
		if (!Files.exists(parentPath)) {
			parentPath.toFile().mkdirs();
		}

		final Path zipFile = parentPath.resolve(zipFileName);
		// A leftover archive is removed so this archive is built from scratch.
		if (Files.exists(zipFile)) { // delete if it already exists
			Files.delete(zipFile);
		}

		final ZipOutputStream zipStream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(zipFile.toFile())));

		try {

			for (String folder : configFolders) {
				// A folder entry equal to TEMP_FOLDER is skipped, which keeps the scratch folder,
				// and the zip being written there, out of the archive.
				if (!TEMP_FOLDER.equals(folder)) {
					final Path folderPath = osgiRootPath.resolve(folder);
					zipFolder(osgiRootPath, folderPath, zipStream, writeBuffer);
				}
			}
		} finally {
			// Closing the stream finishes the archive's central directory, which happens even when
			// a folder fails to zip.
			zipStream.close();
		}
		return zipFile;
	}

	// Adds only the regular, non-hidden files directly inside folderPath, with no recursion into
	// subfolders; a missing folder is skipped silently.
	private void zipFolder(final Path osgiRootPath, final Path folderPath, final ZipOutputStream zipStream, final byte[] writeBuffer)
			throws IOException {
		DirectoryStream<Path> stream = null;
		try {
			if ((folderPath != null) && Files.exists(folderPath)) {
				stream = Files.newDirectoryStream(folderPath, "*");
				for (final Path entry : stream) {
					if (!Files.isHidden(entry) && entry.toFile().isFile()) {
						zipFile(osgiRootPath, entry, zipStream, writeBuffer);
					}
				}
			}
		} finally {
			if (stream != null) {
				try {
					// An error while closing the directory listing is ignored so it cannot replace
					// an exception from the loop.
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void zipFile(final Path osgiRootPath, final Path filePath, final ZipOutputStream zipStream, final byte[] writeBuffer)
			throws IOException {
		// Entry names drop the root's leading path parts: with root /data (1 part) and file
		// /data/configuration/machine/a.cfg (4 parts), subpath(1, 4) gives
		// configuration/machine/a.cfg.
		final Path relativePath = filePath.subpath(osgiRootPath.getNameCount(), filePath.getNameCount());
		final ZipEntry zipEntry = new ZipEntry(relativePath.toString());
		zipStream.putNextEntry(zipEntry);
		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
		try {
			// Copies through the shared 1 KB buffer until read returns -1 at end of file.
			for (int length = 0; (length = inputStream.read(writeBuffer)) > 0;) {
				zipStream.write(writeBuffer, 0, length);
			}
		} finally {
			// The file is closed before the entry, and both happen even when a read fails.
			inputStream.close();
			zipStream.closeEntry();
		}
	}

	// Keeps predixCloudClient in step with the identity service. With a client present, it is
	// repointed to the current URL when enrolled, or dropped when the identity service or its URL
	// is gone. With no client, one is built once enrolled with a URL.
	private void resetCloudClient() {
		if (predixCloudClient != null) {
			if ((cloudIdentityService != null) && (cloudIdentityService.getCloudUploadURL() != null)) {
				if (cloudIdentityService.isEnrolled()) {
					predixCloudClient.setRestServerUrl(cloudIdentityService.getCloudUploadURL());
				}
			} else {
				predixCloudClient = null;
			}
		} else if ((cloudIdentityService != null) && cloudIdentityService.isEnrolled()
				&& (cloudIdentityService.getCloudUploadURL() != null)) {
			initCloudClient();
		}
	}

	//ICloudClient
	@Override
	public URL getPredixCloudServiceUrl() {
		// Returns the primary URL only when a client exists after the refresh and the device is
		// enrolled; otherwise it returns null.
		resetCloudClient();
		if ((predixCloudClient != null) && (cloudIdentityService != null) && cloudIdentityService.isEnrolled()) {
			return predixCloudClient.getRestServerUrl();
		}
		return null;
	}

	// Each detail line has the form "<date> | <class name> | <message>" and ends with a newline,
	// so appended lines stay separate.
	public static String statusDetailsMsg(String className, String detailedMsg) {
		return new Date().toString() + " | " + className + " | " + detailedMsg + '\n';
	}

	// Multiple commands may bind; a later one with an already-registered type replaces the earlier
	// one after a duplicate warning.
	@Reference(type = '*')
	public void addMachineCommand(IMachineCommand command) {
		if(commands.containsKey(command.getMachineCommandType())) {
			_logger.warn(_resources.getString("MachineCommandHandler.duplicate_machine_commands",command.getMachineCommandType().toString()));
		}
		commands.put(command.getMachineCommandType(), command);
	}

	// Removes whichever command is held under that type, which may be a different object than the
	// one passed in.
	public void removeMachineCommand(IMachineCommand command) {
		commands.remove(command.getMachineCommandType());
	}

	@Override
	public URL getExtraUploadServiceUrl() {
		// Unlike getPredixCloudServiceUrl, this does not refresh anything and depends only on
		// whether the extra client was built.
		if (extraUploadCloudClient != null) {
			return extraUploadCloudClient.getRestServerUrl();
		}
		return null;
	}

	//Services --------------------------------------------------------------

	@Reference(type = '?')
	public void setIdentityService(IClientIdentity service) {
		this.cloudIdentityService = service;
	}

	// Clears the identity service, which stops the primary client from being rebuilt or used until
	// a new one is set.
	public void unsetIdentityService(IClientIdentity service) {
		this.cloudIdentityService = null;
	}

	@Reference(type = '?')
	public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	// Acts only when the departing factory is the one in use, handing back the extra client's HTTP
	// client before dropping the client and the factory.
	public void unsetHttpClientFactory(IHttpClientFactory factory) {
		if (factory == this.httpClientFactory) {
			if (extraUploadCloudClient != null) {
				this.httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
				extraUploadCloudClient = null;
			}
			this.httpClientFactory = null;
		}
	}

	@Reference(type = '?')
	public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory httpClientFactory) {
		this.predixCloudHttpClientFactory = httpClientFactory;
	}

	// Same pattern as unsetHttpClientFactory, applied to the primary client and its factory.
	public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
		if (clientFactory == this.predixCloudHttpClientFactory) {
			if (predixCloudClient != null) {
				predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
				predixCloudClient = null;
			}
			this.predixCloudHttpClientFactory = null;
		}
	}

	@Reference(type = '?')
	public void setConfigReadyCallback(IConfigurationsReadyCallback callback) {
		this.configReadyCallback = callback;
	}

	public void unsetConfigReadyCallback(IConfigurationsReadyCallback callback) {
		this.configReadyCallback = null;
	}

	public IConfigurationsReadyCallback getConfigReadyCallback() {
		return this.configReadyCallback;
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	@Reference
	public void setTechconsole(ITechconsole techconsole) {
		this.techconsole = techconsole;
	}

	public void unsetTechconsole(ITechconsole techconsole) {
		this.techconsole = null;
	}

	// Typed view of this component's configuration, built by Configurable in loadDictionary; names
	// and descriptions come from the bundle's localization file.
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
	interface MachineHandlerConfiguration {
		/**
		 * Folders are relative to DATA_ROOT_FOLDER; by default two folders are uploaded.
		 */
		@Meta.AD(id = KEY_FOLDERS, name="%uploadfolders.name", description="%uploadfolders.description", required = false, deflt = "configuration/machine , configuration/pfa")
		String[] uploadFolders();

		/**
		 * The empty default leaves extraUploadUrl null, so no extra upload client is built.
		 */
		@Meta.AD(id = KEY_ADDITIONAL_UPLOAD_URL, name="%extrauploadurl.name", description="%extrauploadurl.description", required = false, deflt = "")
		String extraUploadUrl();
	}
}
