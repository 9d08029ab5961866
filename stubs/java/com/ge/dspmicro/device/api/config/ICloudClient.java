// Stand-in for the device's configuration API: where configurations are uploaded.
package com.ge.dspmicro.device.api.config;

import java.net.URL;

public interface ICloudClient {
    /** The cloud's upload URL while the device is enrolled, else null. */
    URL getPredixCloudServiceUrl();

    /** The configured extra upload URL, or null. */
    URL getExtraUploadServiceUrl();
}
