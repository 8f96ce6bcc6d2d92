package com.renriza.cloud.projectpackager.dependency;

import java.io.File;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A dependency of a language properties block: a single file or a directory. PackageCreator
 * rewrites its path to the place it gets inside the package. In the specification JSON the
 * "kind" property tells the two apart ("file" or "directory").
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
        @JsonSubTypes.Type(value = FileDependency.class, name = "file"),
        @JsonSubTypes.Type(value = DirectoryPatternDependency.class, name = "directory")})
public abstract class Dependency implements Cloneable {
    private String path;

    protected Dependency() {
    }

    protected Dependency(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return new File(path).getName();
    }

    /**
     * PackageCreator keeps a copy with the original path as a map key before it rewrites the path.
     */
    @Override
    public Dependency clone() {
        try {
            return (Dependency) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(path, ((Dependency) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), path);
    }
}
