/*
 * Builds the zip package that a package or start action sends for scanning. It first picks the
 * output file, which is the user's path or a default name for the package action and a temporary
 * file for start. It checks any save-copy name, then detects the build tool and creates one
 * adapter, which writes a JSON scan specification into a temporary file. It reads that
 * specification back and, for open-source scans, adds a file-collection project. PackageCreator
 * then zips the result, applying excludes and mimetype patterns, and copies the zip if the user
 * asked for a saved copy.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.command.debricked.DebrickedPathUtil;
import com.renriza.cloud.cli.command.packager.AbstractDotnetAdapter;
import com.renriza.cloud.cli.command.packager.BuildToolDetector;
import com.renriza.cloud.cli.command.packager.DirectlyParsedLanguageAdapter;
import com.renriza.cloud.cli.command.packager.DotNetAdapter;
import com.renriza.cloud.cli.command.packager.GradleAdapter;
import com.renriza.cloud.cli.command.packager.MSBuildAdapter;
import com.renriza.cloud.cli.command.packager.MavenAdapter;
import com.renriza.cloud.cli.command.packager.SpecificationBuilderAdapter;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.PackageActionCliOption;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.cloud.cli.util.SystemUtil;
import com.renriza.cloud.projectpackager.NoSourceException;
import com.renriza.cloud.projectpackager.PackageCreator;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.cli.Option;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GenerateProjectPackageCommand extends AbstractProjectPackageCommand {
	/**
	 * Compared exactly, with case, in getValidatedPackageFile, so an output name "out.ZIP" becomes
	 * "out.ZIP.zip". The save-copy name check in getProjectPackage ignores case instead.
	 */
	public static final String PACKAGE_EXTENSION = "zip";
	/**
	 * Passed to every adapter constructor, so the quiet option must be applied before any adapter
	 * is created.
	 */
	private boolean showOutput = true;
	private final DebrickedPathUtil debrickedPathUtil;

	/**
	 * Optional list of mimetype patterns separated by commas, colons or semicolons: "a,b;c" gives
	 * [a, b, c]. If it is unset or blank, PackageCreator receives null.
	 */
	@Value("${regex_mimetypes:#{null}}")
	private String regexMimetypes;

	/**
	 * Read only by the Gradle branch, where it is passed to GradleAdapter.
	 */
	@Value("${use_system_gradle:#{false}}")
	private boolean useSystemGradle;

	/**
	 * Rejects null at construction, because setUpDebrickedCli dereferences this field without a
	 * check.
	 */
	public GenerateProjectPackageCommand(DebrickedPathUtil debrickedPathUtil) {
		if (debrickedPathUtil == null) {
			throw new IllegalArgumentException("debrickedPathUtil cannot be null");
		}
		this.debrickedPathUtil = debrickedPathUtil;
	}

	@Override
	protected File getProjectPackage() throws CommandException {
		// Must run before the adapters below are constructed, since each one copies showOutput
		// when it is created.
		if (hasActionOption(PackageActionCliOption.QUIET)) {
			showOutput = false;
		}

		String packageOutputPath = getActionOptionValue(PackageActionCliOption.PROJECT_PACKAGE);
		// Any parent directory is created for a user-given path, and a temporary file is used for
		// actions other than package.
		File packageFile = getPackageFile(isAction(CoreCliAction.PACKAGE), packageOutputPath);

		String savePackageName = null;
		boolean hasSavePackageOption = isAction(CoreCliAction.START)
				&& hasActionOption(StartActionCliOption.SAVE_PACKAGE_FILE);
		if (hasSavePackageOption) {
			savePackageName = getActionOptionValue(StartActionCliOption.SAVE_PACKAGE_FILE);
			// Unlike the output name, this check ignores case: "copy.ZIP" passes, while "copy" (no
			// extension) and "copy.tar" are rejected.
			if (FileUtil.getExtension(savePackageName) == null
					|| !FileUtil.getExtension(savePackageName).equalsIgnoreCase("zip")) {
				String message = String.format("Invalid save package name: %s. The name must end in '.zip'.",
						savePackageName);
				throwCommandException(message);
			}
		}

		File specFile = null;
		try {
			// The adapter writes the specification to this path, and it is read back further down.
			// deleteOnExit removes it when the JVM exits.
			specFile = File.createTempFile("scancentral", ".json");
			specFile.deleteOnExit();
		} catch (IOException e) {
			throwCommandException("Error creating scan specification file", e);
		}

		System.out.println("Gathering project information...");
		boolean includeTest = hasActionOption(PackageActionCliOption.INCLUDE_TEST);
		boolean skipBuild = hasActionOption(PackageActionCliOption.SKIP_BUILD);
		boolean openSourceScan = hasActionOption(PackageActionCliOption.OPEN_SOURCE_SCAN);
		List<String> customUserBuildOptions = readCustomUserBuildOptions();
		String specFilePath = specFile.getAbsolutePath();
		SpecificationBuilderAdapter specificationBuilderAdapter = null;
		String currentDir = System.getProperty("user.dir");
		// The explicit build-tool and build-file options may be null. detect() must be called
		// before getDetectedBuildFile or getBuildType return results.
		BuildToolDetector buildToolDetector = new BuildToolDetector(
				getActionOptionValue(PackageActionCliOption.BUILD_TOOL),
				getActionOptionValue(PackageActionCliOption.BUILD_FILE), currentDir, SystemUtil.isWindows);
		buildToolDetector.detect();
		String buildFileName = buildToolDetector.getDetectedBuildFile();

		switch (buildToolDetector.getBuildType()) {
			case MSBUILD:
			case DOTNET:
				try {
					// A single log file serves both the MSBuild and the dotnet adapter, and it is
					// also attached to diagnosis data when diagnosis is on.
					File dotnetLog = createDotnetLogFile();

					SpecificationBuilderAdapter adapter;
					switch (buildToolDetector.getBuildType()) {
						case MSBUILD:
							adapter = new MSBuildAdapter(specFilePath, showOutput, buildFileName, skipBuild,
									customUserBuildOptions, openSourceScan, currentDir, dotnetLog);
							break;
						case DOTNET:
							adapter = new DotNetAdapter(specFilePath, showOutput, buildFileName, skipBuild,
									customUserBuildOptions, openSourceScan, currentDir, dotnetLog);
							break;
						// The outer case admits only MSBUILD and DOTNET, so this branch just keeps
						// the variable's current null value.
						default:
							adapter = specificationBuilderAdapter;
							break;
					}
					specificationBuilderAdapter = adapter;
					// Boolean.TRUE.equals treats a null diagnosis flag as off.
					if (Boolean.TRUE.equals(jobStartData.getDiagnosisEnabled())) {
						jobDiagnosisData.setDotnetLogFile(dotnetLog);

						// The binary log getters exist only on AbstractDotnetAdapter, so they are
						// read after a type check.
						if (specificationBuilderAdapter instanceof AbstractDotnetAdapter) {
							// downcast
							AbstractDotnetAdapter abstractDotnetAdapter = (AbstractDotnetAdapter) specificationBuilderAdapter;
							jobDiagnosisData.setDotnetBinaryLogFile(abstractDotnetAdapter.getBinaryLog());
							jobDiagnosisData.setBinaryLogProjectImportsFile(abstractDotnetAdapter.getBinaryLogProjectImports());
						}
					}
				} catch (IOException e) {
					throwCommandException("Failed to create log file for .NET build", e);
				}
				break;
			case GRADLE:
				specificationBuilderAdapter = new GradleAdapter(specFilePath, showOutput, buildFileName, includeTest,
						skipBuild, customUserBuildOptions, openSourceScan, currentDir, useSystemGradle);
				break;
			case MAVEN:
				specificationBuilderAdapter = new MavenAdapter(specFilePath, showOutput, buildFileName, includeTest,
						skipBuild, customUserBuildOptions, openSourceScan, currentDir);
				break;
			// With no build tool, the project is handled as directly parsed languages, using the
			// Python and PHP options.
			case NONE:
				specificationBuilderAdapter = createNoneBuildAdapter(specFilePath, currentDir);
				break;
			default:
				throwCommandException("Unknown build type " + buildToolDetector.getBuildType());
		}
		// The Debricked executable path must be set before generateSpecification runs, because the
		// adapter reports its Debricked files only after generation.
		if (openSourceScan) {
			setUpDebrickedCli(specificationBuilderAdapter);
		}
		// Translation arguments come from the SCA command line, while scan arguments are always an
		// empty list.
		List<String> transArgs = getScaTranslationArgs();
		List<String> scanArgs = getScaScanArgs();

		try {
			specificationBuilderAdapter.generateSpecification(transArgs, scanArgs,
					buildToolDetector.getBuildType().toolName());
		} catch (Exception e) {
			throwCommandException("Error generating scan specification", e);
		}

		ParsedSpecification parsedSpecification = null;
		try {
			// The specification is read without validation. A null result is treated the same as
			// an empty project list.
			parsedSpecification = SpecificationAdapter.getUnvalidatedSpecification(specFile);
			List<Project> projects = parsedSpecification != null ? parsedSpecification.getProjects()
					: Collections.emptyList();
			// Both a null and an empty project list end the command here, before anything is
			// packaged.
			if (projects == null || projects.isEmpty()) {
				log.debug(String.format("No projects found in %s", specFile.getName()));
				throwCommandException("Project configuration is not supported by ScanCentral or no "
						+ "supported source files are found.");
			}
		} catch (IOException e) {
			throwCommandException("Error reading package specification file", e);
		}

		// Runs only after the specification has been parsed, because it appends a project to
		// parsedSpecification.
		if (openSourceScan) {
			processOpenSourceScan(specificationBuilderAdapter, currentDir, parsedSpecification);
		}

		List<String> excludes = new ArrayList<>();
		if (hasActionOption(PackageActionCliOption.EXCLUDE)) {
			for (String exclude : getActionOptionValues(PackageActionCliOption.EXCLUDE)) {
				// Every exclude value is split on commas, colons and semicolons, and repeated
				// options add up: "a,b" and "c;d" give four patterns.
				excludes.addAll(Arrays.asList(exclude.split("[,:;]")));
			}
		}

		System.out.println("Packaging project...");
		try {
			List<String> regexMimetypesList = StringUtils.isNotBlank(regexMimetypes)
					? Arrays.asList(regexMimetypes.split("[,:;]"))
					: null;
			PackageCreator creator = new PackageCreator(true, regexMimetypesList);
			creator.generatePayload(parsedSpecification, packageFile, excludes);
			if (hasSavePackageOption) {
				// A relative save name resolves against the working directory.
				File packageFileCopy = new File(savePackageName);
				createParentDir(packageFileCopy);
				String message = String.format("Saving package to: %s", packageFileCopy.getCanonicalPath());
				log.debug(message);
				Path source = packageFile.toPath();
				Path target = packageFileCopy.toPath();
				// Files.copy without a replace option throws FileAlreadyExistsException, an
				// IOException, when the target exists, so an existing copy ends up as "Error
				// saving package".
				Files.copy(source, target);
			}
		} catch (IOException | NoSourceException e) {
			throwCommandException("Error saving package", e);
		}

		// For the start action this is the temporary file, which is deleted when the JVM exits.
		return packageFile;
	}

	/**
	 * Adds the adapter's Debricked file list as an extra project rooted at the working directory
	 * and marked for file collection only. If the list is null, the specification is left
	 * unchanged.
	 */
	private void processOpenSourceScan(SpecificationBuilderAdapter specificationBuilderAdapter, String currentDir,
									   ParsedSpecification parsedSpecification) {
		List<String> debrickedFiles = specificationBuilderAdapter.getDebrickedFiles();
		if (debrickedFiles != null) {
			if (log.isDebugEnabled()) {
				log.debug("Files for the Debricked scan: " + String.join(", ", debrickedFiles));
			}

			Project debrickedFilesProject = new Project();
			debrickedFilesProject.setRoot(currentDir);
			debrickedFilesProject.setSourceFiles(debrickedFiles);
			debrickedFilesProject.setFileCollectionOnly(true);
			parsedSpecification.addProject(debrickedFilesProject);
		}
	}

	/**
	 * Chooses "debricked.exe" on Windows and "debricked" elsewhere, inside the directory that
	 * DebrickedPathUtil returns.
	 */
	private void setUpDebrickedCli(SpecificationBuilderAdapter specificationBuilderAdapter) {
		String debrickedExe = debrickedPathUtil.getDebrickedCliDir()
				.resolve(SystemUtil.isWindows ? "debricked.exe" : "debricked").toString();
		specificationBuilderAdapter.setDebrickedCliPath(debrickedExe);
	}

	/**
	 * For the package action this returns the user's path with .zip enforced, or the default name
	 * when the path is blank. Other actions get a temporary zip that is deleted at JVM exit.
	 */
	protected File getPackageFile(boolean isPackageAction, String packageOutputPath) throws CommandException {
		File packageFile = null;

		if (isPackageAction) {
			if (StringUtils.isNotBlank(packageOutputPath)) {
				packageFile = getValidatedPackageFile(packageOutputPath);
				createParentDir(packageFile);
			} else {
				String message = String.format("No package output file specified. Using %s as the package output file name.",
						"fortifypackage.zip");
				System.out.println(message);
				log.info(message);
				// The default name has no parent directory, so createParentDir is not needed on
				// this path.
				packageFile = getValidatedPackageFile("fortifypackage.zip");
			}
		} else {
			// Use a temporary file as the package file for start action.
			String packageFileName = "scancentral-package-";
			try {
				packageFile = Files.createTempFile(packageFileName, ".zip").toFile();
				packageFile.deleteOnExit();
			} catch (IOException e) {
				throwCommandException("Error creating temporary package file", e);
			}
		}

		return packageFile;
	}

	/* Returns package file after checking for the valid extension. */
	private File getValidatedPackageFile(String packageFile) {
		// A missing or different extension gets ".zip" appended: "report" becomes "report.zip" and
		// "report.tar" becomes "report.tar.zip".
		if (!Objects.equals(FileUtil.getExtension(packageFile), PACKAGE_EXTENSION)) {
			packageFile += "." + PACKAGE_EXTENSION;
			String message = String.format("Package file name must be a %s file. The %s extension is added to the file name as %s",
					PACKAGE_EXTENSION, PACKAGE_EXTENSION, packageFile);
			System.out.println(message);
			log.warn(message);
		}
		return new File(packageFile);
	}

	/**
	 * Gathers the Python virtual env, Python version, requirements file and PHP version options
	 * for DirectlyParsedLanguageAdapter. Options that are absent stay null.
	 */
	private SpecificationBuilderAdapter createNoneBuildAdapter(final String specFilePath, final String currentDir)
			throws CommandException {
		String virtualEnvPath = getVirtualEnvPath();
		String pythonVersion = hasActionOption(PackageActionCliOption.PYTHON_VERSION)
				? getActionOptionValue(PackageActionCliOption.PYTHON_VERSION)
				: null;
		boolean skipBuild = hasActionOption(PackageActionCliOption.SKIP_BUILD);
		String requirementsFile = findRequirementsFile(currentDir, skipBuild);
		String phpVersion = hasActionOption(PackageActionCliOption.PHP_VERSION)
				? getActionOptionValue(PackageActionCliOption.PHP_VERSION)
				: null;

		warnAboutDeprecatedScanNodeModules();

		return new DirectlyParsedLanguageAdapter(specFilePath, showOutput, virtualEnvPath, pythonVersion,
				requirementsFile, phpVersion, skipBuild, currentDir);
	}

	private void warnAboutDeprecatedScanNodeModules() {
		if (hasActionOption(PackageActionCliOption.SCAN_NODE_MODULE)) {
			String message = String.format("%s option is deprecated and is ignored. See the documentation for details.",
					PackageActionCliOption.SCAN_NODE_MODULE.asDisplayString());
			log.warn(message);
			System.out.println("Warning: " + message);
		}
	}

	/**
	 * Returns null when the option is absent, and reports an error when the directory given does
	 * not exist.
	 */
	private String getVirtualEnvPath() throws CommandException {
		String virtualEnvPath = null;
		if (hasActionOption(PackageActionCliOption.PYTHON_VIRTUAL_ENV)) {
			virtualEnvPath = getActionOptionValue(PackageActionCliOption.PYTHON_VIRTUAL_ENV);
			if (!FileUtil.isExistingDirectory(virtualEnvPath)) {
				throwCommandException(String.format("%s is set to a directory that does not exist.",
						PackageActionCliOption.PYTHON_VIRTUAL_ENV.asDisplayString()));
			}
		}
		return virtualEnvPath;
	}

	/**
	 * With skip-build set, no requirements file is used, even an explicit one. Otherwise the
	 * explicit option wins, then a requirements.txt in the working directory if it exists, and
	 * otherwise the result is null.
	 */
	private String findRequirementsFile(final String currentDir, final boolean skipBuild) {
		String result = null;

		if (skipBuild) {
			if (hasActionOption(PackageActionCliOption.PYTHON_REQUIREMENTS)) {
				log.info(String.format("%s option is ignored because the %s flag is specified",
						PackageActionCliOption.PYTHON_REQUIREMENTS.asDisplayString(),
						PackageActionCliOption.SKIP_BUILD.asDisplayString()));
			}
		} else if (hasActionOption(PackageActionCliOption.PYTHON_REQUIREMENTS)) {
			result = getActionOptionValue(PackageActionCliOption.PYTHON_REQUIREMENTS);
		} else {
			File defaultRequirementsFile = new File(currentDir, "requirements.txt");
			if (defaultRequirementsFile.exists()) {
				final String message = "A requirements.txt file was found in the project folder and will be used to resolve dependencies.";
				log.info(message);
				System.out.println(message);
				result = defaultRequirementsFile.getAbsolutePath();
			}
		}

		return result;
	}

	/**
	 * Returns null when no build command is given. A blank value such as "  " is reported as an
	 * error, and any other value is tokenized by OptionUtil.parse.
	 */
	private List<String> readCustomUserBuildOptions() throws CommandException {
		List<String> commandsList = null;
		if (hasActionOption(PackageActionCliOption.BUILD_COMMAND)) {
			String command = getActionOptionValue(PackageActionCliOption.BUILD_COMMAND);
			if (StringUtils.isNotBlank(command)) {
				commandsList = OptionUtil.parse(command);
			} else {
				throwCommandException("Build command to prepare project data cannot be empty. Entered value is \"" + command + "\"");
			}
		}
		return commandsList;
	}

	/**
	 * Does nothing for a bare file name, whose parent is null, or when the parent already exists.
	 * It reports an error only when mkdirs fails.
	 */
	private void createParentDir(File packageFile) throws CommandException {
		File parent = packageFile.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			String message = String.format("Can't create folders for %s", packageFile);
			throwCommandException(message);
		}
	}

	/* Return list of SCA translation properties defined in command line */
	private List<String> getScaTranslationArgs() {
		List<String> transArgs = new ArrayList<>();

		if (getScaTransCommandline() != null) {
			transArgs.addAll(getScaTransJvmOptions());

			for (Option option : getScaTransCommandline().getOptions()) {
				transArgs.add("-" + option.getLongOpt());
				if (option.hasArg()) {
					transArgs.addAll(option.getValuesList());
				}
			}

			transArgs.addAll(getScaTransProperties());
		}

		return transArgs;
	}

	/* No SCA scan arguments are passed into the specification. */
	private List<String> getScaScanArgs() {
		return Collections.emptyList();
	}

	// Temporary log file for the .NET build.
	private File createDotnetLogFile() throws IOException {
		// Created in the system temporary directory with a "sc.dotnet" prefix and a ".log" suffix.
		return File.createTempFile("sc.dotnet", ".log");
	}
}
