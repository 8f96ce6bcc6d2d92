package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;

/**
 * One step of a command chain built by CommandFactory.
 */
public interface Command {

	void execute() throws CommandException;
}
