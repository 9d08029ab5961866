package com.ge.dspmicro.commandhandler.machinecomm.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Uploads the zip of the configuration folders to one URL: the cloud's own upload URL or the
 * configured extra upload URL. Both are sent the same way.
 */
public class CloudConfigManagementClient {
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
    private final IHttpClient httpClient;
    private URL restServerUrl;

    /**
     * isCloudUrl tells the cloud's own upload URL (true) from the extra upload URL (false); the
     * upload is the same for both.
     */
    public CloudConfigManagementClient(IHttpClient httpClient, URL restServerUrl, boolean isCloudUrl) {
        this.httpClient = httpClient;
        this.restServerUrl = restServerUrl;
    }

    public IHttpClient getHttpClient() {
        return httpClient;
    }

    public URL getRestServerUrl() {
        return restServerUrl;
    }

    public void setRestServerUrl(URL restServerUrl) {
        this.restServerUrl = restServerUrl;
    }

    /**
     * POSTs the zip as multipart, with the device id in the part "deviceId" and the zip in the part
     * "file" under fileName. Any answer but 200, 201, 202 or 204 throws IOException.
     */
    public void pushZipConfig(String deviceId, Path zip, String fileName)
            throws IOException, InterruptedException, URISyntaxException {
        HttpPost request = new HttpPost(restServerUrl.toURI());
        request.setEntity(MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addTextBody("deviceId", deviceId)
                .addBinaryBody("file", zip.toFile(), ContentType.create("application/zip"), fileName).build());
        HttpResponseWrapper response = httpClient.sendRequest(request);
        if (response == null) {
            throw new IOException(_resources.getString("null.response"));
        }
        int status = response.getStatusCode();
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED && status != HttpStatus.SC_ACCEPTED && status != HttpStatus.SC_NO_CONTENT) {
            throw new IOException(_resources.getString("error_sending_payload_with_status", status));
        }
    }
}
