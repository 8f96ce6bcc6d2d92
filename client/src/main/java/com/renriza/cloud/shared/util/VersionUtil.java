/*
 * Builds a labelled product version string and tests whether the running JVM reports a Java 1.8
 * version.
 */
package com.renriza.cloud.shared.util;

public class VersionUtil {

    public static String getVersion() {
        return "CloudScan version:  " + com.renriza.system.Version.getVersion(com.renriza.system.Version.Product.PROJECT);
    }

    public static boolean isJava8() {
        final String versionString = System.getProperty("java.version");
        // A missing property yields false, and later releases such as 11.0.2 fail the prefix test.
        return versionString != null && versionString.startsWith("1.8");
    }

}
