/*
 * Lists the package action's options as enum constants. Each constant holds a short name, a long
 * name, a help text and the name of its value. The CliOption accessors read these fields back, and
 * hasArg is worked out from whether a value name was given. Constants with a null value name, such
 * as QUIET or SKIP_BUILD, act as plain flags.
 */
package com.renriza.cloud.cli.option;

public enum PackageActionCliOption implements CliOption {
	BUILD_TOOL("bt", "build-tool", "Specify the build tool name used for the project. Cannot be used with the -scan option.", "name"),
	
	BUILD_FILE("bf", "build-file", "Specify the build file if not using a default name like build.gradle "
			+ "or pom.xml. Cannot be used with the -scan option.", "file"),
	
	PHP_VERSION("hv", "php-version", "Specify the PHP version." , "version"),
	
	PYTHON_VIRTUAL_ENV("pyv", "python-virtual-env", "Specify the Python virtual environment location." , "directory"),

	/**
	 * PYTHON_VIRTUAL_ENV must stay declared above this constant. A later constant would still be
	 * null during enum initialization.
	 */
	PYTHON_VERSION("yv", "python-version", String.format(
			"Specify the Python version to automatically find the installed Python. Allowed values: 2 or 3." +
			" This flag is ignored if the CloudScan client is started under a Python virtual environment or -%s is " +
			"specified.", PYTHON_VIRTUAL_ENV.longName()) , "version"),

	PYTHON_REQUIREMENTS("pyr", "python-requirements",
			"Specify the Python project requirements file to install and collect dependencies." , "file"),
	
	/**
	 * The help text asks for a .zip extension, but this enum only stores that text and checks
	 * nothing.
	 */
	PROJECT_PACKAGE("o", "output", "Specify the output file name. The file extension must be *.zip." , "file"),
	
	INCLUDE_TEST("t", "include-test", "Include test source set (Gradle) or test scope (Maven) to scan (for Java projects only)." , null),
	
	QUIET("q", "quiet", "Prevent the printing of stdout from the build execution." , null),

	SKIP_BUILD("sb", "skip-build", "Do not run the build; package the sources and the dependencies that are already present.", null),

	BUILD_COMMAND("bc", "build-command", "Specify the build tool arguments to use instead of the default ones. Enclose them in quotes.", "command"),

	/**
	 * EXCLUDE is the only constant with a null long name, so longName() returns null for it, and
	 * its short name is a whole word.
	 */
	EXCLUDE("exclude", null, "Leave out files that match this path or pattern. Separate several with , : or ; or repeat this option.", "pattern"),

	OPEN_SOURCE_SCAN("oss", "open-source-scan", "Also collect the dependency files for an open-source (Debricked) scan.", null),

	SKIP_DEBRICKED_UPDATE("sdu", "skip-debricked-update", "Use the installed Debricked CLI without looking for a newer release.", null),

	SCAN_NODE_MODULE("snm", "scan-node-modules", "Deprecated and ignored.", null),

	TRANS_ARGS("targs", "translation-arguments", "Specify additional analyzer translation arguments. Enclose several arguments in quotes "
			+ "separated by spaces or repeat this option.", "arguments"),

	/**
	 * Accepted only so that a hint can point to the start command, which takes the scan arguments.
	 */
	SCAN_ARGS("sargs", "scan-arguments", "Not used when packaging: specify scan arguments with the start command.", "arguments");

	private String shortName;
	private String longName;
	private String description;
	/**
	 * Set only in the constructor from argName, so hasArg() and argName() cannot disagree: hasArg
	 * is false exactly when argName is null.
	 */
	private boolean hasArg;
	private String argName;

	private PackageActionCliOption(String shortName, String longName, String description, String argName) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
		this.argName = argName;
		// A null argName marks a flag without a value, such as INCLUDE_TEST or QUIET.
		this.hasArg = argName != null;
	}

	/**
	 * Each accessor returns the value stored by the constructor, and none of them computes
	 * anything.
	 */
	@Override
	public String shortName() {
		return shortName;
	}

	@Override
	public String longName() {
		return longName;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public boolean hasArg() {
		return hasArg;
	}

	@Override
	public String argName() {
		return argName;
	}

	/**
	 * Returns true for every constant, including those where hasArg is false.
	 */
	public boolean isArgRequired() {
		return true;
	}

	/**
	 * Returns false for every constant, so none of these options is hidden by this method.
	 */
	public boolean isHidden() {
		return false;
	}
}
