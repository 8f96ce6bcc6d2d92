/*
 * Platform checks and start-up helpers. setInstallRoot derives the install root from the location
 * of the jar that holds this class and publishes it as a system property.
 * SCAConfigurationUtil.getSCAPath reads that property, so setInstallRoot must run first.
 * loadPropertiesFromFile merges a file into an existing Properties object.
 */
package com.renriza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;

import com.renriza.exceptions.FortifyException;

public class SystemUtil {

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * Loads the file into props. A missing file throws FileNotFoundException when failIfMissing is
     * true and is skipped otherwise.
     */
    public static void loadPropertiesFromFile(Properties props, File file, boolean failIfMissing) throws IOException {
        // A missing path and a folder both take this branch.
        if (!file.isFile()) {
            if (failIfMissing) {
                throw new FileNotFoundException("Properties file not found: " + file.getAbsolutePath());
            }
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            // load adds to props and overwrites any keys already present with the file's values.
            props.load(in);
        }
    }

    /**
     * Sets the install-root system property from the location of the jar holding this class,
     * which lies in {@code <root>/Core/lib}.
     */
    public static void setInstallRoot() throws FortifyException {
        File jar;
        try {
            CodeSource source = SystemUtil.class.getProtectionDomain().getCodeSource();
            // CodeSource can be null, for example for classes from the bootstrap loader. toURI
            // decodes escapes such as %20 in the location.
            jar = source == null ? null : new File(source.getLocation().toURI());
        } catch (URISyntaxException | SecurityException e) {
            throw new FortifyException("Cannot locate the jar of " + SystemUtil.class.getName(), e);
        }
        File lib = jar == null ? null : jar.getParentFile();
        File core = lib == null ? null : lib.getParentFile();
        // Running from a classes folder rather than a jar fails the isFile test. A jar at
        // /opt/x/Core/lib/a.jar gives the root /opt/x.
        if (jar == null || !jar.isFile() || !"lib".equals(lib.getName()) || core == null
                || !"Core".equals(core.getName()) || core.getParentFile() == null) {
            throw new FortifyException("Cannot derive the install root from " + jar + "; expected <root>/Core/lib/<jar>");
        }
        System.setProperty(CommonPropertyKeys.PK_FORTIFY_INST_ROOT.key, core.getParentFile().getAbsolutePath());
    }
}
