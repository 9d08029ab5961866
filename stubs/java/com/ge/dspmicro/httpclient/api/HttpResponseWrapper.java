// Stand-in for the device's HTTP client API: the status line of an answer.
package com.ge.dspmicro.httpclient.api;

public class HttpResponseWrapper {
    private final int statusCode;
    private final String reasonPhrase;

    public HttpResponseWrapper(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
