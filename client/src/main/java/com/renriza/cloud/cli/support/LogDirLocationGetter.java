package com.renriza.cloud.cli.support;

public class LogDirLocationGetter {
	
	/*
	 * Prints the log directory location.
	 * The property is set by InstallationInitializer.init.
	 */
	public static void main(String[] args) {
		InstallationInitializer.init("scancentral");
		// Prints either a preset log4j.dir or the derived default directory.
		System.out.println(System.getProperty(InstallationInitializer.LOG4J_DIR_KEY));
	}
}
