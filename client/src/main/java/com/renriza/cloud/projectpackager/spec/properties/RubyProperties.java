/*
 * Holds a Ruby project's gem folders and returns them as its dependencies, so they are placed
 * under Libs/ruby in the package.
 */
package com.renriza.cloud.projectpackager.spec.properties;

import com.renriza.cloud.projectpackager.dependency.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Ruby project with the gem folders it uses.
 */
public class RubyProperties extends DependencyContainer {
    public static final String TYPE = "ruby";

    /**
     * Starts empty, so a block without gem paths yields an empty collection.
     */
    private List<Dependency> gemPaths = new ArrayList<>();

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Stores the list itself; null makes getDependencies return null.
     */
    public void setGemPaths(List<Dependency> gemPaths) {
        this.gemPaths = gemPaths;
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return gemPaths;
    }
}
