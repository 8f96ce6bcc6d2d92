package com.renriza.cloud.cli.option;

/**
 * An action (sub-command) of the client with the options it accepts.
 */
public interface CliAction {

	String shortName();

	String description();

	CliOption[] options();
}
