/*
 * Enumerates the four options of one CLI action; each carries short and long names, help text, an
 * argument name and flags, exposed through the CliOption accessors. The constructor derives hasArg
 * from whether an argument name is given and clears isArgRequired for flags, so the stored values
 * stay consistent whatever is passed.
 */
package com.renriza.cloud.cli.option;

/**
 * Options of the deprecated arguments action (GenerateScaSettingsFileCommand). TRANS_ARGS and
 * SCAN_ARGS take one value per occurrence; repeated occurrences add up.
 */
public enum ArgumentsActionCliOption implements CliOption {
	PROJECT_FOLDER("pf", "project-folder", "Folder to write the settings file to (default: the current folder)",
			"folder", true, false),
	TRANS_ARGS("targs", "translation-arguments", "Analyzer translation arguments to store in the settings file. "
			+ "Quote several arguments separated by spaces or repeat this option", "arguments", true, false),
	SCAN_ARGS("sargs", "scan-arguments", "Analyzer scan arguments to store in the settings file. "
			+ "Quote several arguments separated by spaces or repeat this option", "arguments", true, false),
	/**
	 * With no long name and no argument name, OVERWRITE becomes a flag, and hasArg and
	 * isArgRequired are both false.
	 */
	OVERWRITE("overwrite", null, "Overwrite an existing settings file without asking", null, false, false);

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
	ArgumentsActionCliOption(String shortName, String longName, String description, String argName, boolean isArgRequired,
			boolean isHidden) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
		this.argName = argName;
		this.hasArg = argName != null;
		// Example: an entry with argName null and isArgRequired true would still store false here,
		// since an option without an argument cannot require one.
		this.isArgRequired = hasArg && isArgRequired;
		this.isHidden = isHidden;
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
