// Stand-in for the device's configuration API: takes over the upload of the configuration folders.
package com.ge.dspmicro.device.api.config;

public interface IConfigurationsReadyCallback {
    void configurationsReady(String[] folders);
}
