package com.renriza.util;

import java.nio.file.Paths;

public class InstallationConfiguration {

    /**
     * Per-user log folder of a product: {@code <user.home>/.renriza/<dirName>/log}.
     */
    public static String getProductLogDirectory(String dirName) {
        return Paths.get(System.getProperty("user.home"), ".renriza", dirName, "log").toString();
    }
}
