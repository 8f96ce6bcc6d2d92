package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.util.FileUtil;

import java.io.File;

public final class FileExtensionUtil {

    private FileExtensionUtil() {
    }

    /**
     * True when the file, or any file below the directory, has one of the technology's source
     * extensions. Depth-first, stopping at the first match; extensions are compared ignoring case.
     */
    public static boolean containsSourceExtensionOf(File file, Technology technology) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (containsSourceExtensionOf(child, technology)) {
                        return true;
                    }
                }
            }
            return false;
        }
        String extension = FileUtil.getExtension(file);
        return extension != null && technology.getSourceExtensions().stream().anyMatch(extension::equalsIgnoreCase);
    }
}
