// Stand-in for the device's client identity API: the exception an identity refuses with.
package com.ge.dspmicro.device.api.clientidentity;

public class PredixCloudIdentityException extends Exception {
    private static final long serialVersionUID = 1L;

    public PredixCloudIdentityException(String message) {
        super(message);
    }
}
