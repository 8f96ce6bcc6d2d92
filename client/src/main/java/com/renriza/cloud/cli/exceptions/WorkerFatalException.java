/*
 * Checked exception carrying a message and, optionally, the cause that stopped the sensor from
 * starting.
 */
package com.renriza.cloud.cli.exceptions;

/**
 * Fatal sensor start-up error.
 */
public class WorkerFatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorkerFatalException(String message) {
		super(message);
	}

	public WorkerFatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
