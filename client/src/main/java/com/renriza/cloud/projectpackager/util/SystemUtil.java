/*
 * Returns the OS flags of Commons Lang SystemUtils; both checks are false on other systems, such
 * as macOS.
 */
package com.renriza.cloud.projectpackager.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * Operating system checks.
 */
public class SystemUtil {

    private SystemUtil() {
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }
}
