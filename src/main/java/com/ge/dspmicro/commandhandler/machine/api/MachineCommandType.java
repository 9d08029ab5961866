/*
 * Enumerates the machine command kinds, each paired with the lowercase string used to match
 * incoming command text, and maps free text to a constant, with OTHER as the fallback for anything
 * unknown.
 */
package com.ge.dspmicro.commandhandler.machine.api;

public enum MachineCommandType {
    REFRESH("refresh"),
    RESTART("restart"),
    GET_AVAILABLE_LOGS("get_available_logs"),
    GETLOG("getlogs"),
    UPLOADCONFIG("uploadconfig"),
    ENABLEHTTPTUNNEL("enablehttptunnel"),
    DISABLEHTTPTUNNEL("disablehttptunnel"),
    ENABLE_WEB("enableweb"),
    DISABLE_WEB("disableweb"),
    SET_POLLING("setpolling"),
    GET_IP("ipaddress"),
    GET_DEVICE_INFO("deviceinfo"),
    
    PROSYST_KEY("prosystkey"),
    RENEW_CERTIFICATE("renew_certificate"),
    OTHER("other");

    private String machineCommand;

    public static final String MACHINE_HANDLER_TYPE = "Machine";
    public static final String KEY_POLLING_TIME = "PollingTime";
    public static final String KEY_MACHINE_LOG_URI_NAME = "name";

    MachineCommandType(String machineCommand) {
        this.machineCommand = machineCommand;
    }

    /**
     * Matches the trimmed text case-insensitively against each constant's string from toString,
     * not its Java name: " GetLogs " trims to "GetLogs", equals "getlogs" and gives GETLOG, while
     * "GETLOG" matches nothing and gives OTHER, as do null and blank input.
     */
    static public MachineCommandType getMachineCommand(String command) {
        if (command == null || command.trim().isEmpty()) {
            return OTHER;
        }
        String commandParam = command.trim();
        for (MachineCommandType enumCommandValue : MachineCommandType.values()) {
            if (commandParam.equalsIgnoreCase(enumCommandValue.toString())) {
                return enumCommandValue;
            }
        }
        return OTHER;
    }

    @Override
    public String toString() {
        return machineCommand;
    }
}
