package com.ge.dspmicro.commandhandler.machinecomm.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The message texts of both handler families, from the resource bundle "messages" beside this
 * class.
 */
public class MachineCommandHandlerResources {
    private static final MachineCommandHandlerResources INSTANCE = new MachineCommandHandlerResources();

    private final ResourceBundle bundle = ResourceBundle.getBundle(
            MachineCommandHandlerResources.class.getPackage().getName() + ".messages", Locale.ROOT,
            MachineCommandHandlerResources.class.getClassLoader());

    public static MachineCommandHandlerResources getInstance() {
        return INSTANCE;
    }

    /**
     * The message for the key, its placeholders {0}, {1} ... filled with the arguments.
     */
    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
