package com.renriza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Session info of a mobile build session (.mbs): a zip whose top-level "&lt;build id&gt;.scasession"
 * entry holds properties, among them "version", the analyzer version that wrote it (the same
 * string ScaVersionParser reads from "sourceanalyzer -version", e.g. 24.4.0.0100).
 */
public class MobileBuildSessionInfo {

    private final String scaVersion;

    private MobileBuildSessionInfo(String scaVersion) {
        this.scaVersion = scaVersion;
    }

    public String getScaVersion() {
        return scaVersion;
    }

    /**
     * Reads the MBS zip from the stream (not closed here); returns null when it has no session
     * entry or that entry has no version.
     */
    public static MobileBuildSessionInfo loadFromInputStream(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            if (!entry.isDirectory() && !name.contains("/") && name.endsWith(".scasession")) {
                Properties props = new Properties();
                props.load(zip);
                String version = props.getProperty("version");
                return version == null || version.isBlank() ? null : new MobileBuildSessionInfo(version.trim());
            }
        }
        return null;
    }
}
