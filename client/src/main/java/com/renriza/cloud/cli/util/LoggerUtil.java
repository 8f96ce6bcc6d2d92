/*
 * Reads and writes the JVM system properties that carry the log directory and the log level, so
 * any value set here is visible to the whole process. The default directory is the "log" subfolder
 * of the application working directory for the given CLI name and version.
 */
package com.renriza.cloud.cli.util;

import java.nio.file.Paths;

public class LoggerUtil {
	
	public static final String LOG4J_DIR_KEY = "log4j.dir";
	public static final String SCANCENTRAL_LOG_LEVEL = "com.renriza.scancentral.LogLevel";
	
	public static String getDefaultLogDir(String cliName, String version) {
		return Paths.get(CloudscanPathUtil.getAppWorkingDir(cliName, version), "log").toString();
	}
	
	public static String getLogDirProperty() {
		return System.getProperty(LOG4J_DIR_KEY);
	}
	
	public static void setLogDirProperty(String logDir) {
		System.setProperty(LOG4J_DIR_KEY, logDir);
	}
	
	public static String getLogLevelProperty() {
		return System.getProperty(SCANCENTRAL_LOG_LEVEL);
	}
	
	public static void setLogLevelProperty(String level) {
		System.setProperty(SCANCENTRAL_LOG_LEVEL, level);
	}
	
	/**
	 * Maps true to DEBUG and false to INFO, overwriting any level set earlier.
	 */
	public static void setDebugLogLevel(boolean debug) {
		setLogLevelProperty(debug?"DEBUG":"INFO");
	}

}
