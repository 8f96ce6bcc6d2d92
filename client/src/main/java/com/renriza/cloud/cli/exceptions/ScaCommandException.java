/*
 * Checked exception carrying a message and, optionally, the underlying cause of the analyzer
 * failure.
 */
package com.renriza.cloud.cli.exceptions;

/**
 * The analyzer finished unsuccessfully.
 */
public class ScaCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScaCommandException(String message) {
		super(message);
	}

	public ScaCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
