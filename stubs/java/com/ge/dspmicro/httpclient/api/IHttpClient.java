// Stand-in for the device's HTTP client API: sends one request.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {
    /** The answer's status, or null when the request could not be sent. */
    HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException;
}
