/*
 * Holds an operating system check, read once when the class loads.
 */
package com.renriza.cloud.cli.util;

import org.apache.commons.lang3.SystemUtils;

public class SystemUtil {

	public static final boolean isWindows = SystemUtils.IS_OS_WINDOWS;
}
