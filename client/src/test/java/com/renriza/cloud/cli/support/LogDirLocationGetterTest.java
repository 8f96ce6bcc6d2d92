/*
 * Clears the log-folder property and captures standard output, runs `LogDirLocationGetter.main`,
 * and restores both in a finally block. The printed path must be a `log` folder under the user's
 * home, in a folder named from the client's major.minor.patch version.
 */
package com.renriza.cloud.cli.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.renriza.cloud.cli.util.ClientVersionUtil;
import com.renriza.system.Version;

class LogDirLocationGetterTest {

	@Test
	void printsLogDirDerivedFromUserDirAndVersion() {
		String savedLogDir = System.getProperty(InstallationInitializer.LOG4J_DIR_KEY);
		PrintStream savedOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Cleared so the getter derives the folder instead of printing the property's value.
			System.clearProperty(InstallationInitializer.LOG4J_DIR_KEY);
			System.setOut(new PrintStream(out, true));
			LogDirLocationGetter.main(new String[0]);
		} finally {
			System.setOut(savedOut);
			// `System.setProperty` rejects a null value, so a property that was unset is cleared
			// instead.
			if (savedLogDir == null) {
				System.clearProperty(InstallationInitializer.LOG4J_DIR_KEY);
			} else {
				System.setProperty(InstallationInitializer.LOG4J_DIR_KEY, savedLogDir);
			}
		}
		String version = Version.getMajorMinorDotPatchVersion(ClientVersionUtil.getVersion());
		String expected = Paths.get(System.getProperty("user.home"), ".renriza", "scancentral-" + version, "log").toString();
		assertEquals(expected, out.toString().trim());
	}
}
