package com.renriza.cloud.projectpackager.util;

import java.io.File;
import java.util.List;

/**
 * The files found for one path or pattern, with the path in canonical form (the pattern part
 * kept) as its identifier.
 */
public class FileList {
    private final String pathIdentifier;
    private final List<File> files;

    public FileList(String pathIdentifier, List<File> files) {
        this.pathIdentifier = pathIdentifier;
        this.files = files;
    }

    public String getPathIdentifier() {
        return pathIdentifier;
    }

    public List<File> getFiles() {
        return files;
    }
}
