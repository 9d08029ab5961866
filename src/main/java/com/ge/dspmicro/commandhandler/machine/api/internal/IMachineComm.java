package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * A plug-in command of the comm handler: it answers through the cloud gateway.
 */
public interface IMachineComm {
    /**
     * statusDetailedMessage collects progress and error lines; they go out with every status
     * submitted for the command.
     */
    void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage);
    MachineCommandType getMachineCommandType();
}
