package com.renriza.cloud.cli.exceptions;

/**
 * The analyzer did not finish within the scan timeout.
 */
public class JobTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobTimeoutException(String message) {
		super(message);
	}

	public JobTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
