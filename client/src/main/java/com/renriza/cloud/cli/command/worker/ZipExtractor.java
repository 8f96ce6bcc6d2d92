package com.renriza.cloud.cli.command.worker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unpacks job zips and .tar.gz downloads. Entries whose path would end up outside the target
 * directory (absolute names, "..") are skipped.
 */
public class ZipExtractor {

	private static final Log log = LogFactory.getLog(ZipExtractor.class);

	public static void extractZip(File zipFile, File targetDir) throws IOException {
		File root = targetDir.getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile.toPath())))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				extractEntry(root, entry.getName(), entry.isDirectory(), in);
			}
		}
	}

	/**
	 * Unpacks a gzip-compressed tar; files the tar marks executable are made executable (for all
	 * users when the tar gives group or other execute rights, otherwise for the owner).
	 */
	public static void extractTarZip(File tarGzFile, File targetDir) throws IOException {
		File root = targetDir.getCanonicalFile();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(
				new BufferedInputStream(Files.newInputStream(tarGzFile.toPath()))))) {
			TarArchiveEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (!entry.isDirectory() && !entry.isFile()) {
					log.debug("Skipping tar entry that is neither file nor directory: " + entry.getName());
					continue;
				}
				File output = extractEntry(root, entry.getName(), entry.isDirectory(), in);
				int mode = entry.getMode();
				if (output != null && entry.isFile() && (mode & 0111) != 0) {
					output.setExecutable(true, (mode & 0011) == 0);
				}
			}
		}
	}

	/**
	 * Returns the written file or directory, or null when the entry was skipped.
	 */
	private static File extractEntry(File root, String name, boolean isDirectory, InputStream in) throws IOException {
		File output = new File(root, name).getCanonicalFile();
		if (!output.toPath().startsWith(root.toPath())) {
			log.warn("Skipping archive entry outside of the target directory: " + name);
			return null;
		}
		if (isDirectory) {
			Files.createDirectories(output.toPath());
		} else {
			Files.createDirectories(output.getParentFile().toPath());
			Files.copy(in, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return output;
	}
}
