package com.renriza.cloud.shared.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

/**
 * Streams a download into the target file (created with its parent folders, or overwritten).
 */
public class FileResponseExtractor implements ResponseExtractor<File> {

    private final File file;

    public FileResponseExtractor(File file) {
        this.file = file;
    }

    @Override
    public File extractData(ClientHttpResponse response) throws IOException {
        return extractData(response.getBody());
    }

    /**
     * Copies the stream into the target file; the stream is left open for the caller to close.
     */
    public File extractData(InputStream inputStream) throws IOException {
        FileUtils.copyToFile(inputStream, file);
        return file;
    }
}
