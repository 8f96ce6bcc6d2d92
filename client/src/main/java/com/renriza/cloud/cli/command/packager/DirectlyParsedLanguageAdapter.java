/*
 * Builds a packaging specification for the languages the tool handles itself, using a fixed list
 * of language configurators over the current directory. The constructor packs command-line choices
 * into one Properties object that every configurator receives. doGenerateSpecification creates a
 * Project rooted at the current directory and lets each configurator amend it in array order. It
 * then merges translation arguments from an optional settings file with defaults and appends the
 * project to the specification file. runScanCentralDebrickedIntegration asks every configurator
 * for dependency files and concatenates their paths.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.projectpackager.ScaArgsSettingsFileHandler;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.util.ScaArgsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * Translator for directly supported languages.
 */
public class DirectlyParsedLanguageAdapter extends SpecificationBuilderAdapter {
	/**
	 * Options shared by all configurators; the Python and PHP keys are set only for non-null
	 * arguments, so a configurator can test presence with getProperty.
	 */
	private final Properties props;

	private final LanguageProjectConfigurator[] configurators;

	public DirectlyParsedLanguageAdapter(String specFilePath, boolean showOutput,
			String pythonVirtualEnvPath, String pythonVersion,
			String pythonRequirementsFile, String phpVersion,
			boolean skipBuild, String currentDir) {
		super(specFilePath, showOutput, currentDir);
		props = new Properties();
		props.setProperty(LanguageProjectConfigurator.SHOW_OUTPUT, String.valueOf(showOutput));
		if (pythonVirtualEnvPath != null) {
			props.setProperty(LanguageProjectConfigurator.PYTHON_VIRTUAL_ENVPATH, pythonVirtualEnvPath);
		}
		if (pythonVersion != null) {
			props.setProperty(LanguageProjectConfigurator.PYTHON_VERSION, pythonVersion);
		}
		if (pythonRequirementsFile != null) {
			props.setProperty(LanguageProjectConfigurator.PYTHON_REQUIREMENTS_FILE, pythonRequirementsFile);
		}
		if (phpVersion != null) {
			props.setProperty(LanguageProjectConfigurator.PHP_VERSION, phpVersion);
		}
		props.setProperty(LanguageProjectConfigurator.SKIP_BUILD, String.valueOf(skipBuild));
		// Array order is the order in which configure runs, so a later configurator can overwrite
		// project state set by an earlier one; the Go configurator, for example, replaces the
		// source file list.
		this.configurators = new LanguageProjectConfigurator[] {
				new JsProjectConfigurator(), new PhpProjectConfigurator(),
				new JavaProjectConfigurator(), new RubyProjectConfigurator(),
				new PythonProjectConfigurator(), new GoLangProjectConfigurator(),
				new CobolProjectConfigurator() };
	}

	@Override
	protected List<String> runScanCentralDebrickedIntegration() {
		final File currentDir = new File(getCurrentDir());
		// A configurator returning null contributes nothing instead of breaking the stream; toList
		// yields an unmodifiable list of paths.
		return Arrays.stream(configurators).flatMap(c -> Optional.ofNullable(c.generateDebrickedDependencyFiles(currentDir)).orElse(Collections.emptyList()).stream()).toList();
	}

	@Override
	protected void doGenerateSpecification(List<String> translationArgs) throws Exception {
		// Create the project
		File currentDir = new File(getCurrentDir());
		Project project = new Project();
		project.setRoot(currentDir.getAbsolutePath());
		// The whole root directory is the single starting source entry, which configurators may
		// replace with explicit file lists.
		Set<String> filesToScan = new HashSet<>();
		filesToScan.add(currentDir.getAbsolutePath());
		project.setSourceFiles(filesToScan);
		for (LanguageProjectConfigurator configurator : configurators) {
			configurator.configure(currentDir, project, props, translationArgs);
		}
		// Generate project and build specification
		File output = new File(getSpecFilePath());
		// An existing specification at the output path is loaded unvalidated, so the new project
		// is appended to any projects already stored there.
		ParsedSpecification specification = SpecificationAdapter.getUnvalidatedSpecificationOrCreateNew(output);

		File scaArgsPropertyFile = new File(currentDir, "fortify-sca.settings");
		// The settings file is optional; if parsing throws IOException, only a warning is logged
		// and the project's arguments stay as the configurators left them.
		if (scaArgsPropertyFile.isFile()) {
			try {
				project.setAdditionalTranslationArgs(ScaArgsSettingsFileHandler.parseScaAdditionalArgumentsFromFile(scaArgsPropertyFile).getTranslationArgs());
			} catch (IOException e) {
				log.warn("Ignore additional SCA arguments from " + currentDir + ".\n"
						+ scaArgsPropertyFile.getAbsolutePath() + " parsed with errors.", e);
			}
		}
		// A fresh mutable copy lets defaults be appended even when the project's list is null or
		// immutable.
		List<String> customSpecifiedTranslationArgs = new ArrayList<>();
		if (project.getAdditionalTranslationArgs() != null) {
			customSpecifiedTranslationArgs.addAll(project.getAdditionalTranslationArgs());
		}
		buildScaTranslationProperties(currentDir, customSpecifiedTranslationArgs);
		project.setAdditionalTranslationArgs(customSpecifiedTranslationArgs);

		specification.addProject(project);
		try {
			SpecificationAdapter.saveSpecification(specification, output);
		} catch (Exception ex) {
			throw new Exception("Couldn't create a specification for " + currentDir, ex);
		}
	}

	/**
	 * Adds default translation arguments through updateSCAPropertyIfNotSet, either as a switch
	 * with a value or as a -D property, so entries already taken from the settings file are kept
	 * as given.
	 */
	private void buildScaTranslationProperties(File currentDir, List<String> translationArgs) {
		ScaArgsUtil.updateSCAPropertyIfNotSet(null, "-Dcom.fortify.sca.EnableDOMModeling",
				"true", translationArgs);

		// The PHP version switch is added only when the user supplied a version, because the
		// property is absent otherwise.
		if (props.getProperty(LanguageProjectConfigurator.PHP_VERSION) != null) {
			ScaArgsUtil.updateSCAPropertyIfNotSet("-php-version", null,
					props.getProperty(LanguageProjectConfigurator.PHP_VERSION), translationArgs);
		}
		
		// .inc files are translated as PHP only when the directory actually holds PHP sources;
		// ColdFusion sources get ./ as their source base directory.
		if (FileExtensionUtil.containsSourceExtensionOf(currentDir,
				Technology.getTechnology("php"))) {
			ScaArgsUtil.updateSCAPropertyIfNotSet(null, "-Dcom.fortify.sca.fileextensions.inc", "PHP",
					translationArgs);
		}
		if (FileExtensionUtil.containsSourceExtensionOf(currentDir,
				Technology.getTechnology("coldfusion"))) {
			ScaArgsUtil.updateSCAPropertyIfNotSet("-source-base-dir",
					null, "./",
					translationArgs);
		}
	}
}
