package com.renriza.cloud.cli.option;

/**
 * Options of the retrieve action. BlockCommand and StatusCommand read the token, the block
 * timeout and the poll interval through StatusActionCliOption.
 */
public enum RetrieveActionCliOption implements CliOption {
	TOKEN(StatusActionCliOption.TOKEN),
	BLOCK("block", null, "Wait until the job has finished, then download its files", null, false, false),
	BLOCK_TIMEOUT(StatusActionCliOption.BLOCK_TIMEOUT),
	POLL_INTERVAL(StatusActionCliOption.POLL_INTERVAL),
	FPR_FILE("fpr", "fpr-file", "Save the scan results (FPR) to this file", "file", true, false),
	LOG_FILE("log", "log-file", "Save the analyzer log of the job to this file", "file", true, false),
	SENSOR_LOG_FILE("sensorlog", "sensor-log-file", "Save the sensor log of the job to this file", "file", true,
			false),
	JOB_FILE("job", "job-file", "Save the job archive that was sent to the Controller to this file", "file", true,
			false),
	OVERWRITE("overwrite", null, "Overwrite files that already exist", null, false, false);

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
	RetrieveActionCliOption(String shortName, String longName, String description, String argName, boolean isArgRequired,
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
	RetrieveActionCliOption(CliOption same) {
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
