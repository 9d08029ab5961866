// Stand-in for the device's command framework API: the answer of a command handler.
package com.ge.dspmicro.device.api.commandframework;

public enum CommandStatus {
    SUCCESS, FAILURE, DELIVERED, NOTSUPPORTED
}
