package com.renriza.cloud.projectpackager.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A directory whose files are packaged, limited to the given lower-case extensions (no dot). An
 * empty extension list takes every file.
 */
public class DirectoryPatternDependency extends Dependency {
    private List<String> extensions = new ArrayList<>();

    private DirectoryPatternDependency() {
        // for JSON
    }

    public DirectoryPatternDependency(String path, List<String> extensions) {
        super(path);
        if (extensions != null) {
            this.extensions = new ArrayList<>(extensions);
        }
    }

    public List<String> getExtensions() {
        return extensions;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(extensions, ((DirectoryPatternDependency) o).extensions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), extensions);
    }
}
