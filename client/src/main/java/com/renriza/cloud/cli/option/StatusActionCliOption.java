/*
 * Defines the status action's options. Each constant fixes its fields once in the constructor and
 * the CliOption getters return them unchanged. RetrieveActionCliOption and StartActionCliOption
 * build some of their constants from these through their copy constructors, so a change to a name
 * or description here also shows up in those enums.
 */
package com.renriza.cloud.cli.option;

/**
 * Options of the status action. TOKEN, BLOCK_TIMEOUT and POLL_INTERVAL are also read in the
 * cancel, retrieve and start chains, whose enums declare them under the same names.
 */
public enum StatusActionCliOption implements CliOption {
	TOKEN("token", null, "Specify the job token", "token", true, false),
	/**
	 * A null argName makes this a flag that takes no value.
	 */
	CTRL("ctrl", "controller", "Only check that the Controller can be reached", null, false, false),
	BLOCK_UNTIL("bu", "block-until", "Wait until the job reaches the given stage: 'scan' (the scan has finished) or "
			+ "'sscproc' (the results were uploaded to SSC and SSC has processed them)", "stage", true, false),
	/**
	 * This enum only describes the option; the range and default given in the help text are not
	 * checked here.
	 */
	BLOCK_TIMEOUT("bto", "block-timeout", "Stop waiting after this many minutes (0 to 10080; 0, the default, "
			+ "waits without limit)", "minutes", true, false),
	POLL_INTERVAL("pi", "poll-interval", "Seconds between two job status checks while waiting (10 to 60, "
			+ "default 20)", "seconds", true, false);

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
	StatusActionCliOption(String shortName, String longName, String description, String argName,
			boolean isArgRequired, boolean isHidden) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
		this.argName = argName;
		// For example, TOKEN passes "token" and gets true, while CTRL passes null and gets false.
		this.hasArg = argName != null;
		// A flag always reports false here, even if it was declared with true.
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
