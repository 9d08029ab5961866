// Stand-in for the device's client identity API: only the members the handlers call.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URI;
import java.net.URL;

public interface IClientIdentity {
    String getDeviceId();

    boolean isEnrolled();

    /** The cloud's configuration upload URL, or null when there is none. */
    URL getCloudUploadURL();

    /** The cloud URI of a path format that takes the device id, such as "/device/%s/log". */
    URI getCloudURI(String pathFormat);

    void renewCertificateBased() throws PredixCloudIdentityException;
}
