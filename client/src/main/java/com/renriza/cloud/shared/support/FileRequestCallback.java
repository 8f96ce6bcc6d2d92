package com.renriza.cloud.shared.support;

import java.io.IOException;
import java.util.Collections;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.web.client.RequestCallback;

/**
 * Request callback for file downloads with RestTemplate.execute: copies the given headers (e.g. the
 * auth token) into the request and asks for application/octet-stream.
 */
public class FileRequestCallback implements RequestCallback {

    private final HttpHeaders headers;

    public FileRequestCallback(HttpHeaders headers) {
        this.headers = headers;
    }

    @Override
    public void doWithRequest(ClientHttpRequest request) throws IOException {
        request.getHeaders().putAll(headers);
        request.getHeaders().setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
    }
}
