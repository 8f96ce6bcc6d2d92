/*
 * Immutable holder of five JMX connection values, set once in the constructor and read back
 * through getters; all are kept as strings, the port included, and nothing is validated or parsed
 * here.
 */
package com.renriza.cloud.cli.command.worker.watcher;

/**
 * JMX settings for the analyzer's JVM (the sca_jmx_* worker properties, used when use_jmx_auth is
 * true).
 */
public class JmxSettings {

	private final String port;
	private final String accessFile;
	private final String passwordFile;
	private final String userName;
	private final String password;

	public JmxSettings(String port, String accessFile, String passwordFile, String userName, String password) {
		this.port = port;
		this.accessFile = accessFile;
		this.passwordFile = passwordFile;
		this.userName = userName;
		this.password = password;
	}

	public String getPort() {
		return port;
	}

	public String getAccessFile() {
		return accessFile;
	}

	public String getPasswordFile() {
		return passwordFile;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
