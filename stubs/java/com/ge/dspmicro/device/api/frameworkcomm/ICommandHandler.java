// Stand-in for the device's frameworkcomm API: a handler that answers through the cloud gateway.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

public interface ICommandHandler {
    void processCommand(EdgeCommand command);

    /** The handler type that this handler takes. */
    String getKey();
}
