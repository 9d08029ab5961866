/*
 * Uploads a log file from the device's logs folder to the cloud as a multipart POST in answer to a
 * GETLOG machine command. doCommand needs both an HTTP client, which is built when the optional
 * factory reference binds, and a client identity; without either it fails as not enrolled. The
 * "name" entry, in a form like "machine:/app/run.log", is split by regex into scheme and path and
 * resolved under the logs folder. The file is then checked for existence, visibility, the
 * "machine" scheme and containment in the logs folder. It is wrapped with the original URI into a
 * multipart body and posted to the device log endpoint. Each step appends a progress or error line
 * to the caller's status buffer, and each failure ends in a CommandException.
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
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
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

@Component(immediate = true)
public class GetLog implements IMachineCommand {

    private static final String MACHINE_LOG_REGEX = "(.*):\\/*(.*)";
    private IPredixCloudHttpClientFactory httpClientFactory;
    /**
     * Built in setHttpClientFactory and handed back to the factory in closeHttpClient; while it is
     * null, doCommand refuses to run and reports not enrolled.
     */
    private IHttpClient httpClient;
    private IClientIdentity clientIdentity;

    private static final String LOG_URI_PARAM_KEY = "name";
    private static final String MACHINE_PATH_SCHEME = "machine";
    private static final String MACHINE_LOG_FILE_PATH = MachineCommandHandler.DATA_ROOT_FOLDER
            + File.separator + "logs" + File.separator;
    private static Logger _logger = LoggerFactory.getLogger(GetLog.class);
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources
            .getInstance();

    /**
     * Activates the component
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
     * Deactivates the component
     */
    @Deactivate
    public void deactivate() {

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-stopping"));
        }
        // Hands the HTTP client back to its factory when the component stops.
        closeHttpClient();
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback)
            throws CommandException {
        // Status lines go into a throwaway buffer that the caller never sees.
        return doCommand(commandMap, callback, new StringBuffer());
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback,
            StringBuffer statusDetailedMessage) throws CommandException {
        String statusMsg = _resources.getString("GetLog.getlog.start");
        statusDetailedMessage.append(MachineCommandHandler
                .statusDetailsMsg(this.getClass().toString(), statusMsg));
        // Make sure the httpclient and clientidentity are alive
        if ((httpClient != null) && (clientIdentity != null)) {
            // A missing entry yields null, which parseURI rejects with a CommandException before
            // any file is touched.
            String logURI = commandMap.get(LOG_URI_PARAM_KEY);
            File machineLogFile = null;
            URI machineLogFileURI = null;
            try {
                // parseURI throws CommandException itself for null or unmatched text; only a
                // URISyntaxException, raised when the groups cannot form a URI, is handled by the
                // catch below.
                machineLogFileURI = parseURI(logURI);
            } catch (URISyntaxException e) {
                statusMsg = _resources.getString("GetLog.uri_invalid", logURI);
                _logger.error(statusMsg);
                statusDetailedMessage.append(MachineCommandHandler
                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                throw new CommandException(statusMsg);
            }

            // The logs folder already ends with a separator and the URI path starts with "/", so
            // "/app/run.log" becomes <data root>/logs//app/run.log; File normalizes the doubled
            // separator away.
            machineLogFile = getMachineFile(machineLogFileURI);

            // check to see if the file exists
            if (!machineLogFile.exists() || machineLogFile.isHidden()
                    || (machineLogFileURI.getScheme() == null)
                    || (!machineLogFileURI.getScheme().equals(MACHINE_PATH_SCHEME))) {
                statusMsg = _resources.getString("GetLog.log-uri.not-found");
                _logger.error(statusMsg);
                statusDetailedMessage.append(MachineCommandHandler
                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                throw new CommandException(statusMsg);
            }

            // The containment check runs after the existence test, so a path such as "/../x" that
            // names a real file outside the logs folder passes the check above and is rejected
            // here with log_path_not_allowed.
            checkPathTraversal(machineLogFile, new File(getMachineLogsDirectory(
                    MACHINE_LOG_FILE_PATH)));

            HttpPost request = buildRequest(machineLogFile, machineLogFileURI);
            try {
                statusDetailedMessage.append(MachineCommandHandler
                        .statusDetailsMsg(this.getClass().toString(),
                                _resources.getString("GetLog.uploading-logs")));
                // Only the status code is inspected: 200, 201, 202 and 204 count as success, and
                // any other code becomes an http.error message carrying the code and the reason
                // phrase.
                HttpResponseWrapper response = httpClient.sendRequest(request);
                // Check for error - not interested in payload
                if ((response.getStatusCode() != HttpStatus.SC_OK)
                        && (response.getStatusCode() != HttpStatus.SC_CREATED)
                        && (response.getStatusCode() != HttpStatus.SC_ACCEPTED)
                        && (response.getStatusCode() != HttpStatus.SC_NO_CONTENT)) {
                    statusMsg = _resources.getString("MachineCommandHandler.logfile.http.error",
                            response.getStatusCode(), response.getReasonPhrase());
                    _logger.error(statusMsg);
                    statusDetailedMessage.append(MachineCommandHandler
                            .statusDetailsMsg(this.getClass().toString(), statusMsg));
                    throw new CommandException(statusMsg);
                }
            } catch (InterruptedException e) {
                // An interrupted send is reported together with the endpoint URI that the request
                // was aimed at.
                statusMsg = _resources.getString("MachineCommandHandler.logfile.upload.error",
                        clientIdentity.getCloudURI("/svc/apps/v1/device/%s/log"), e.getMessage());
                _logger.error(statusMsg);
                statusDetailedMessage.append(MachineCommandHandler
                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                throw new CommandException(statusMsg);
            }

            statusMsg = _resources.getString("GetLog.getlog.success");
            if (_logger.isDebugEnabled()) {
                _logger.debug(statusMsg);
            }
            statusDetailedMessage.append(MachineCommandHandler
                    .statusDetailsMsg(this.getClass().toString(), statusMsg));
            return CommandStatus.SUCCESS;
        } else {
            // Reached when the HTTP client or the client identity is absent, for example before
            // the references bind or after client creation failed.
            statusMsg = _resources.getString("not.enrolled");
            _logger.error(statusMsg);
            statusDetailedMessage.append(MachineCommandHandler
                    .statusDetailsMsg(this.getClass().toString(), statusMsg));
            throw new CommandException(statusMsg);
        }
    }

    /**
     * Turns "scheme:path" text into a URI whose path always starts with "/"; "machine:logs/a.txt"
     * gives scheme "machine" and path "/logs/a.txt". Null, or text with no colon, fails with
     * uri_invalid. A group that the URI constructor refuses, such as a scheme containing a slash,
     * raises URISyntaxException instead.
     */
    private URI parseURI(String machineLogUriStr) throws URISyntaxException, CommandException {
        // If the machineLogUri is not set, it is invalid
        if (machineLogUriStr == null) {
            throw new CommandException(
                    _resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }

        // The machineLogUri is set, so create a pattern matcher for it
        Pattern pattern = Pattern.compile(MACHINE_LOG_REGEX);

        // Create the matcher based on the URI string
        Matcher matcher = pattern.matcher(machineLogUriStr);

        // See if there is a match
        if (matcher.find()) {
            String scheme = matcher.group(1);
            // Prepend with a forward slash for all paths
            String path = "/" + matcher.group(2);
            // With no host and no fragment, toString gives scheme, colon and path, such as
            // "machine:/logs/a.txt", and that is the text later sent in the upload's name field.
            URI uri = new URI(scheme, null, path, null);

            return uri;
        } else {
            throw new CommandException(
                    _resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }
    }

    /**
     * Joins the logs folder with the URI's decoded path without any containment check; doCommand
     * runs checkPathTraversal on the result afterwards.
     */
    File getMachineFile(URI logFileURI) {
        File logFile = new File(getMachineLogsDirectory(MACHINE_LOG_FILE_PATH)
                + logFileURI.getPath());
        return logFile;
    }

    /**
     * Returns its argument unchanged. getMachineFile and the containment check both get the logs
     * folder through it, so the two always agree on which folder that is.
     */
    String getMachineLogsDirectory(String logsPath) {
        return logsPath;
    }

    /**
     * Fails with no.machine-log-file when buildLogFileEntity returns null, which happens when the
     * file cannot be opened.
     */
    private HttpPost buildRequest(File machineLogFile, URI requestedLogFileUri)
            throws CommandException {

        HttpEntity entity = buildLogFileEntity(machineLogFile, requestedLogFileUri);
        if (entity == null) {
            throw new CommandException(_resources.getString(
                    "MachineCommandHandler.no.machine-log-file", machineLogFile));
        }

        // The client identity fills in the endpoint template; doCommand's interrupt message
        // resolves the same template.
        URI cloudReceivingEndpoint = clientIdentity.getCloudURI("/svc/apps/v1/device/%s/log");

        HttpPost request = new HttpPost(cloudReceivingEndpoint);
        request.setEntity(entity);

        return request;
    }

    private HttpEntity buildLogFileEntity(final File machineLogFile,
            final URI requestedLogFileUri) {
        // Runs with this component's own permissions, so opening the file is not limited by the
        // callers further up the stack.
        HttpEntity entity = AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {
            @Override
            public HttpEntity run() {
                MultipartEntityBuilder builder = MultipartEntityBuilder
                        .create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // Add the name as a text body
                builder.addTextBody(LOG_URI_PARAM_KEY, requestedLogFileUri.toString());

                // Add the file as a binary body
                try {
                    String name = machineLogFile.getName();
                    // The binary part named "file" holds the file contents under the file's base
                    // name, such as "run.log".
                    builder.addBinaryBody("file", new FileInputStream(machineLogFile),
                            ContentType.APPLICATION_OCTET_STREAM, name);
                } catch (IOException e) {
                    _logger.error(_resources.getString("MachineCommandHandler.LogFileNotFound.exception",
                            machineLogFile), e);
                    // A null result makes buildRequest fail the command.
                    return null;
                }

                return builder.build();
            }
        });

        return entity;
    }

    /**
     * Passes only when the requested file's canonical path lies strictly inside the allowed
     * folder; with logs at /data/logs, /data/logs/app/run.log passes, while /data/logs and
     * /data/logs2/x fail.
     */
    private void checkPathTraversal(File requestedFile, File allowedDirectory)
            throws CommandException {
        try {

            // The separator appended to parent keeps the logs folder itself, and siblings such as
            // "logs2", from passing. Both paths are canonical, so they line up even when the logs
            // folder is reached through a link or spelled with "." or "..".
            String parent = allowedDirectory.getCanonicalPath();
            String child = requestedFile.getCanonicalPath();
            if (!child.startsWith(parent + File.separator)) {
                throw new CommandException(_resources.getString("GetLog.log_path_not_allowed",
                        requestedFile.getAbsolutePath()));
            }
        } catch (IOException e) {
            // A failure to resolve either canonical path is reported with the requested path and
            // keeps the IOException as the cause.
            String errMsg = _resources.getString("GetLog.canonocalization_error",
                    requestedFile.getPath());
            _logger.error(errMsg);
            throw new CommandException(errMsg, e);
        }

    }

    @Override
    public MachineCommandType getMachineCommandType() {

        return MachineCommandType.GETLOG;
    }

    /**
     * Optional reference: the client is built as soon as the factory binds. If creation throws,
     * httpClient stays null and commands fail as not enrolled.
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        httpClientFactory = service;
        try {
            httpClient = httpClientFactory.createPredixCloudHttpClient();
        } catch (ConfigurationException e) {
            _logger.error(_resources.getString("create-httpclient.error"), e);
        }
    }

    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        closeHttpClient();
    }

    /**
     * The factory field is cleared only together with a live client, so after a failed creation it
     * keeps its value.
     */
    private void closeHttpClient() {
        if (httpClient != null) {
            httpClientFactory.deleteHttpClient(httpClient);
            httpClient = null;
            httpClientFactory = null;
        }
    }

    /**
     * Also optional; without an identity doCommand refuses to run and no upload endpoint can be
     * resolved.
     */
    @Reference(type = '?')
    public void setClientIdentity(IClientIdentity service) {

        clientIdentity = service;
    }

    public void unsetClientIdentity(IClientIdentity service) {

        clientIdentity = null;
    }

}
