/*
 * Handles the RENEW_CERTIFICATE machine command by asking the bound client identity to renew the
 * device certificate. doCommand records start and success lines in the caller's status buffer
 * around a single renewCertificateBased call. It turns a PredixCloudIdentityException into a
 * CommandException after logging it and recording a failure line.
 */
package com.ge.dspmicro.commandhandler.machine.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;

import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component reads no configuration; with this policy, any configuration that exists for it is
 * ignored.
 */
@Component(immediate = true, configurationPolicy = ConfigurationPolicy.ignore)
public class RenewCertificate implements IMachineCommand {
    
    private static Logger _logger = LoggerFactory.getLogger(RenewCertificate.class);
    
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
    
    /**
     * Filled by the mandatory reference below, so an identity is bound before the component is
     * activated.
     */
    private IClientIdentity clientIdentity;
    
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
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback) throws CommandException {
        // Status lines go into a throwaway buffer that the caller never sees.
        return doCommand(commandMap, callback, new StringBuffer());
    }
    
    @Override
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback, StringBuffer statusDetailedMessage)
        throws CommandException {
        
        String statusMsg;
        try {
            statusMsg = _resources.getString("RenewCertificate.renew_initiated");
            statusDetailedMessage
                .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
            if (_logger.isDebugEnabled()) {
                _logger.debug(statusMsg);
            }
            // Renewal runs on the calling thread, and the success line is added only if this call
            // returns without throwing.
            clientIdentity.renewCertificateBased();
            statusMsg = _resources.getString("RenewCertificate.renew_success");
            if (_logger.isDebugEnabled()) {
                _logger.debug(statusMsg);
            }
            statusDetailedMessage
                .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
        } catch (PredixCloudIdentityException e) {
            statusMsg = _resources.getString("RenewCertificate.renew_failed");
            _logger.error(statusMsg, e);
            statusDetailedMessage
                .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
            // The failure line is already in the buffer at this point, and the original exception
            // is kept as the cause.
            throw new CommandException(statusMsg, e);
        }
        
        return CommandStatus.SUCCESS;
    }
    
    @Override
    public MachineCommandType getMachineCommandType() {
        
        return MachineCommandType.RENEW_CERTIFICATE;
    }
    
    /**
     * Mandatory reference: the component is not activated until an identity service is available.
     */
    @Reference
    public void setClientIdentity(IClientIdentity service) {
        
        clientIdentity = service;
    }

}
