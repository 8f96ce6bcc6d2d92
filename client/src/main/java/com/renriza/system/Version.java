package com.renriza.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Product version and helpers for dotted version strings.
 */
public class Version {

    public enum Product {
        /** This project; its version comes from the build (classpath resource /version.properties). */
        PROJECT
    }

    private static final String VERSION_RESOURCE = "/version.properties";

    /**
     * The version of the product, read from the "version" key of /version.properties.
     */
    public static String getVersion(Product product) {
        try (InputStream in = Version.class.getResourceAsStream(VERSION_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource " + VERSION_RESOURCE);
            }
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * "8.4.1" gives "8.4"; missing parts count as 0.
     */
    public static String getMajorMinorVersion(String version) {
        int[] parts = parse(version);
        return parts[0] + "." + parts[1];
    }

    /**
     * "24.4.0.123" gives "24.4.0"; missing parts count as 0.
     */
    public static String getMajorMinorDotPatchVersion(String version) {
        int[] parts = parse(version);
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /**
     * Compares dotted versions part by part as numbers (missing parts count as 0); the result is
     * negative, zero or positive like {@link Comparable#compareTo}.
     */
    public static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int c = Integer.compare(number(as, i), number(bs, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int[] parse(String version) {
        String[] parts = version.split("\\.");
        return new int[] {number(parts, 0), number(parts, 1), number(parts, 2)};
    }

    /**
     * The leading digits of part i ("0-rc1" gives 0), or 0 when there are none.
     */
    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].trim().replaceFirst("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
