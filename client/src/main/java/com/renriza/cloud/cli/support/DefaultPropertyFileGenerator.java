/*
 * Writes a properties file in which each given key has an empty value, creating missing parent
 * folders first.
 */
package com.renriza.cloud.cli.support;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Writes a default properties file holding the given keys with empty values.
 */
public class DefaultPropertyFileGenerator {

	public static void createPropertyFile(File file, String... keys) throws IOException {
		// The absolute path gives even a bare file name a parent folder to create.
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		Properties properties = new Properties();
		// Duplicate keys end up as one entry.
		for (String key : keys) {
			properties.setProperty(key, "");
		}
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}
}
