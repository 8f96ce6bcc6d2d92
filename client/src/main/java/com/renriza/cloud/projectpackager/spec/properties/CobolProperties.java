package com.renriza.cloud.projectpackager.spec.properties;

/**
 * A COBOL project; the job is flagged as COBOL.
 */
public class CobolProperties extends DependencyContainer {
    public static final String TYPE = "cobol";

    @Override
    public String getType() {
        return TYPE;
    }
}
