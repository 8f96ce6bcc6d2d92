package com.renriza.cloud.cli.option;

/**
 * Options of the cancel action. CancelCommand and StatusCommand read the token as
 * StatusActionCliOption.TOKEN.
 */
public enum CancelActionCliOption implements CliOption {
	TOKEN(StatusActionCliOption.TOKEN);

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
	CancelActionCliOption(String shortName, String longName, String description, String argName, boolean isArgRequired,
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
	CancelActionCliOption(CliOption same) {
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
