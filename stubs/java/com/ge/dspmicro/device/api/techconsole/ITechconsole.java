// Stand-in for the device's tech console API: only the members the handlers call.
package com.ge.dspmicro.device.api.techconsole;

public interface ITechconsole {
    boolean isConsoleEnabled();

    boolean isWatchdogActive();

    void enableConsole(boolean persist);

    void disableConsole(boolean persist);
}
