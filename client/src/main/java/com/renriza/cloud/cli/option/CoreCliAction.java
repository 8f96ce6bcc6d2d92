/*
 * Lists the top-level CLI actions. Each constant binds the command word, the help text and the
 * option set taken from that action's option enum. Callers read these three values through the
 * CliAction accessors.
 */
package com.renriza.cloud.cli.option;

public enum CoreCliAction implements CliAction {
	STATUS("status", "Get the status of a remote scan job", StatusActionCliOption.values()),
	START("start", "Start a remote scan job", StartActionCliOption.values()), 
	RETRIEVE("retrieve", "Download the result of a remote scan job", RetrieveActionCliOption.values()),
	CANCEL("cancel", "Cancel a remote scan job", CancelActionCliOption.values()), 
	WORKER("worker", "Start or test a CloudScan Sensor", WorkerActionCliOption.values()),
	PACKAGE("package", "Create a zip package of the specified project", PackageActionCliOption.values()),
	ARGUMENTS("arguments", "Generate a settings file for additional SCA command-line arguments",
			ArgumentsActionCliOption.values()),
	UPLOAD("upload", "Ask the Controller to send the results of a finished job to SSC again", UploadActionOption.values()),
	PROGRESS("progress", "Get the progress of the SCA scan", null);

	private String shortName;
	private String description;
	private CliOption[] options;

	private CoreCliAction(String shortName, String description, CliOption[] options) {
		this.shortName = shortName;
		this.description = description;
		// A null option set becomes an empty array. PROGRESS relies on this, so options() never
		// returns null and callers can iterate without a null check.
		this.options = options != null ? options : new CliOption[0];
	}

	@Override
	public String shortName() {
		return shortName;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public CliOption[] options() {
		// Returns the array held by the constant, so changing its elements changes what every
		// later caller sees.
		return options;
	}
}
