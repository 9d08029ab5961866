// Stand-in for the device's security admin API: configuration work done with the container's rights.
package com.ge.dspmicro.security.admin.api;

import java.util.Dictionary;

public interface ISecurityUtils {
    /** Binds the configuration of the PID to the bundle location. */
    void bindConfigurationToBundle(String pid, String bundleLocation);

    /** A new dictionary with the same properties, or null for null. */
    Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);
}
