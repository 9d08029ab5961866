/*
 * Installs a license key sent as Base64 text in a PROSYST_KEY machine command. The decoded bytes
 * are stored as domain.crp in a per-version folder under the data root's security/prosyst folder.
 * doCommand runs all its work in a privileged action: it checks the version and key entries,
 * decodes the key, confines the target path to the key folder, moves any existing key aside as a
 * .old backup, then writes the new key. deepDelete clears an earlier backup so that the move can
 * take its place. Each failure is logged, appended to the caller's status buffer and raised as a
 * CommandException.
 */
package com.ge.dspmicro.commandhandler.machine.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class ProsystKeyCommand implements IMachineCommand {

    private static final String PROSYST_KEY_FILE = "domain.crp";

    /**
     * Command map keys read by doCommand: the folder name for the key, and the Base64 key text.
     */
    public static final String VERSION_KEY = "version";
    public static final String PROSYST_KEY = "prosyst_key";
    private static Logger _logger = LoggerFactory.getLogger(ProsystKeyCommand.class);
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources
            .getInstance();
    /**
     * Ends with a separator so that the version can be appended directly.
     */
    private static final String DEFAULT_KEY_FOLDER = MachineCommandHandler.DATA_ROOT_FOLDER
            + File.separatorChar + "security" + File.separatorChar + "prosyst" + File.separatorChar;

    /**
     * Activates the component
     */
    @Activate
    public void activate() {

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
    }

    @Override
    public MachineCommandType getMachineCommandType() {

        return MachineCommandType.PROSYST_KEY;
    }

    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback)
            throws CommandException {
        // Status lines go into a throwaway buffer that the caller never sees.
        return doCommand(commandMap, callback, new StringBuffer());
    }

    @Override
    public CommandStatus doCommand(final Map<String, String> commandMap, URL callback,
            final StringBuffer statusDetailedMessage) throws CommandException {
        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass()
                .toString(), _resources.getString("ProsystKeyCommand.prosyst-key-update.start")));
        try {
            // The whole body, file moves and writes included, runs with this component's
            // permissions. Checked exceptions thrown by run come back wrapped in
            // PrivilegedActionException and are unwrapped in the catch below.
            return AccessController
                    .doPrivileged(new PrivilegedExceptionAction<CommandStatus>() {

                        @Override
                        public CommandStatus run() throws CommandException {
                            String version = commandMap.get(VERSION_KEY);
                            String keyStr = commandMap.get(PROSYST_KEY);
                            // Blank or whitespace-only values count as missing. The version is
                            // checked first, so a request missing both entries reports
                            // missing_version.
                            if ((version == null) || (version.trim().length() == 0)) {
                                String statusMsg = _resources
                                        .getString("ProsystKeyCommand.missing_version");
                                _logger.error(statusMsg);
                                statusDetailedMessage.append(MachineCommandHandler
                                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                throw new CommandException(statusMsg);
                            }
                            if ((keyStr == null) || (keyStr.trim().length() == 0)) {
                                String statusMsg = _resources
                                        .getString("ProsystKeyCommand.missing_key");
                                _logger.error(statusMsg);
                                statusDetailedMessage.append(MachineCommandHandler
                                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                throw new CommandException(statusMsg);
                            }
                            // The decoded bytes are written unchanged. An empty result is rejected
                            // below as a missing key; text that is not Base64 fails here.
                            byte[] prosystKey;
                            try {
                                // The key is read from the map again and trimmed, so surrounding
                                // whitespace never reaches the decoder.
                                prosystKey = Base64.decode(commandMap.get(PROSYST_KEY).trim());
                            } catch (DecoderException e) {
                                throw new CommandException(_resources.getString("ProsystKeyCommand.key_not_base64"), e);
                            }
                            if ((prosystKey != null) && (prosystKey.length != 0)) {
                                try {
                                    // Version "2.1" gives <data
                                    // root>/security/prosyst/2.1/domain.crp. The version is used
                                    // untrimmed here, so any surrounding spaces become part of the
                                    // folder name.
                                    String keyLocation = DEFAULT_KEY_FOLDER + version
                                            + File.separatorChar + PROSYST_KEY_FILE;
                                    Path keyBaseDir = Paths.get(DEFAULT_KEY_FOLDER).toAbsolutePath()
                                            .normalize();
                                    Path keyFilePath = Paths.get(keyLocation).toAbsolutePath()
                                            .normalize();
                                    // After normalizing, the target must still sit below the key
                                    // folder. A version like "../x" normalizes to <data
                                    // root>/security/x/domain.crp and is refused with error_saving
                                    // before anything is moved or written.
                                    if (!keyFilePath.startsWith(keyBaseDir)
                                            || keyFilePath.equals(keyBaseDir)) {
                                        String statusMsg = _resources
                                                .getString("ProsystKeyCommand.error_saving");
                                        _logger.error(statusMsg);
                                        statusDetailedMessage.append(MachineCommandHandler
                                                .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                        throw new CommandException(statusMsg);
                                    }
                                    // backup key if it exists
                                    if (keyFilePath.toFile().exists()) {
                                        Path oldKeyFilePath = Paths.get(keyLocation + ".old");
                                        deepDelete(oldKeyFilePath);
                                        Files.move(keyFilePath, oldKeyFilePath);
                                    }
                                    // Creates the version folder on first install. Files.write
                                    // with no options creates the file, or truncates it if it
                                    // exists.
                                    keyFilePath.toFile().getParentFile().mkdirs();
                                    Files.write(keyFilePath, prosystKey);
                                    String statusMsg = _resources.getString(
                                            "ProsystKeyCommand.license-key.installed", keyLocation);
                                    if (_logger.isDebugEnabled()) {
                                        _logger.debug(statusMsg);
                                    }
                                    statusDetailedMessage.append(MachineCommandHandler
                                            .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                } catch (IOException e) {
                                    // Failures while moving the old key, creating folders or
                                    // writing the new key all end here as error_saving, with the
                                    // IOException as the cause.
                                    String statusMsg = _resources
                                            .getString("ProsystKeyCommand.error_saving");
                                    _logger.error(statusMsg);
                                    statusDetailedMessage.append(MachineCommandHandler
                                            .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                    throw new CommandException(statusMsg, e);
                                }

                                String statusMsg = _resources
                                        .getString("ProsystKeyCommand.prosyst-key-update.success");
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug(statusMsg);
                                }
                                statusDetailedMessage.append(MachineCommandHandler
                                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                return CommandStatus.SUCCESS;
                            } else {
                                // Reached when decoding produced no bytes.
                                String statusMsg = _resources
                                        .getString("ProsystKeyCommand.missing_key");
                                _logger.error(statusMsg);
                                statusDetailedMessage.append(MachineCommandHandler
                                        .statusDetailsMsg(this.getClass().toString(), statusMsg));
                                throw new CommandException(statusMsg);
                            }
                        }
                    });
        } catch (PrivilegedActionException pae) {
            // A CommandException cause is rethrown unchanged after its reason is added to the
            // status. Any other cause has its message recorded and is cast to RuntimeException and
            // rethrown.
            Throwable th = pae.getCause();
            if (th instanceof CommandException) {
                statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this
                        .getClass().toString(), ((CommandException) th).getReason()));
                throw (CommandException) th;
            } else {
                statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass()
                        .toString(), th.getMessage()));
                throw (RuntimeException) th;
            }
        }
    }

    /**
     * Removes a file, or a whole folder tree depth first with children before their parent; a
     * missing path does nothing. If anything is left behind, the Files.move that follows fails and
     * the command reports error_saving.
     */
    private void deepDelete(Path path) {
        if (!path.toFile().exists()) {
            return;
        }
        if (path.toFile().isFile()) {
            // delete files
            path.toFile().delete();
            return;
        }
        // delete in all directories recursively
        for (String entry : path.toFile().list()) {
            deepDelete(path.resolve(entry));
        }
        path.toFile().delete();
    }
}
