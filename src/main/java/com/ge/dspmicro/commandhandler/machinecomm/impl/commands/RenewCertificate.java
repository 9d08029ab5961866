/*
 * Handles the RENEW_CERTIFICATE machine command by asking the bound IClientIdentity to renew its
 * certificate and reporting the outcome to the cloud gateway. doCommand appends an initiated
 * message to the shared status buffer, calls renewCertificateBased, then submits SUCCESS with the
 * accumulated details. A PredixCloudIdentityException instead produces a FAILURE status carrying
 * the same buffer.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RenewCertificate command enables renewing the certificates.
 *
 */
@Component(immediate = true, configurationPolicy = ConfigurationPolicy.ignore, name = RenewCertificate.SERVICE_PID)
public class RenewCertificate implements IMachineComm {

	public static final String SERVICE_PID = "com.ge.dspmicro.predixcloud.identity.renewalcomm";
	/**
	 * Logger for this class
	 */
	private static Logger _logger = LoggerFactory.getLogger(RenewCertificate.class);
	private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
	/**
	 * Set by DS through setClientIdentity; the reference is mandatory, so the component is only
	 * activated once an identity service is bound.
	 */
	private IClientIdentity clientIdentity;

	@Activate
	public void activate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Renew Certificate command is available");
		}
	}

	@Override
	public void doCommand(final EdgeCommand edgeCommand, final ICloudGateway cloudGateway,
			final StringBuffer statusDetailedMessage) {
		String statusMsg;
		try {
			statusMsg = _resources.getString("RenewCertificate.renew_initiated");
			// Appended before renewal so the initiated message stays in the details on both
			// success and failure.
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
			if (_logger.isDebugEnabled()) {
				_logger.debug(statusMsg);
			}

			// Renewal runs synchronously, so reaching the next line means it succeeded; only
			// PredixCloudIdentityException is turned into a FAILURE status here.
			clientIdentity.renewCertificateBased();

			statusMsg = _resources.getString("RenewCertificate.renew_success");
			if (_logger.isDebugEnabled()) {
				_logger.debug(statusMsg);
			}
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, statusMsg,
					statusDetailedMessage));
		} catch (PredixCloudIdentityException e) {
			statusMsg = _resources.getString("RenewCertificate.renew_failed");
			_logger.error(statusMsg, e);
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, statusMsg,
					statusDetailedMessage));
		}
	}

	/**
	 * This method is called by DS when IClientIdentity client is set for this
	 * service.
	 *
	 * @param service
	 *            IClientIdentity instance
	 */
	@Reference()
	public void setClientIdentity(IClientIdentity service) {
		this.clientIdentity = service;
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		// Identifies the command type this handler serves.
		return MachineCommandType.RENEW_CERTIFICATE;
	}
}
