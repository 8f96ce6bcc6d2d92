package com.renriza.cloud.cli.util;

import com.renriza.exceptions.FortifyException;
import com.renriza.util.CommonPropertyKeys;
import com.renriza.util.SystemUtil;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Folders of the install layout, all derived from the install root:
 * bin/, Core/ with config/, lib/, resources/ and MSBuild/; and the per-user working folder.
 */
public class CloudscanPathUtil {

	/**
	 * The install-root system property; when it is unset it is derived from the jar location.
	 */
	public static String getInstallRoot() throws FortifyException {
		String key = CommonPropertyKeys.PK_FORTIFY_INST_ROOT.key;
		if (StringUtils.isEmpty(System.getProperty(key))) {
			SystemUtil.setInstallRoot();
		}
		return System.getProperty(key);
	}

	public static String getCoreDir() {
		try {
			return Paths.get(getInstallRoot(), "Core").toString();
		} catch (FortifyException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static String getConfigDir() {
		return Paths.get(getCoreDir(), "config").toString();
	}

	public static String getLibDir() {
		return Paths.get(getCoreDir(), "lib").toString();
	}

	public static String getCloudscanResourcesDir() {
		return Paths.get(getCoreDir(), "resources").toString();
	}

	/**
	 * Holds Dotnet/ and Framework/, each with the MSBuild targets file.
	 */
	public static String getScanCentralMSBuildDir() {
		return Paths.get(getCoreDir(), "MSBuild").toString();
	}

	/**
	 * Per-user working folder: {@code <user.home>/.renriza/<name>-<version>}.
	 */
	public static String getAppWorkingDir(String name, String version) {
		return Paths.get(System.getProperty("user.home"), ".renriza", name + "-" + version).toString();
	}
}
