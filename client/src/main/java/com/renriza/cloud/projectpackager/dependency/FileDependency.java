package com.renriza.cloud.projectpackager.dependency;

/**
 * A single file, such as a jar on the class path.
 */
public class FileDependency extends Dependency {

    private FileDependency() {
        // for JSON
    }

    public FileDependency(String path) {
        super(path);
    }
}
