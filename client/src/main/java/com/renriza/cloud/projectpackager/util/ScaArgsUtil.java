package com.renriza.cloud.projectpackager.util;

import java.util.List;

/**
 * Helpers for analyzer argument lists.
 */
public class ScaArgsUtil {

    private ScaArgsUtil() {
    }

    /**
     * Adds a setting to args unless args already have it. With an option, adds "option value"
     * unless the option is present; with a property (e.g. "-Dcom.example.Flag"), adds
     * "property=value" unless an argument already sets that property.
     */
    public static void updateSCAPropertyIfNotSet(String option, String property, String value, List<String> args) {
        if (option != null && !args.contains(option)) {
            args.add(option);
            args.add(value);
        }
        if (property != null && args.stream().noneMatch(a -> a.equals(property) || a.startsWith(property + "="))) {
            args.add(property + "=" + value);
        }
    }
}
