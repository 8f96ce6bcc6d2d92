/*
 * Writes a diagnosis zip to the path given by the start action's diagnosis option, bundling the
 * client, scan, sensor and dotnet logs held in jobDiagnosisData. Null or missing files are
 * skipped, so the zip holds whichever logs exist. For translation-and-scan jobs it also adds the
 * metadata entry copied out of the job's data file. It is the last command the factory adds to the
 * diagnosis chain.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.shared.JobType;
import com.renriza.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Service;

@Service
public class CompressDebugInfoCommand extends AbstractDiagnosisCommand {

	@Override
	public void execute() throws CommandException {
		super.execute();

		try {
			// The option value is the output path, and FileOutputStream overwrites any existing
			// file there.
			File zipFile = new File(getActionOptionValue(StartActionCliOption.DIAGNOSIS));

			try (OutputStream out = new FileOutputStream(zipFile);
					ZipOutputStream zout = new ZipOutputStream(out)) {
				addZipEntry(zout, jobDiagnosisData.getClientLogFile(), "scancentral_client.log");
				addZipEntry(zout, jobDiagnosisData.getScanLogFile(), "scan.log");
				addZipEntry(zout, jobDiagnosisData.getSensorLogFile(), "scancentral_sensor.log");
				addZipEntry(zout, jobDiagnosisData.getDotnetLogFile(), "scancentral_dotnet.log");
				addZipEntry(zout, jobDiagnosisData.getDotnetBinaryLog(), "scancentral_dotnet.binarylog");
				addZipEntry(zout, jobDiagnosisData.getBinaryLogProjectImports(), "scancentral_dotnet_project_imports.zip");
				// MBS jobs skip the metadata entry.
				if (jobStartData.getJobType() == JobType.TRANSLATION_AND_SCAN_JOB) {
					addZipEntry(zout, extractMetadata(jobStartData.getDataFile()), "metadata");
				}
			}
		} catch (IOException e) {
			// Any I/O failure, including a data file without a metadata entry, ends the command
			// with the exception's message.
			throwCommandException(e.getMessage());
		}
	}

	/**
	 * Absent files are skipped without error, so each log getter may return null.
	 */
	private void addZipEntry(ZipOutputStream zout, File file, String name) throws IOException {
		if (file != null && file.exists()) {
			log.debug("Adding zip entry " + file + " as " + name);
			try (FileInputStream in = new FileInputStream(file)) {
				FileUtil.writeZipEntry(zout, name, in);
			}
		}
	}
	
	/**
	 * Opens the data file as a zip file system through a "jar:" URI and copies its top-level
	 * "metadata" entry into a new temp file. A missing entry raises NoSuchFileException, which is
	 * an IOException. The temp file is deleted when the JVM exits.
	 */
	private File extractMetadata(File zip) throws IOException {
		Path zipPath = Paths.get(zip.getAbsolutePath());
		// The "jar:" scheme selects the zip file system provider, and the empty environment map
		// opens the existing archive rather than creating one.
		URI zipPathUri = URI.create("jar:" + zipPath.toUri());
		try(FileSystem fileSystem = FileSystems.newFileSystem(zipPathUri, Map.of());) {
			Path src = fileSystem.getPath(SpecificationAdapter.METADATA_ENTRY);
			Path dest = Files.createTempFile("scancentral", null);
			Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
			dest.toFile().deleteOnExit();
			return dest.toFile();
		}
	}

}
