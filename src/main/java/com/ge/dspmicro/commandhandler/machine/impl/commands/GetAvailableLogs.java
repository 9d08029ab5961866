/*
 * OSGi component that answers the get_available_logs command: it walks the logs folder tree,
 * builds one {"filepath": "machine:/..."} entry per .log or .log.gz file, serializes the list to
 * JSON and PUTs it to the callback URL. The HTTP client exists only while the factory reference is
 * bound: binding creates it, while unbinding and deactivation delete it, and doCommand refuses to
 * run without it. Each step appends a status line to the caller's buffer, and failures surface as
 * CommandException. The work runs inside AccessController.doPrivileged, so permission checks for
 * file and network access stop at this class's protection domain.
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

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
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
public class GetAvailableLogs implements IMachineCommand {

	 
    /**
     * A file qualifies if its name ends in either suffix: "app.log.gz" fails the first test and
     * passes the second, while "app.log.1" matches neither.
     */
    private static final String LOG_EXTENSION = ".log";
    private static final String LOG_COMPRESS_EXTENSION = ".log.gz";
    /**
     * Scheme of the returned entries, so a file at logs/app/x.log is reported as
     * machine:/app/x.log.
     */
    private static final String MACHINE_PATH_SCHEME = "machine";
    public static final String FILEPATH_KEY = "filepath";


    /**
     * Set only by setHttpClientFactory; while null, doCommand throws with the not.enrolled
     * message.
     */
    private IHttpClient httpClient;
    /**
     * Kept so closeHttpClient can hand the client back to the factory that created it.
     */
    private IPredixCloudHttpClientFactory httpClientFactory;

    private static Logger _logger = LoggerFactory.getLogger(GetAvailableLogs.class);
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
    private static final String DEFAULT_LOGS_FOLDER = MachineCommandHandler.DATA_ROOT_FOLDER
            + File.separatorChar + "logs";
    private static final ObjectMapper _mapper = new ObjectMapper();
    /**
     * Canonical form of the folder; getLogsList compares canonical file paths against it as a
     * prefix, and buildMachineLogEntry strips exactly its length, so both depend on it being
     * canonical.
     */
    private String logsFolder;
    


    public GetAvailableLogs() {
        setLogsFolder(DEFAULT_LOGS_FOLDER);
    }
    
    /**
     * Canonicalizes the folder so it lines up with the canonical file paths compared later; if
     * that fails, the raw string is kept, and files are then listed only if their canonical paths
     * still start with it.
     */
    public void setLogsFolder(String folder) {
        try {
            logsFolder = new File(folder).getCanonicalPath();
        } catch (IOException e) {
            _logger.error(_resources.getString("GetAvailableLogs.set-folder-path.fail", folder));
            logsFolder = folder;
        }
    }

    @Activate
    public void activate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-starting"));
        }
    }

    /**
     * Releases the HTTP client; closeHttpClient does nothing if unbinding already released it.
     */
    @Deactivate
    public void deactivate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-stopping"));
        }
        closeHttpClient();
    }

    @Override
    public MachineCommandType getMachineCommandType() {
        return MachineCommandType.GET_AVAILABLE_LOGS;
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback) throws CommandException {
        // The throwaway buffer means callers of this form see no status lines.
        return doCommand(commandMap, callback, new StringBuffer());
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, final URL callback, final StringBuffer statusDetailedMessage) throws CommandException {

        // Appended before the client check, so the buffer records the attempt even when the
        // command is rejected.
        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), _resources.getString("GetAvailableLogs.starting")));

        if (httpClient == null) {
            String errMsg = _resources.getString("not.enrolled");
            _logger.error(errMsg);
            statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
            throw new CommandException(errMsg);
        }

        try {
            // Checked exceptions thrown by run come back wrapped in PrivilegedActionException and
            // are unwrapped in the catch below.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<CommandStatus>() {

                @Override
                public CommandStatus run() throws CommandException {
                    // Collected before any request, so a missing logs folder fails the command
                    // without contacting the callback.
                    List<Map<String, String>> logs = getLogsList();
                    HttpResponseWrapper response = null;
                    
                    try {
                        // For one file this yields [{"filepath":"machine:/app/x.log"}]; an empty
                        // folder still sends "[]".
                        String payload = _mapper.writeValueAsString(logs);
                        
	                    StringEntity entity = new StringEntity(payload);
	                    entity.setContentType(ContentType.APPLICATION_JSON.toString());
	                    // toURI may throw URISyntaxException, which is reported with the
	                    // error_sending_payload message.
	                    HttpPut request = new HttpPut(callback.toURI());
	                    request.addHeader("Content-Type", "application/octet-stream");
	                    request.setEntity(entity);
	                    statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), _resources.getString("GetAvailableLogs.sending-request")));
	                    response = getHttpClient().sendRequest(request);
                    } catch (IOException e) {
                        String errMsg = _resources.getString("GetAvailableLogs.error_serializing");
                        _logger.error(errMsg, e);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg, e);
                    } catch (InterruptedException | URISyntaxException e) {
                        String errMsg = _resources.getString("error_sending_payload");
                        _logger.error(errMsg, e);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg, e);
                    }

                    // Only 200, 201, 202 and 204 count as delivered; a 500, for example, becomes a
                    // CommandException whose message carries that code.
                    if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED && response.getStatusCode() != HttpStatus.SC_ACCEPTED && response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                        String errMsg = _resources.getString("error_sending_payload_with_status", response.getStatusCode());
                        _logger.error(errMsg);
                        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
                        throw new CommandException(errMsg);
                    }

                    
	                // Only the logging is gated by debug level; the success line is always added
	                // to the buffer.
	                String dbgMsg =  _resources.getString("GetAvailableLogs.upload-logs.success");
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

            // A CommandException is rethrown unchanged after its reason is recorded; any other
            // cause is cast to RuntimeException and rethrown.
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
     * Walks the tree iteratively, using the deque as a stack, so deep folders do not grow the call
     * stack; result order follows listFiles order reversed by the stack and has no fixed sorting.
     */
    private List<Map<String, String>> getLogsList() throws CommandException {
        List<Map<String, String>> logFilesList = new ArrayList<>();

        try {
            // Walk the folder tree and collect files with a log extension
            File logsFolderFile = new File(logsFolder);
            // Precondition: the folder must exist and be a directory, otherwise the command fails
            // with a message naming it.
            if (!logsFolderFile.exists() || !logsFolderFile.isDirectory()) {
                throw new CommandException(_resources.getString("GetAvailableLogs.logs_folder_not_exist", logsFolder));
            }

            Deque<File> trav = new LinkedList<File>();
            trav.push(logsFolderFile);
            while (!trav.isEmpty()) {
                File nextFile = trav.pop();
                // Entries that are neither a regular file nor a directory are popped and ignored.
                if (nextFile.isFile()) {
                    if (   nextFile.getName().endsWith(LOG_EXTENSION)
                        || nextFile.getName().endsWith(LOG_COMPRESS_EXTENSION)) {

                        // The canonical path resolves symbolic links and ".." segments, so the
                        // prefix test compares where the file really lives.
                        String canonicalPath = nextFile.getCanonicalPath();

                        // skip files whose canonical path lies outside the logs folder
                        if (!canonicalPath.startsWith(logsFolder)) {
                            continue;
                        }

                        logFilesList.add(buildMachineLogEntry(canonicalPath));
                    }
                } else if (nextFile.isDirectory()) {
                    // Every child is pushed, log or not; the name filter is applied only when it
                    // is popped as a file.
                    for (File file : nextFile.listFiles()) {
                        trav.push(file);
                    }
                }
            }

        } catch (URISyntaxException e) {
            throw new CommandException(_resources.getString("GetAvailableLogs.uri_syntax_error", e.getMessage()));
        } catch (IOException e) {
            throw new CommandException(_resources.getString("GetAvailableLogs.canonicalization_error"), e);
        }
        
        if (_logger.isDebugEnabled()) {
        	_logger.debug(_resources.getString("GetAvailableLogs.files-found", logFilesList));
        }
        return logFilesList;
    }

    /**
     * With logsFolder "/opt/data/logs" and canonicalPath "/opt/data/logs/app/x.log", subPath is
     * "/app/x.log" and the entry is {"filepath": "machine:/app/x.log"}.
     */
    private Map<String, String> buildMachineLogEntry(String canonicalPath)
            throws URISyntaxException {
        String subPath = canonicalPath.substring(logsFolder.length());
        // Turns Windows separators into '/', so "\app\x.log" becomes "/app/x.log".
        String universalPath = subPath.replace('\\', '/');
        // This URI constructor quotes illegal characters, so a space becomes %20, and with a
        // scheme it needs an absolute path, which subPath provides because it begins with the
        // separator after the folder path.
        URI uri = new URI(MACHINE_PATH_SCHEME, null, universalPath, null);
        return Collections.singletonMap(FILEPATH_KEY, uri.toString());
    }

    
    /**
     * Create an HTTP client when the PredixCloudHttpClientFactory is set
     * @param service
     */
    @Reference( type = '?' )
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // If client creation throws ConfigurationException, the factory is kept but httpClient
        // keeps its previous value, null on first bind, so doCommand reports not.enrolled.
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
        // The argument is ignored; whatever client is currently held is deleted.
        closeHttpClient();
    }
    
    /**
     * Acts only when a client exists and clears both fields, so a second call, such as deactivate
     * after unbind, does nothing.
     */
    private void closeHttpClient() {

        if (httpClient != null) {
            httpClientFactory.deleteHttpClient(httpClient);
            httpClient = null;
            httpClientFactory =null;
        }
    }
    
    /**
     * Used by run to send, so a subclass can override it to supply another client; the null check
     * in doCommand reads the field directly.
     */
    protected IHttpClient getHttpClient() {
        return httpClient;
    }

}
