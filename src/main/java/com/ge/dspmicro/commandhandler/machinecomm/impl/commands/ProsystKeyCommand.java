/*
 * Handles the PROSYST_KEY machine command by writing a Base64-encoded key, taken from the
 * command's parameters, to a file in a per-version folder under the data root's security folder.
 * doCommand does all of its work inside one privileged action. That action checks the version and
 * key parameters, decodes the key and confirms the target path stays inside the key folder. It
 * then moves any existing key file aside to a .old copy, writes the new bytes and submits SUCCESS
 * to the cloud gateway. A CommandException raised at any step leaves the action and is turned into
 * a FAILURE status by the outer catch.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProsystKeyCommand command is to enable upgrading or making sure that a Prosyst file is in the data directory
 *
 */
@Component (immediate = true)
public class ProsystKeyCommand implements IMachineComm {

	// Name of the key file written inside each version's folder; the previous copy is kept beside
	// it with the suffix .old.
	private static final String PROSYST_KEY_FILE = "domain.crp";
	// Parameter names read from the EdgeCommand; both values must be present and non-blank.
	public static final String VERSION_KEY = "version";
	public static final String PROSYST_KEY = "prosyst_key";
	/**
	 * Logger for this class
	 */
	private static Logger _logger = LoggerFactory.getLogger(ProsystKeyCommand.class);

	/**
	 * resource bundle to get log messages and so on
	 */
	private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

	// Ends with a separator so the version can be appended directly; a version of 2 gives <key
	// folder>/2/domain.crp.
	private static final String DEFAULT_KEY_FOLDER = MachineCommandHandler.DATA_ROOT_FOLDER + File.separatorChar + "security"
			+ File.separatorChar + "prosyst" + File.separatorChar;

	/**
	 * This method is called to start the Service.
	 */
	@Activate
	public void activate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("service-starting"));
		}
	}

	/**
	 * This method is called to stop the Service.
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
	public void doCommand(final EdgeCommand edgeCommand, final ICloudGateway cloudGateway,
			final StringBuffer statusDetailedMessage) {
		statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
				_resources.getString("ProsystKeyCommand.prosyst-key-update.start")));

		// Checked exceptions thrown inside run reach the catch below wrapped in a
		// PrivilegedActionException, so every failure is reported from one place.
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws CommandException {
					String status = null;
					String version = edgeCommand.getParamsOrDefault(VERSION_KEY, null);
					String keyStr = edgeCommand.getParamsOrDefault(PROSYST_KEY, null);
					// The version is checked before the key, so a command missing both reports
					// only the missing version.
					if (version == null || version.trim().length() == 0) {
						throw new CommandException(_resources.getString("ProsystKeyCommand.missing_version"));
					} else if (keyStr == null || keyStr.trim().length() == 0) {
						throw new CommandException(_resources.getString("ProsystKeyCommand.missing_key"));
					}

					byte[] prosystKey;
					try {
						// Surrounding whitespace is trimmed before decoding.
						prosystKey = Base64.decode(keyStr.trim());
					} catch (DecoderException e) {
						// Text that is not Base64 fails the command like the checks above.
						throw new CommandException(_resources.getString("ProsystKeyCommand.key_not_base64"), e);
					}

					// A key that decodes to no bytes is reported as missing, the same as a blank
					// one.
					if (prosystKey == null || prosystKey.length == 0) {
						throw new CommandException(_resources.getString("ProsystKeyCommand.missing_key"));
					}

					try {
						String keyLocation = DEFAULT_KEY_FOLDER + version + File.separatorChar + PROSYST_KEY_FILE;
						Path keyFilePath = Paths.get(keyLocation);
						Path keyFolder = Paths.get(DEFAULT_KEY_FOLDER).toAbsolutePath().normalize();
						// Both paths are made absolute and normalized before they are compared. A
						// version such as ../x yields <key folder>/../x/domain.crp, which
						// normalizes to a sibling of the key folder and is rejected.
						// Path.startsWith compares whole name elements, not characters, so a
						// sibling folder whose name merely begins with the same text does not
						// match.
						if (!keyFilePath.toAbsolutePath().normalize().startsWith(keyFolder)) {
							throw new CommandException(_resources.getString("ProsystKeyCommand.error_saving"));
						}
						// Back up the old file if there is one
						if (keyFilePath.toFile().exists()) {
							Path oldKeyFilePath = Paths.get(keyLocation + ".old");
							// Files.move without REPLACE_EXISTING fails when the target exists, so
							// any earlier .old entry, whether file or directory, is removed first;
							// only one backup generation is kept.
							deepDelete(oldKeyFilePath);
							Files.move(keyFilePath, oldKeyFilePath);
						}
						// create directory structure
						keyFilePath.toFile().getParentFile().mkdirs();
						// Any existing file at this path was moved away above, so this creates a
						// fresh file. If the parent folders could not be made, the write throws
						// IOException, which becomes the error_saving failure.
						Files.write(keyFilePath, prosystKey);
						status = _resources.getString("ProsystKeyCommand.license-key.installed", keyLocation);

						if (_logger.isDebugEnabled()) {
							_logger.debug(status);
						}
						statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), status));
					} catch (IOException e) {
						throw new CommandException(_resources.getString("ProsystKeyCommand.error_saving"), e);
					}

					status = _resources.getString("ProsystKeyCommand.prosyst-key-update.success");
					if (_logger.isDebugEnabled()) {
						_logger.debug(status);
					}
					statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), status));
					// Success is submitted from inside the privileged action; failures are
					// submitted only from the catch below.
					cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, status,
							statusDetailedMessage));
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			// The cause is the exception that was thrown from run.
			Throwable th = pae.getCause();
			if (th instanceof CommandException) {
				_logger.error(((CommandException) th).getReason());
				statusDetailedMessage
						.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), ((CommandException) th).getReason()));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
						((CommandException) th).getReason(), statusDetailedMessage));
			} else {
				String errMsg = th.getMessage();
				// An exception without a message falls back to a generic text, so the status never
				// carries a null message.
				if(errMsg == null) {
					errMsg = _resources.getString("ProsystKeyCommand.error_generic");
				}
				_logger.error(errMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg,
						statusDetailedMessage));
			}
		}

	}

	// Removes a file, or a directory and everything under it depth first, because a directory can
	// only be deleted once it is empty; a path that does not exist is left alone.
	private void deepDelete(Path p) {
		if (!p.toFile().exists()) {
			return;
		}
		if (p.toFile().isFile()) {
			p.toFile().delete();
			return;
		}
		for (String entry : p.toFile().list()) {
			deepDelete(p.resolve(entry));
		}
		p.toFile().delete();

	}

}
