/*
 * Holds a Java project's class-path entries and returns them as its dependencies, so they are
 * packaged under Libs/java.
 */
package com.renriza.cloud.projectpackager.spec.properties;

import com.renriza.cloud.projectpackager.dependency.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Java project with its class-path entries.
 */
public class JavaProperties extends DependencyContainer {
    public static final String TYPE = "java";

    /**
     * Starts empty, so JSON without class-path entries yields an empty list.
     */
    private List<Dependency> classPathEntries = new ArrayList<>();

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Stores the given list itself; null makes getDependencies return null.
     */
    public void setClassPathEntries(List<Dependency> classPathEntries) {
        this.classPathEntries = classPathEntries;
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return classPathEntries;
    }
}
