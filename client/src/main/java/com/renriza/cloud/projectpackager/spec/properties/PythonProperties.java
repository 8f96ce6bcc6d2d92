/*
 * Holds a Python project's language block: its path entries are returned as its dependencies and
 * go under Libs/python, and the interpreter version is carried in the specification JSON.
 */
package com.renriza.cloud.projectpackager.spec.properties;

import com.renriza.cloud.projectpackager.dependency.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Python project: the interpreter version and the site-packages folders it imports from.
 */
public class PythonProperties extends DependencyContainer {
    public static final String TYPE = "python";

    /**
     * Null until set; SpecificationAdapter then leaves it out of the JSON.
     */
    private String pythonVersion;
    private List<Dependency> pythonPathEntries = new ArrayList<>();

    @Override
    public String getType() {
        return TYPE;
    }

    public String getPythonVersion() {
        return pythonVersion;
    }

    public void setPythonVersion(String pythonVersion) {
        this.pythonVersion = pythonVersion;
    }

    /**
     * Returns the same live list as getDependencies.
     */
    public List<Dependency> getPythonPathEntries() {
        return pythonPathEntries;
    }

    /**
     * Keeps the given list itself, not a copy; null makes both getters return null.
     */
    public void setPythonPathEntries(List<Dependency> pythonPathEntries) {
        this.pythonPathEntries = pythonPathEntries;
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return pythonPathEntries;
    }
}
