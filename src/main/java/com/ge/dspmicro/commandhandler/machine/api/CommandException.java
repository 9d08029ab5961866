package com.ge.dspmicro.commandhandler.machine.api;

/**
 * A machine command that failed; the reason is the message that the handler reports.
 */
public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandException(String reason) {
        super(reason);
    }

    public CommandException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public String getReason() {
        return getMessage();
    }
}
