package com.renriza.cloud.cli.exceptions;

/**
 * Fatal client-side error, e.g. the client auth token cannot be read or decoded.
 */
public class ClientFatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientFatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
