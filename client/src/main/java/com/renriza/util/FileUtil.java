package com.renriza.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {

    /**
     * The extension of the file name without the dot, or null when there is none.
     */
    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * The extension of the last path segment without the dot, or null when there is none.
     */
    public static String getExtension(String fileName) {
        return StringUtils.defaultIfEmpty(FilenameUtils.getExtension(fileName), null);
    }

    /**
     * The path without the extension of its last segment.
     */
    public static String removeExtension(String path) {
        return FilenameUtils.removeExtension(path);
    }

    /**
     * Joins the segments with the platform separator.
     */
    public static String path(String... segments) {
        return Paths.get("", segments).toString();
    }

    public static boolean isExistingDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isExistingFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean isExistingFile(String path) {
        return path != null && isExistingFile(new File(path));
    }

    /**
     * Closes quietly; accepts null and already closed streams.
     */
    public static void closeAgain(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /**
     * Copies the stream into a new entry of the zip.
     */
    public static void writeZipEntry(ZipOutputStream zout, String name, InputStream in) throws IOException {
        zout.putNextEntry(new ZipEntry(name));
        IOUtils.copy(in, zout);
        zout.closeEntry();
    }
}
