/*
 * Contract for one machine command: run it with its parameters, report to a callback URL, and
 * return a CommandStatus, optionally appending progress lines to a caller's buffer.
 */
package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;

import java.net.URL;
import java.util.Map;

public interface IMachineCommand {
    CommandStatus doCommand(Map<String, String> commandMap, URL callback) throws CommandException;
    CommandStatus doCommand(Map<String, String> commandMap, URL callback, StringBuffer statusDetailedMessage) throws CommandException;
    /**
     * Names the single command type this implementation answers.
     */
    MachineCommandType getMachineCommandType();
}
