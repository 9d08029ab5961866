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
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to upload a Machine log to cloud.
 */
@Component(immediate = true)
public class GetLog implements IMachineComm {
    private final static String MACHINE_LOG_REGEX = "(.*):\\/*(.*)";
    private IPredixCloudHttpClientFactory httpClientFactory;
    private IHttpClient httpClient;
    private IClientIdentity clientIdentity;
    private static final String LOG_URI_PARAM_KEY = "name";
    private static final String MACHINE_PATH_SCHEME="machine";
    /**
     * Ends with a separator. The requested URI path, which always starts with "/", is appended
     * straight after it.
     */
    private final static String MACHINE_LOG_FILE_PATH = MachineCommandHandler.DATA_ROOT_FOLDER + File.separator + "logs" + File.separator;
    private static Logger _logger = LoggerFactory.getLogger(GetLog.class);
    private final static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    /**
     * This method is called by the Declarative services when the service is being activated.
     *
     * @throws ConfigurationException
     */
    @Activate
    public void activate() throws ConfigurationException {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-starting"));
        }
    }

    /**
     * This method is called by DS when the service is being deactivated.
     */
    @Deactivate
    public void deactivate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-stopping"));
        }
        closeHttpClient();
    }

    @Override
    public void doCommand(final EdgeCommand edgeCommand, final ICloudGateway cloudGateway,
            final StringBuffer statusDetailedMessage) {
        String statusMsg = _resources.getString("GetLog.getlog.start");
        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
        // Both references are optional, so either one can be missing. In that case the command is
        // reported as not enrolled and nothing is uploaded.
        if ((this.httpClient != null) && (this.clientIdentity != null)) {
            // These local copies keep the references checked above for use inside the anonymous
            // privileged block.
            final IHttpClient hClient = this.httpClient;
            final IClientIdentity cIdentity = this.clientIdentity;
            // Reading the file and sending the request run with this bundle's permissions rather
            // than those of the calling code.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    // When the parameter is missing, the default is resource message text rather
                    // than null. It is then rejected by parsing or by the file checks below.
                    String logURI = edgeCommand.getParamsOrDefault(LOG_URI_PARAM_KEY,
                            _resources.getString("not.found", LOG_URI_PARAM_KEY));
                    File machineLogFile = null;
                    URI machineLogFileURI = null;
                    try {
                        machineLogFileURI = parseURI(logURI);
                    } catch (URISyntaxException | CommandException e) {
                        String errMsg = _resources.getString("GetLog.uri_invalid", logURI);
                        _logger.error(errMsg, e);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(),
                                TaskStatus.FAILURE, errMsg, statusDetailedMessage));
                        return null;
                    }

                    // The path is not normalized yet, so ".." segments are still present. Only
                    // checkPathTraversal confines the file to the logs folder.
                    machineLogFile = getMachineFile(machineLogFileURI);
                    // Any scheme other than "machine" is reported as not found, the same as a
                    // missing or hidden file.
                    if (!machineLogFile.exists() || machineLogFile.isHidden() ||
                            machineLogFileURI.getScheme() == null || !machineLogFileURI.getScheme().equals(MACHINE_PATH_SCHEME)) {
                        String errMsg = _resources.getString("not.found", logURI);
                        _logger.error(errMsg);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(),
                                TaskStatus.FAILURE, errMsg, statusDetailedMessage));
                        return null;
                    } else {
                        try {
                            statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
                                    _resources.getString("GetLog.uploading-logs")));

                            // make sure the resolved machine file is as expected and prevent path traversal
                            checkPathTraversal(machineLogFile, new File (getMachineLogsDirectory(MACHINE_LOG_FILE_PATH)));
                            // The request is built only after the traversal check has passed. A
                            // rejected path throws CommandException, which is reported below.
                            HttpPost request = buildRequest(machineLogFile, machineLogFileURI, cIdentity);
                            HttpResponseWrapper response = hClient.sendRequest(request);
                            if (response == null) {
                                String errMsg = _resources.getString("null.response");
                                _logger.error(errMsg);
                                statusDetailedMessage
                                        .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                                cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(),
                                        TaskStatus.FAILURE, errMsg, statusDetailedMessage));
                                return null;
                            }

                            // Only 200, 201, 202 and 204 count as accepted. Every other status,
                            // including other 2xx codes, fails the command.
                            if ((response.getStatusCode() != HttpStatus.SC_OK) && (response.getStatusCode() != HttpStatus.SC_CREATED)
                                    && (response.getStatusCode() != HttpStatus.SC_ACCEPTED) && (response.getStatusCode() != HttpStatus.SC_NO_CONTENT)) {
                                String errMsg = _resources.getString("MachineCommandHandler.logfile.http.error",
                                        response.getStatusCode(), response.getReasonPhrase());
                                _logger.error(errMsg);
                                statusDetailedMessage
                                        .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                                cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(),
                                        TaskStatus.FAILURE, errMsg, statusDetailedMessage));
                                return null;
                            }
                        } catch (InterruptedException e) {
                            // The message names the upload endpoint, not the file.
                            String errMsg = _resources.getString("MachineCommandHandler.logfile.upload.error",
                                    cIdentity.getCloudURI("/svc/apps/v1/device/%s/log"), e.getMessage());
                            _logger.error(errMsg);
                            statusDetailedMessage.append(
                                    MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                            cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(),
                                    TaskStatus.FAILURE, errMsg, statusDetailedMessage));
                            return null;
                        } catch(CommandException e) {
                            _logger.error(e.getReason());
                            statusDetailedMessage.append(
                                    MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), e.getReason()));
                            cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(),
                                    TaskStatus.FAILURE, e.getReason(), statusDetailedMessage));
                            return null;
                        }
                        // Reached only after an accepted response.
                        String strMsg = _resources.getString("GetLog.getlog.success");
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(strMsg);
                        }
                        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS,
                                strMsg, statusDetailedMessage));
                    }
                    return null;
                }
            });
        } else {
            String errMsg = _resources.getString("not.enrolled");
            _logger.error(errMsg);
            statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
            cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
                    errMsg, statusDetailedMessage));
        }
    }

    /**
     * converts string to a uri for parsing into a path 
     * @param machineLogUriStr - accepts strings in the form machine:/path
     *            such as machine:/ge/xxx.log
     * @return Uri of the logfile
     */

    private URI parseURI(String machineLogUriStr) throws URISyntaxException, CommandException {
        if (machineLogUriStr == null) {
            throw new CommandException(_resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }
        Pattern pattern = Pattern.compile(MACHINE_LOG_REGEX);
        Matcher matcher = pattern.matcher(machineLogUriStr);
        if (matcher.find()) {
            String scheme = matcher.group(1);
            // Leading slashes collapse to exactly one. For example, "ge/xxx.log" becomes
            // "/ge/xxx.log".
            String path = "/" + matcher.group(2);
            // A scheme that is not a legal URI scheme makes this constructor throw
            // URISyntaxException.
            URI uri = new URI(scheme, null, path, null);
            return uri;
        }
        // Input with no colon never matches and ends up here.
        throw new CommandException(_resources.getString("GetLog.uri_invalid", machineLogUriStr));
    }

    /**
     * Resolves the file to the machine_log path.
     *
     * @param logFileURI
     */
    File getMachineFile(URI logFileURI) {
        // For "machine:/ge/xxx.log" this gives the logs folder followed by "/ge/xxx.log".
        File logFile = new File (getMachineLogsDirectory(MACHINE_LOG_FILE_PATH) + logFileURI.getPath());
        return logFile;
    }

    /**
     * Returns the directory that machine logs are resolved against.
     */
    String getMachineLogsDirectory(String logsPath) {
        // Returns its argument unchanged. File resolution and the traversal check both call it, so
        // they always use the same root.
        return logsPath;
    }

    /**
     * Creates the http POST request with multipart form data.
     *
     * @param machineLogFile
     *            the machine log file to be uploaded.
     * @param requestedLogFileUri  
     *            the uri of the machine log file name to be uploaded.
     * @param cIdentity
     *            the client identity checked by the caller.
     * @return HttpPost request
     */
    private HttpPost buildRequest(File machineLogFile, URI requestedLogFileUri, IClientIdentity cIdentity) throws CommandException {
        HttpEntity entity = buildLogFileEntity(machineLogFile, requestedLogFileUri);
        // A null entity means the file could not be opened.
        if (entity == null) {
            throw new CommandException(_resources.getString("MachineCommandHandler.no.machine-log-file", machineLogFile));
        }
        URI cloudReceivingEndpoint = cIdentity.getCloudURI("/svc/apps/v1/device/%s/log");
        HttpPost request = new HttpPost(cloudReceivingEndpoint);
        request.setEntity(entity);
        return request;
    }

    /**
     * Creates http entity (multi-part form data) for request.
     *
     * @param fmachineLogFileName the machine log file name to be uploaded.
     * @param requestedLogFileUri  the URI of the machine log file; used to put in the "name" parameter of the multi-part form data.
     *
     * @return http entity for HTTPPost request.
     */
    private HttpEntity buildLogFileEntity(final File fmachineLogFileName, final URI requestedLogFileUri) {
        HttpEntity entity = AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {
            @Override
            public HttpEntity run() {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // The "name" part carries the requested URI string, for example
                // "machine:/ge/xxx.log". The "file" part carries the contents under the base name
                // only, for example "xxx.log".
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("name", requestedLogFileUri.toString());
                try {

                    String name = fmachineLogFileName.getName();
                    builder.addBinaryBody("file", new FileInputStream(fmachineLogFileName), ContentType.APPLICATION_OCTET_STREAM, name);
                } catch (IOException ee) {
                    _logger.error(_resources.getString("MachineCommandHandler.LogFileNotFound.exception", fmachineLogFileName),
                            ee);
                    return null;
                }
                return builder.build();
            }
        });
        return entity;
    }

    /**
     * Validate that a path being worked on is a child of the designated root and not somewhere else in the system.
     * @param requestedFile the requested file
     * @param allowedDirectory the directory that the file is allowed to be in
     */
    private void checkPathTraversal(File requestedFile, File allowedDirectory) throws CommandException {
        try {
            // Both paths are canonicalized, which resolves ".." and links. For example,
            // "/data/logs/../etc/x" becomes "/data/etc/x" and is rejected.
            String parent = allowedDirectory.getCanonicalPath();
            String child = requestedFile.getCanonicalPath();
            // the separator keeps sibling directories sharing the name prefix out
            if (!child.startsWith(parent + File.separator)) {
                throw new CommandException(_resources.getString("GetLog.log_path_not_allowed", requestedFile.getAbsolutePath()));
            }
        } catch (IOException e) {
            String errMsg = _resources.getString("GetLog.canonocalization_error", requestedFile.getPath());
            _logger.error(errMsg);
            throw new CommandException(errMsg, e);
        }
    }

    @Override
    public MachineCommandType getMachineCommandType() {
        return MachineCommandType.GETLOG;
    }

    /**
     * This method is called by DS when the HTTP client factory is set for the machine comm
     * service.
     *
     * @param service
     *            IPredixCloudHttpClientFactory instance
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        this.httpClientFactory = service;
        try {
            // If creation fails, the client field keeps its previous value, and doCommand reports
            // not enrolled while it is null.
            this.httpClient = this.httpClientFactory.createPredixCloudHttpClient();
        } catch (ConfigurationException e) {
            _logger.error(_resources.getString("create-httpclient.error"), e);
        }
    }

    /**
     * This method is called by DS when the HTTP client factory is removed from the machine comm
     * service.
     *
     * @param service
     *            IPredixCloudHttpClientFactory instance
     */
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        closeHttpClient();
    }

    private void closeHttpClient() {
        // This is a no-op once the client is gone, so deactivate and unset can both call it. The
        // factory reference is dropped only together with the client.
        if (this.httpClient != null) {
            this.httpClientFactory.deleteHttpClient(this.httpClient);
            this.httpClient = null;
            this.httpClientFactory = null;
        }
    }

    /**
     * This method is called by DS when IClientIdentity Client is set for this
     * service.
     *
     * @param service
     *            IClientIdentity instance
     */
    @Reference(type = '?')
    public void setClientIdentity(IClientIdentity service) {
        this.clientIdentity = service;
    }

    /**
     * This method is called by DS when IClientIdentity client is removed from the
     * machine comm service.
     *
     * @param service
     *           IClientIdentity instance
     */
    public void unsetClientIdentity(IClientIdentity service) {
        // Later commands fail as not enrolled until an identity is set again.
        this.clientIdentity = null;
    }

}
