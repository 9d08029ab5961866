// Stand-in for the device's HTTP client API: clients for the cloud that the device is enrolled with.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

public interface IPredixCloudHttpClientFactory {
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient client);
}
