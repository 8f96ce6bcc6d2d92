package com.renriza.cloud.cli.option;

/**
 * Options of the worker action.
 */
public enum WorkerActionCliOption implements CliOption {
	POOL_UUID("pool", null, "UUID of the pool this sensor joins", "uuid", true, false),
	/**
	 * Same names as StartActionCliOption.SCAN_TIMEOUT: the start chain validates its value with
	 * ValidateScanTimeoutCommand, which reads this constant.
	 */
	SCAN_TIMEOUT("sto", "scan-timeout", "Minutes a scan may run when the job sets no limit (positive integer)",
			"minutes", true, false);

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
	WorkerActionCliOption(String shortName, String longName, String description, String argName, boolean isArgRequired,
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
