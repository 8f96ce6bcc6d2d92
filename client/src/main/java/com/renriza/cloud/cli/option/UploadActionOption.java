/*
 * Declares the upload action's only option, the token of a finished job, using the same field
 * layout and getters as the other action option enums.
 */
package com.renriza.cloud.cli.option;

/**
 * Options of the upload action (ResendFprToSscCommand).
 */
public enum UploadActionOption implements CliOption {
	/**
	 * This has its own description and is not copied from StatusActionCliOption.TOKEN, which uses
	 * the same short name. Its non-null argName together with true makes the value required.
	 */
	TOKEN("token", null, "Token of the finished job whose results the Controller sends to SSC again", "token", true,
			false);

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
	UploadActionOption(String shortName, String longName, String description, String argName, boolean isArgRequired,
			boolean isHidden) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
		this.argName = argName;
		this.hasArg = argName != null;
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
