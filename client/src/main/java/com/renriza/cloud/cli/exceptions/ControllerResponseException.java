package com.renriza.cloud.cli.exceptions;

/**
 * A call to the Controller failed or returned an error.
 */
public class ControllerResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ControllerResponseException(String message) {
		super(message);
	}

	public ControllerResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
