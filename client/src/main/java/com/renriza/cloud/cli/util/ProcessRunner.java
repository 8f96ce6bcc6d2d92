package com.renriza.cloud.cli.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an outside program, waits for it and keeps its standard output and error.
 */
public class ProcessRunner {
	private static final Log log = LogFactory.getLog(ProcessRunner.class);

	private final String[] command;
	private final boolean showOutput;
	private File workDir;
	private Map<String, String> environment;
	private boolean allowLoggingOnIOException = true;
	private Process process;
	private String stdOut = "";
	private String stdErr = "";

	public ProcessRunner(String... command) {
		this(command, false);
	}

	/**
	 * @param showOutput also echo the program's output and error lines to the console
	 */
	public ProcessRunner(String[] command, boolean showOutput) {
		this.command = command;
		this.showOutput = showOutput;
	}

	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	/**
	 * The program gets exactly these variables instead of the inherited ones.
	 */
	public void setEnvironmentVariables(Map<String, String> environment) {
		this.environment = environment;
	}

	/**
	 * Whether a failure to start the program is logged as an error before it is thrown.
	 */
	public void setAllowLoggingOnIOException(boolean allowLoggingOnIOException) {
		this.allowLoggingOnIOException = allowLoggingOnIOException;
	}

	/**
	 * Starts the program and blocks until it ends.
	 *
	 * @return the exit code
	 * @throws IOException the program cannot be started or its output read; an interrupt while
	 *             waiting kills the program and throws InterruptedIOException
	 */
	public int execute() throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workDir != null) {
			builder.directory(workDir);
		}
		if (environment != null) {
			builder.environment().clear();
			builder.environment().putAll(environment);
		}
		log.debug("Running " + Arrays.toString(command));
		try {
			process = builder.start();
		} catch (IOException e) {
			if (allowLoggingOnIOException) {
				log.error("Cannot run " + Arrays.toString(command), e);
			}
			throw e;
		}
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		Thread outReader = startReader(process.getInputStream(), out, System.out);
		Thread errReader = startReader(process.getErrorStream(), err, System.err);
		try {
			int exitCode = process.waitFor();
			outReader.join();
			errReader.join();
			return exitCode;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for " + command[0]);
		} finally {
			synchronized (out) {
				stdOut = out.toString();
			}
			synchronized (err) {
				stdErr = err.toString();
			}
		}
	}

	/**
	 * Copies the lines of the stream into the buffer (and onto the console with showOutput) in
	 * its own thread, so that neither pipe can fill up and block the program.
	 */
	private Thread startReader(InputStream stream, StringBuilder buffer, PrintStream console) {
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (buffer) {
						buffer.append(line).append(System.lineSeparator());
					}
					if (showOutput) {
						console.println(line);
					}
				}
			} catch (IOException e) {
				log.debug("Reading process output failed", e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	public Process getProcess() {
		return process;
	}

	/** Never null; "" before execute. */
	public String getStdOut() {
		return stdOut;
	}

	/** Never null; "" before execute. */
	public String getStdErr() {
		return stdErr;
	}

	public boolean hasStdOut() {
		return StringUtils.isNotBlank(stdOut);
	}

	public boolean hasStdErr() {
		return StringUtils.isNotBlank(stdErr);
	}
}
