package com.renriza.cloud.shared.util;

import java.util.Arrays;

/**
 * Dotted numeric version such as "2.1.0", "15.3" or "16.6.0.0". Missing trailing parts count as 0
 * when comparing, so "15.0" equals "15.0.0".
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    /**
     * @throws IllegalArgumentException if the text is not dot-separated non-negative integers
     */
    public Version(String version) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        try {
            parts = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + version, e);
        }
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    /**
     * @return "major.minor.patch", padding missing parts with 0 and dropping further parts
     */
    public String toMajorMinorPatchVersionString() {
        return part(0) + "." + part(1) + "." + part(2);
    }

    @Override
    public int compareTo(Version other) {
        // Any version is newer than none.
        if (other == null) {
            return 1;
        }
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
