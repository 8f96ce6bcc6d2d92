/*
 * Has no dependencies, so a Go project adds nothing under Libs/.
 */
package com.renriza.cloud.projectpackager.spec.properties;

/**
 * A Go project.
 */
public class GoProperties extends DependencyContainer {
    public static final String TYPE = "go";

    @Override
    public String getType() {
        return TYPE;
    }
}
