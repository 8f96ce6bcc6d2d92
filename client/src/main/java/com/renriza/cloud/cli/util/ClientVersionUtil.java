package com.renriza.cloud.cli.util;

import com.renriza.system.Version;

public class ClientVersionUtil {

	/**
	 * The client version, set by the build (classpath resource /version.properties).
	 */
	public static String getVersion() {
		return Version.getVersion(Version.Product.PROJECT);
	}
}
