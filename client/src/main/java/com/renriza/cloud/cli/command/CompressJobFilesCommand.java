/*
 * Builds the job zip in a temp file and stores it on jobStartData. The data file goes in first
 * under a fixed name, followed by rule files, filter files and an optional project template. Each
 * of these is gathered from action options, scan arguments or a settings file in the working
 * directory. usedFilenames records every entry name written, and rule, filter and template names
 * pass through ensureUniqueName against it. The zout and usedFilenames fields are state shared by
 * the add methods during execute.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.cli.option.sca.ScaScanOption;
import com.renriza.cloud.projectpackager.ScaArgsSettingsFileHandler;
import com.renriza.cloud.shared.JobType;
import com.renriza.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Creates a zip file, which is to be sent to the server.
 */
@Service
public class CompressJobFilesCommand extends AbstractClientCommand {

	private static final String JOB_PREFIX = "zip";
	private static final String ZIP_EXT = ".zip";

	private ZipOutputStream zout;

	private final Set<String> usedFilenames = new HashSet<>();

	@Override
	public void execute() throws CommandException {
		super.execute();

		System.out.println("Compressing job files...");
		// When no earlier command has set a data file, this fails before any temp file is created.
		Assert.notNull(jobStartData.getDataFile(), "Neither MBS nor archive with sources for translation exists");

		File zipFile = null;
		try {
			// deleteOnExit removes the job zip when the JVM ends, and the file is placed on
			// jobStartData before anything is written to it.
			zipFile = File.createTempFile(JOB_PREFIX, ZIP_EXT);
			zipFile.deleteOnExit();
		} catch (IOException e) {
			throwCommandException("Error creating temporary job file", e);
		}

		jobStartData.setJobZipFile(zipFile);

		try {
			zout = new ZipOutputStream(new FileOutputStream(zipFile));

			addDataFile(jobStartData.getJobType(), jobStartData.getDataFile());
			addRuleFiles();
			addFilterFiles();
			addProjectTemplate();

			// Closing here writes the zip's central directory, so errors surface as IOException;
			// closeAgain in finally covers the paths that fail.
			zout.close();
		} catch (IOException e) {
			throwCommandException("Error compressing job file", e);
		} finally {
			FileUtil.closeAgain(zout);
		}
	}
	
	private void addDataFile(JobType jobType, File file) throws IOException {
		log.debug(String.format("Job type: %s", jobType));
		// Translation jobs store the data file as translation.zip, and all other jobs store it as
		// session.mbs.
		String fileName = jobType == JobType.TRANSLATION_AND_SCAN_JOB ? "translation.zip" : "session.mbs";
		addZipEntry(file, fileName);
	}

	private void addZipEntry(File file, String name) throws IOException {
		log.debug("Adding zip entry " + file.toString() + " as " + name);
		// The name is recorded before writing, so the data file's name is also reserved against
		// rule and filter names.
		usedFilenames.add(name);

		try (FileInputStream in = new FileInputStream(file)) {
			FileUtil.writeZipEntry(zout, name, in);
		}
	}

	private void addRuleFiles() throws IOException {
		log.debug("Adding rule files");
		List<String> fileEntries = new ArrayList<>();
		
		// Values from the RULES action option and from the scan arguments are combined, then each
		// value is split on the platform path separator; on Windows, "a.xml;b.xml" gives two
		// entries.
		for(String fileEntry : ArrayUtils.addAll(getActionOptionValues(StartActionCliOption.RULES),getRulesFromSargs())) {
			fileEntries.addAll(Arrays.asList(fileEntry.split(File.pathSeparator)));
		}
		
		
		List<File> files = listFiles(fileEntries);
		List<String> ruleFiles = new ArrayList<>();

		for (File f : files) {
			log.trace("Found " + f.toString());
			String name = ensureUniqueName(f.getName(), usedFilenames);
			ruleFiles.add(name);
			addZipEntry(f, name);
		}

		// These are the unique zip entry names, which may differ from the original file names.
		jobStartData.setRuleFilenames(ruleFiles);
	}

	private String[] getRulesFromSargs() {		
		// Rules given in the scan options or in the RulesFile property take priority, and the
		// settings file is read only when both are empty.
		String[] rules = ArrayUtils.addAll(getScaScanOptionValues(ScaScanOption.RULES), getScaScanPropertyValues("com.renriza.sca.RulesFile"));
		
		if (!ArrayUtils.isEmpty(rules)) {
			return rules;
		} else {
			return getOptionArgsFromSettingsFile(ScaScanOption.RULES);
		}
	}

	private void addFilterFiles() throws IOException {
		log.debug("Adding filter files");
		
		List<String> fileEntries = new ArrayList<>();
		
		// Filters are gathered and split the same way as rules.
		for(String fileEntry : ArrayUtils.addAll(getActionOptionValues(StartActionCliOption.FILTER),getFilterFilesFromSargs())) {
			fileEntries.addAll(Arrays.asList(fileEntry.split(File.pathSeparator)));
		}
		
		
		List<File> files = listFiles(fileEntries);
		List<String> filterFiles = new ArrayList<>();

		for (File f : files) {
			log.trace("Found " + f.toString());
			String name = ensureUniqueName(f.getName(), usedFilenames);
			filterFiles.add(name);
			addZipEntry(f, name);
		}

		jobStartData.setFilterFilenames(filterFiles);
	}

	private String[] getFilterFilesFromSargs() {
		String[] filters = ArrayUtils.addAll(getScaScanOptionValues(ScaScanOption.FILTER), getScaScanPropertyValues("com.renriza.sca.FilterFile"));
		
		if (!ArrayUtils.isEmpty(filters)) {
			return filters;
		} else {
			return getOptionArgsFromSettingsFile(ScaScanOption.FILTER);
		}
	}

	private void addProjectTemplate() throws IOException {
		log.debug("Adding template file");
		
		String fileEntry = getActionOptionValue(StartActionCliOption.PROJECT_TEMPLATE);
		
		if (fileEntry == null) {			
			fileEntry = getProjectTemplateFromSargs();
			
			if (fileEntry == null) {
				return;
			}
		}
		
		File f = new File(fileEntry);

		// A missing path or a directory is logged and skipped, and the template name stays unset.
		if (!f.isFile()) {
			log.warn("Ignoring non-file " + f);
			return;
		}

		log.trace("Found " + f);
		String name = ensureUniqueName(f.getName(), usedFilenames);
		addZipEntry(f, name);
		jobStartData.setProjectTemplateFilename(name);
	}

	/**
	 * Looks in order at the scan option, then the first ProjectTemplate property value, then the
	 * first matching value in the settings file; returns null when none is found.
	 */
	private String getProjectTemplateFromSargs() {
		String fileEntry = getScaScanOptionValue(ScaScanOption.PROJECT_TEMPLATE);
		
		if (fileEntry != null) {
			return fileEntry;
		}
		
		
		String[] fileEntries = getScaScanPropertyValues("com.renriza.sca.ProjectTemplate");
		
		if (fileEntries.length > 0) {
			fileEntry = fileEntries[0];
		}
		
		if (fileEntry != null) {
			return fileEntry;
		}		
		
		String[] projTemplate = getOptionArgsFromSettingsFile(ScaScanOption.PROJECT_TEMPLATE);
		
		if (projTemplate.length > 0) {
			return projTemplate[0];
		}
		
		return null;
	}
	
	private String[] getOptionArgsFromSettingsFile(ScaOption option) {
		List<String> args = new ArrayList<>();
		// The settings file is looked up only in the current working directory, and an empty array
		// results when it is absent.
		File currentDir = new File(System.getProperty("user.dir"));
		File scaArgsPropertyFile = new File(currentDir, "fortify-sca.settings");
		
		if (scaArgsPropertyFile.isFile()) {
			try {
				ScaArgsSettingsFileHandler.ScaArguments props = ScaArgsSettingsFileHandler.parseScaAdditionalArgumentsFromFile(scaArgsPropertyFile);
				List<String> scanOptions = props.getScanArgs();
				
				// Takes the token after each "-<longName>" flag, so repeated flags give several
				// values, and a flag in last position is ignored.
				for(Iterator<String> ite = scanOptions.iterator(); ite.hasNext(); ) {
					String opt = ite.next();
					if (opt.equals("-" + option.longName()) && ite.hasNext()) {
						args.add(ite.next());
					}
				}
			} catch(IOException e) {
				// A parse failure is logged as a warning, and the result is then an empty array.
				String message = String.format("Unable to load additional SCA arguments from %s.", scaArgsPropertyFile.getAbsolutePath());
				log.warn(message, e);
			}
		}
		
		return args.toArray(new String[0]);
	}

}
