package com.renriza.util;

public class ShellUtil {

    /**
     * The %LOCALAPPDATA% folder on Windows, null elsewhere.
     */
    public static String getLocalAppdataPath() {
        return SystemUtil.isWindows() ? System.getenv("LOCALAPPDATA") : null;
    }
}
