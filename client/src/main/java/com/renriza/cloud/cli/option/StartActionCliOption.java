package com.renriza.cloud.cli.option;

/**
 * Options of the start action. Besides its own options it declares, under the same names, the
 * options that commands of other chains read while they run in the start chain: the packaging
 * options of PackageActionCliOption (GenerateProjectPackageCommand), the download options of
 * RetrieveActionCliOption (GetStartModeCommand, DownloadCommand) and the wait options of
 * StatusActionCliOption (BlockCommand). RULES, FILTER, TRANS_ARGS, SCAN_ARGS and EXCLUDE take one
 * value per occurrence; repeated occurrences add up.
 * <p>
 * commons-cli takes a value that starts with '-' and the letter of a one-letter option (b, t, q)
 * for that option, so such a value must be given in the long form (--translation-arguments=-quick)
 * or with a leading space (-targs " -quick"). New options here therefore get names of two or more
 * letters.
 */
public enum StartActionCliOption implements CliOption {
	// What is scanned
	PACKAGE_FILE("pkg", "package", "Send this package (made with the package command) instead of packaging the "
			+ "project in the current folder", "file", true, false),
	SAVE_PACKAGE_FILE("sp", "save-package", "Also save the generated package to this file; the name must end in .zip",
			"file", true, false),
	BUILD_TOOL(PackageActionCliOption.BUILD_TOOL),
	BUILD_FILE(PackageActionCliOption.BUILD_FILE),
	BUILD_COMMAND(PackageActionCliOption.BUILD_COMMAND),
	SKIP_BUILD(PackageActionCliOption.SKIP_BUILD),
	INCLUDE_TEST(PackageActionCliOption.INCLUDE_TEST),
	EXCLUDE(PackageActionCliOption.EXCLUDE),
	PHP_VERSION(PackageActionCliOption.PHP_VERSION),
	PYTHON_VIRTUAL_ENV(PackageActionCliOption.PYTHON_VIRTUAL_ENV),
	PYTHON_VERSION(PackageActionCliOption.PYTHON_VERSION),
	PYTHON_REQUIREMENTS(PackageActionCliOption.PYTHON_REQUIREMENTS),
	OPEN_SOURCE_SCAN(PackageActionCliOption.OPEN_SOURCE_SCAN),
	SCAN_NODE_MODULE(PackageActionCliOption.SCAN_NODE_MODULE),
	QUIET(PackageActionCliOption.QUIET),
	TRANS_ARGS(PackageActionCliOption.TRANS_ARGS),
	SCAN_ARGS("sargs", "scan-arguments", "Additional analyzer scan arguments. Quote several arguments separated by "
			+ "spaces or repeat this option", "arguments", true, false),
	BUILD_ID("b", "build-id", "Build ID of the local analyzer build session to export and scan; use with -scan",
			"id", true, false),
	PROJECT_ROOT("pr", "project-root", "Project root folder of the build session exported with -b", "folder", true,
			false),
	MBS_FILE("mbs", null, "Mobile build session file to scan; use with -scan", "file", true, false),
	SCAN("scan", null, "Scan a build session (-b or -mbs). All arguments after this option are analyzer scan "
			+ "arguments", null, false, false),
	RULES("rules", null, "Custom rules file to send with the job. Repeat this option or separate several files "
			+ "with the path separator", "file", true, false),
	FILTER("filter", null, "Filter file to send with the job. Repeat this option or separate several files with "
			+ "the path separator", "file", true, false),
	PROJECT_TEMPLATE("pt", "project-template", "Project template file to send with the job", "file", true, false),
	// Where and how the job runs
	POOL_UUID("pool", null, "UUID of the sensor pool to run the job in", "uuid", true, false),
	SCAN_TIMEOUT("sto", "scan-timeout", "Minutes the scan may run before the sensor stops it (positive integer)",
			"minutes", true, false),
	EMAIL("email", null, "Email address that gets the job status notifications", "address", true, false),
	DISALLOW_REPLACEMENT("noreplace", "disallow-replacement", "Keep a later job from replacing this job", null,
			false, false),
	DIAGNOSIS("diag", "diagnosis", "When the start fails, collect the client, scan, sensor and .NET build logs and the "
			+ "package metadata into this zip file", "file", true, false),
	// Results on SSC
	UPLOAD_TO_SSC("upload", "upload-to-ssc", "Upload the results to SSC when the scan has finished; needs "
			+ "-appversionid, or -application with -appversion", null, false, false),
	APP_NAME("application", null, "SSC application name (with -appversion)", "name", true, false),
	APPVER_NAME("appversion", null, "SSC application version name (with -application)", "name", true, false),
	APPVER_ID("appversionid", null, "SSC application version ID", "id", true, false),
	UPTOKEN("uptoken", null, "SSC token used to upload the results; without it the -ssctoken global option is used",
			"token", true, false),
	FPR_FILE_ON_SSC("fprssc", "fpr-name-on-ssc", "Name the results file gets on SSC", "name", true, false),
	// Waiting for the results
	BLOCK(RetrieveActionCliOption.BLOCK),
	BLOCK_TIMEOUT(StatusActionCliOption.BLOCK_TIMEOUT),
	POLL_INTERVAL(StatusActionCliOption.POLL_INTERVAL),
	FPR_FILE(RetrieveActionCliOption.FPR_FILE),
	LOG_FILE(RetrieveActionCliOption.LOG_FILE),
	SENSOR_LOG_FILE(RetrieveActionCliOption.SENSOR_LOG_FILE),
	JOB_FILE(RetrieveActionCliOption.JOB_FILE),
	OVERWRITE(RetrieveActionCliOption.OVERWRITE);

	private final String shortName;
	private final String longName;
	private final String description;
	private final String argName;
	private final boolean hasArg;
	private final boolean isArgRequired;
	private final boolean isHidden;

	/**
	 * Same shape as CoreCliOption: a null argName makes a flag.
	 */
	StartActionCliOption(String shortName, String longName, String description, String argName, boolean isArgRequired,
			boolean isHidden) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
		this.argName = argName;
		this.hasArg = argName != null;
		this.isArgRequired = hasArg && isArgRequired;
		this.isHidden = isHidden;
	}

	/**
	 * Takes over the names and description of an option of another action, so that a command
	 * that runs in both chains finds the option under the same name.
	 */
	StartActionCliOption(CliOption same) {
		this(same.shortName(), same.longName(), same.description(), same.argName(), same.isArgRequired(),
				same.isHidden());
	}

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
	public boolean isArgRequired() {
		return isArgRequired;
	}

	@Override
	public String argName() {
		return argName;
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}
}
