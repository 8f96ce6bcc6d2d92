/*
 * Builds the analyzer executable path from the install-root system property. That property must
 * already be set, for example by SystemUtil.setInstallRoot.
 */
package com.renriza.configuration;

import java.nio.file.Paths;

import com.renriza.util.CommonPropertyKeys;
import com.renriza.util.SystemUtil;

public class SCAConfigurationUtil {

    /**
     * The analyzer executable: {@code <install root>/bin/sourceanalyzer} ({@code .exe} on Windows).
     */
    public static String getSCAPath() {
        String root = System.getProperty(CommonPropertyKeys.PK_FORTIFY_INST_ROOT.key);
        // Without this check, Paths.get would throw a NullPointerException that gives no hint of
        // the missing property.
        if (root == null) {
            throw new IllegalStateException("System property " + CommonPropertyKeys.PK_FORTIFY_INST_ROOT.key + " is not set");
        }
        return Paths.get(root, "bin", SystemUtil.isWindows() ? "sourceanalyzer.exe" : "sourceanalyzer").toString();
    }
}
