/*
 * Prepares the JVM system properties for the install root, the log level and the log directory, in
 * that order. Each one is filled in only when it is not already set, so values given with -D take
 * precedence. The log directory is derived from the CLI name joined by a hyphen to the client
 * version reduced to major.minor.patch form. If the install root cannot be determined, the process
 * ends with status 1.
 */
package com.renriza.cloud.cli.support;

import com.renriza.cloud.cli.util.ClientVersionUtil;
import com.renriza.system.Version;
import com.renriza.util.CommonPropertyKeys;
import com.renriza.util.InstallationConfiguration;
import com.renriza.util.ShellUtil;
import com.renriza.util.StringUtil;
import com.renriza.util.SystemUtil;

import java.io.File;

public class InstallationInitializer {

	public final static String LOG4J_DIR_KEY = "log4j.dir";

	public final static String SCANCENTRAL_LOG_LEVEL = "com.renriza.scancentral.LogLevel";
	public final static String DEFAULT_LOG_LEVEL = "info";

	public static void init(String cliName) {
		initInstRootProperty();
		initLogDirProperty(cliName);
	}

	private static void initLogDirProperty(String cliName) {
		// default the log level system property if it is not set
		if (StringUtil.isEmpty(System.getProperty(SCANCENTRAL_LOG_LEVEL)))
			System.getProperties().setProperty(SCANCENTRAL_LOG_LEVEL, DEFAULT_LOG_LEVEL);
		
		// setting log directory property
		String logDir = System.getProperty(LOG4J_DIR_KEY);
		// A null or empty log4j.dir triggers computing a default directory; any other existing
		// value is left untouched.
		if (StringUtil.isEmpty(logDir)) {
			String localAppdata = ShellUtil.getLocalAppdataPath();
			// win32.LocalAppdata is set only when the lookup returns a path, otherwise it is left
			// as it was.
			if (localAppdata != null)
				System.setProperty("win32.LocalAppdata", localAppdata);
			
			String version = Version.getMajorMinorDotPatchVersion(ClientVersionUtil.getVersion());
			logDir = new File(InstallationConfiguration.getProductLogDirectory(cliName + "-" + version)).toString();
			System.getProperties().setProperty(LOG4J_DIR_KEY, logDir);
		}
	}
	
	
	private static void initInstRootProperty() {
		// setting install root directory property
		if(System.getProperty(CommonPropertyKeys.PK_FORTIFY_INST_ROOT.key) == null) {
			try{
				SystemUtil.setInstallRoot();
			} catch (Exception e) {
				System.err.println("Setting property " +  CommonPropertyKeys.PK_FORTIFY_INST_ROOT.key + " did not succeed.");
				System.out.println("Shutting down.");
				System.exit(1);
			}
		}
	}

}
