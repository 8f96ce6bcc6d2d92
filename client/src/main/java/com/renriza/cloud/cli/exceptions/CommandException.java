package com.renriza.cloud.cli.exceptions;

/**
 * Failure of a command; the message is shown to the user.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException(String message) {
		super(message);
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
