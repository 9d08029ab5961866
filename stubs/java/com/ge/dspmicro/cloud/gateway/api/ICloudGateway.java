// Stand-in for the device's cloud gateway API: only the member the handlers call.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

public interface ICloudGateway {
    void submitStatus(CommandStatus status);
}
