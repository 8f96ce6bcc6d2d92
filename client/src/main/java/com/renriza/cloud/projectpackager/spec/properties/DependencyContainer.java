package com.renriza.cloud.projectpackager.spec.properties;

import com.renriza.cloud.projectpackager.dependency.Dependency;

import java.util.Collection;
import java.util.Collections;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The language properties block of a project. getType() names the language; it is also the
 * "type" property that tells the blocks apart in the specification JSON and the folder name under
 * Libs/ in the package.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = JavaProperties.class, name = JavaProperties.TYPE),
        @JsonSubTypes.Type(value = GoProperties.class, name = GoProperties.TYPE),
        @JsonSubTypes.Type(value = CobolProperties.class, name = CobolProperties.TYPE),
        @JsonSubTypes.Type(value = DotNetProperties.class, name = DotNetProperties.TYPE),
        @JsonSubTypes.Type(value = PythonProperties.class, name = PythonProperties.TYPE),
        @JsonSubTypes.Type(value = RubyProperties.class, name = RubyProperties.TYPE)})
public abstract class DependencyContainer {

    public abstract String getType();

    /**
     * Dependencies that go under Libs/ in the package.
     */
    public Collection<Dependency> getDependencies() {
        return Collections.emptyList();
    }

    /**
     * Entries that point at source files of the project; their paths are rewritten to the
     * sources' places under Src/.
     */
    public Collection<Dependency> getDependenciesToBeResolvedAsSourceFiles() {
        return Collections.emptyList();
    }
}
