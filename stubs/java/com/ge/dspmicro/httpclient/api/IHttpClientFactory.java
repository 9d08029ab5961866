// Stand-in for the device's HTTP client API: clients for any URL.
package com.ge.dspmicro.httpclient.api;

public interface IHttpClientFactory {
    IHttpClient createHttpClient();

    void deleteHttpClient(IHttpClient client);
}
