// Stand-in for the device's command framework API: a handler of one handler type.
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

public interface ICommandHandler {
    CommandStatus processCommand(String commandHandlerType, String command, URL url, StringBuffer failureReason);

    CommandStatus processCommand(String commandHandlerType, String command, URL url, StringBuffer failureReason,
            StringBuffer statusDetailedMessage);

    /** The handler type that this handler takes. */
    String getKey();
}
