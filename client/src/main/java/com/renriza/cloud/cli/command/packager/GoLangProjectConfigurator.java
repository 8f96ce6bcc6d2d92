/*
 * Prepares Go projects for translation and open-source scanning. restoreDependencies may run go
 * mod vendor to pull modules into a vendor folder. configureProject then replaces the project's
 * source list with every file under the root, keeping only Go-related and license files inside
 * vendor. When the GOPATH translation option is present, restoring is skipped and the vendor
 * folder is excluded instead. generateDebrickedDependencyFiles builds a lock file from the output
 * of go mod graph, a blank line and go list -m all, and returns its path only if every step
 * succeeds.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.option.sca.ScaTranslationOption;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.spec.properties.GoProperties;
import com.renriza.util.FileUtil;
import com.renriza.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class GoLangProjectConfigurator extends LanguageProjectConfigurator {
	
	/**
	 * The %s is filled with the command array as rendered by Arrays.toString, e.g. [go, mod,
	 * vendor].
	 */
	private static final String ERR_MSG = "Go dependencies collection failed. Scan results might be incomplete. Make sure %s command works properly.";

	private static final Technology goTechnology = Technology.getTechnology("go");

	@Override
	protected void restoreDependencies(File currentDir) throws IOException {
		if (gopathSpecified()) {
			log.info(String.format("Skip restoring dependencies because %s was specified", ScaTranslationOption.GOPATH.asDisplayString()));
			return;
		}
		if (hasGoMod(currentDir)) {
			log.debug("go.mod file was found. Enable Go integration.");
			//Download Go dependencies to local vendor folder
			String[] commands = {"go", "mod", "vendor"};
			ProcessRunner goModDownloadProcess = new ProcessRunner(commands);
			goModDownloadProcess.setWorkDir(currentDir);
			// The full current environment is copied so the go tool runs with the user's own
			// environment settings.
			Map<String, String> env = new HashMap<>(System.getenv());
			goModDownloadProcess.setEnvironmentVariables(env);
			final String errMessage = String.format(ERR_MSG, Arrays.toString(commands));
			try {
				log.info("Download Go dependencies to vendor folder.");
				// A non-zero exit or an IOException only logs and warns on stderr; configuration
				// still proceeds with whatever vendor folder exists.
				int result = goModDownloadProcess.execute();
				if (result != 0) {
					log.error(errMessage);
					// Stdout is preferred; stderr is shown only when stdout is blank.
					String out = goModDownloadProcess.getStdOut().trim().isEmpty()
					        ? goModDownloadProcess.getStdErr()
					        : goModDownloadProcess.getStdOut();
					log.error("Go mod vendor command output: " + out);
					System.err.println("[WARNING] " + errMessage);
				} else {
					log.info("Go dependencies downloaded successfully.");
				}
			} catch (IOException e) {
				log.error(errMessage, e);
				System.err.println("[WARNING] " + errMessage);
			}
		}
	}

	private static boolean hasGoMod(File currentDir) throws IOException {
		// Throws IOException rather than returning false when the check itself fails, which
		// callers handle differently.
		return FileUtils.directoryContains(currentDir, new File(currentDir, "go.mod"));
	}

	@Override
	protected void configureProject(File currentDir, Project project, List<String> translationArguments) {
		if (FileExtensionUtil.containsSourceExtensionOf(currentDir, goTechnology)) {
			project.addLanguageProperties(new GoProperties());
			//Add all source files; inside the vendor folder only Go related and license files
			List<String> sourceFiles = new ArrayList<>();
			// Walks from the project root, not currentDir; the adapter sets the root to
			// currentDir's absolute path, so both name the same tree there.
			collectGoRelatedFiles(new File(project.getRoot()), sourceFiles);
			project.setSourceFiles(sourceFiles);
			if (gopathSpecified()) {
				//Exclude all files in vendor folder when gopath argument is used
				File vendorDir = new File(project.getRoot(), "vendor");
				if (vendorDir.exists()) {
					project.setExcluded(Collections.singletonList(vendorDir.getAbsolutePath() + File.separator + "**" + File.separator + "*"));
				}
			}
		}
	}

	@Override
	protected List<String> generateDebrickedDependencyFiles(File currentDir) {
		try {
			if (hasGoMod(currentDir)) {
				log.debug("Invoke Go mod and list to generate the Debricked dependencies file");
				// The path is relative to the process working directory, not currentDir, and the
				// file is removed when the JVM exits.
				File outputFile = new File("gomod.debricked.lock");
				outputFile.deleteOnExit();
				// A stale file must go first because runGoProcess appends; if deletion fails, the
				// old content stays ahead of the new output.
				if (outputFile.exists()) {
					if (!outputFile.delete()) {
						final String msg = "Error deleting existing an Debricked dependencies file. Open source scan might be incorrect.";
						log.error(msg);
						System.err.println("[WARNING] " + msg);
					}
				}
				final boolean modGraphProcessResult = runGoProcess(new String[]{"go", "mod", "graph"}, "Go dependencies graph", "Invoke Go dependencies graph command.", outputFile, currentDir);
				if (modGraphProcessResult) {
					try {
						// A blank line separates the graph section from the module list in the
						// same file.
						Files.write(outputFile.toPath(),"\n\n".getBytes(), StandardOpenOption.APPEND);
					} catch (IOException e) {
						log.error("Error occurred adding double new line into a Debricked dependencies file. Create file for Debricked integration aborted", e);
						System.err.println("Error creating a file for Debricked integration. Open source scan might be incorrect.");
						return Collections.emptyList();
						
					}
					// -mod=readonly stops go list from updating go.mod, and -e reports module
					// errors instead of aborting.
					final boolean listProcessResult = runGoProcess(new String[]{"go", "list", "-mod=readonly", "-e", "-m", "all"}, "Go list",  "Invoke Go list command.", outputFile, currentDir);
					if (listProcessResult) {
						log.info("Debricked dependency file creation finished successfully.");
						return Collections.singletonList(outputFile.getAbsolutePath());
					}
				}
			}
		} catch (IOException e) {
			log.error(String.format("Unable to check whether %s contains go.mod file", currentDir.getAbsolutePath()), e);
		}
		// Every failed step ends here with an empty list, although a partly written file may
		// remain until exit.
		return Collections.emptyList();
	}

	/**
	 * Returns true only when the exit code is zero and stdout was appended to outputFile; CREATE
	 * lets the first call create the file.
	 */
	private boolean runGoProcess(String[] commands, String commandDescription, String processInfoMessage, File outputFile, File currentDir) {
		final ProcessRunner goCommandProcess = new ProcessRunner(commands);
		goCommandProcess.setWorkDir(currentDir);
		Map<String, String> env = new HashMap<>(System.getenv());
		goCommandProcess.setEnvironmentVariables(env);
		boolean commandSucceeded = false;
		try {
			log.info(processInfoMessage);
			int result = goCommandProcess.execute();
			if (result != 0) {
				log.error("Error running " + commandDescription);
				String stdOut = goCommandProcess.getStdOut();
				if (StringUtils.isNotBlank(stdOut)) {
					log.error(StringUtil.sanitizeLog(String.format("Go %s command output: %s", commandDescription, stdOut)));
				}
				String strErr = goCommandProcess.getStdErr();
				if (StringUtils.isNotBlank(strErr)) {
					log.error(StringUtil.sanitizeLog(String.format("Go %s command error output: %s", commandDescription, strErr)));
				}
				System.err.println("Error preparing files for Debricked integration");
			} else {
				log.info(String.format("Go %s command invoked successfully", commandDescription));
				Files.write(outputFile.toPath(), goCommandProcess.getStdOut().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				commandSucceeded = true;
			}
		} catch (IOException e) {
			log.error("Error creating file for Debricked integration", e);
			System.err.println("[WARNING] Error creating file for Debricked integration");
		}
		return commandSucceeded;
	}

	private void collectGoRelatedFiles(File root, List<String> results) {
		File[] children = root.listFiles();
		if (children != null) {
			for (File child : children) {
				// Vendor membership is computed from paths relative to the fixed root, so the
				// recursion passes root down unchanged.
				collectGoRelatedFiles(root, child, results, isInVendor(root, child));
			}
		}
	}

	private static void collectGoRelatedFiles(File root, File file, List<String> results, boolean isInVendorDir) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					collectGoRelatedFiles(root, child, results, isInVendor(root, child));
				}
			}
		} else if (isInVendorDir) {
			if (isGoRelatedFile(file) || isLicenseFile(file)) {
				results.add(file.getAbsolutePath());
			}
		} else {
			results.add(file.getAbsolutePath());
		}
	}

	/**
	 * detect if a given file lies inside the vendor directory of a given root path
	 *
	 * @param root
	 *            the root dir path
	 * @param file
	 *            the file which is beneath the root
	 * @return true if the file is inside the vendor directory
	 */
	private static boolean isInVendor(File root, File file) {
		// Example: root /a and file /a/vendor/x/y.go give /vendor/x/y.go, so true; the vendor
		// directory itself gives /vendor and is false, but its children are true.
		String rootPath = root.getAbsolutePath().replace("\\", "/");
		String filePath = file.getAbsolutePath().replace("\\", "/");
		String relativePath = filePath.replace(rootPath, "");
		return relativePath.startsWith("/vendor/");
	}

	private static boolean isGoRelatedFile(File file) {
		return goTechnology.getSourceFileNames().contains(file.getName())
				|| goTechnology.getSourceExtensions().contains(FileUtil.getExtension(file));
	}

	private static boolean isLicenseFile(File file) {
		// Matches a case-insensitive substring, so LICENSE.md, license.txt and COPYING-LICENSE all
		// count.
		return file.getName().toUpperCase().contains("LICENSE");
	}
	
	private boolean gopathSpecified() {
		// True only when the exact long-form option string is a whole element of the inherited
		// translation argument list.
		return this.translationArguments.contains(ScaTranslationOption.GOPATH.asLongString());
	}
}
