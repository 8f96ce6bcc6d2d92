package com.renriza.cloud.cli.exceptions;

/**
 * The current job was canceled on the Controller.
 */
public class JobCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobCanceledException() {
		super();
	}
}
