// Stand-in for the device's configuration API: a failed configuration upload.
package com.ge.dspmicro.device.api.config;

public class ConfigsPushException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigsPushException(String message) {
        super(message);
    }

    public ConfigsPushException(String message, Throwable cause) {
        super(message, cause);
    }
}
