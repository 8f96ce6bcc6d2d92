/*
 * Holds a .NET project's language block: its referenced assemblies are returned as its
 * dependencies, and the translator flag is carried in the specification JSON.
 */
package com.renriza.cloud.projectpackager.spec.properties;

import com.renriza.cloud.projectpackager.dependency.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A .NET project with the assemblies it references. useFrameworkAspNetTranslator marks a web
 * project that targets .NET Framework.
 */
public class DotNetProperties extends DependencyContainer {
    /**
     * The "type" value for this block in the specification JSON, and so the folder name of its
     * references under Libs/.
     */
    public static final String TYPE = "dotnet";

    /**
     * Starts empty, so a block read from JSON without references still yields an empty collection.
     */
    private List<Dependency> references = new ArrayList<>();
    /**
     * False when the JSON leaves it out.
     */
    private boolean useFrameworkAspNetTranslator;

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Stores the given list itself, not a copy; null makes getDependencies return null.
     */
    public void setReferences(List<Dependency> references) {
        this.references = references;
    }

    @Override
    public Collection<Dependency> getDependencies() {
        return references;
    }

    public boolean isUseFrameworkAspNetTranslator() {
        return useFrameworkAspNetTranslator;
    }

    public void setUseFrameworkAspNetTranslator(boolean useFrameworkAspNetTranslator) {
        this.useFrameworkAspNetTranslator = useFrameworkAspNetTranslator;
    }
}
