package com.renriza.cloud.cli.jmx;

/**
 * Opening or reading a JMX connection to the analyzer failed.
 */
public class JmxCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public JmxCommunicationException(String message) {
		super(message);
	}

	public JmxCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
