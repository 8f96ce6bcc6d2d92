/*
 * Runs `package -oss` through `bin/client` as a child process in a Go project. The client is
 * pointed at a release-site stub process and an install folder through `CLIENT_JAVA_OPTS`. Each
 * test starts the release site on a free port and reads the URL it prints, runs the client, and
 * checks the output, the installed CLI and the zip. `stopReleaseSite` ends the release site after
 * each test.
 */
package com.renriza.cloud.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "package -oss" with bin/client of the assembled install in a Go project against the
 * Debricked release stand-in (stubs/debricked), which the client reaches through the
 * debricked_release_url setting.
 */
class DownloadDebrickedCliCommandTest {

	private static final Path INSTALL_ROOT = Path.of(System.getProperty("com.renriza.InstallRoot"));

	/**
	 * Resolved against the JVM's working folder, so the tests expect to run one level below the
	 * folder that holds `stubs`.
	 */
	private static final Path RELEASE_STUB = Path.of("..", "stubs", "debricked", "DebrickedReleaseStub.java").toAbsolutePath().normalize();

	@TempDir
	Path temp;

	private Process releaseSite;

	@AfterEach
	void stopReleaseSite() {
		if (releaseSite != null) {
			releaseSite.destroy();
		}
	}

	@Test
	void downloadsVerifiesAndRunsTheCliThenPackagesItsDependencyFiles() throws Exception {
		// The release site offers version 2.1.0, which the installed CLI must report when run with
		// `-v`.
		String url = startReleaseSite("--version", "2.1.0");
		Path project = goProject();
		Path cliDir = temp.resolve("debricked");

		Result first = runClient(project, url, cliDir);
		assertEquals(0, first.exitCode, first.output);
		assertTrue(first.output.contains("Debricked CLI is installed at " + cliDir), first.output);
		// Running the installed binary directly shows that the client placed a working executable
		// at `cliDir`.
		assertEquals("debricked version 2.1.0", run(project, cliDir.resolve("debricked").toString(), "-v").output.trim());
		// the CLI stand-in's "resolve" reports each manifest
		assertTrue(first.output.contains("Resolved " + project.resolve("go.mod")), first.output);
		try (ZipFile zip = new ZipFile(project.resolve("out.zip").toFile())) {
			// The zip must hold the lock file produced for `go.mod`.
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("gomod.debricked.lock")), first.output);
		}

		// Same release URL and install folder, so the second run finds the installed version
		// current and skips the download.
		Result second = runClient(project, url, cliDir);
		assertEquals(0, second.exitCode, second.output);
		assertTrue(second.output.contains("No Debricked CLI update is required."), second.output);
		assertFalse(second.output.contains("Installing Debricked CLI"), second.output);
	}

	@Test
	void refusesAReleaseWithABadSignature() throws Exception {
		String url = startReleaseSite("--bad-signature");
		Path cliDir = temp.resolve("debricked");

		Result result = runClient(goProject(), url, cliDir);
		assertNotEquals(0, result.exitCode, result.output);
		assertTrue(result.output.contains("Error installing Debricked CLI."), result.output);
		// A release that fails signature checking must leave no binary behind.
		assertFalse(Files.exists(cliDir.resolve("debricked")));
	}

	/** A Go module that requires no other module. */
	private Path goProject() throws IOException {
		Path project = Files.createDirectories(temp.resolve("hello"));
		Files.writeString(project.resolve("go.mod"), "module example.com/hello\n\ngo 1.19\n");
		Files.writeString(project.resolve("hello.go"), "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tfmt.Println(\"hello\")\n}\n");
		return project;
	}

	/** Starts the stand-in on a free loopback port and returns its root URL. */
	private String startReleaseSite(String... options) throws Exception {
		// Passing a `.java` file runs that single source directly, with the install's `Core/lib`
		// jars on the class path; port 0 lets the system choose a free port.
		List<String> command = new ArrayList<>(List.of(java(), "-cp", INSTALL_ROOT.resolve("Core/lib") + File.separator + "*",
				RELEASE_STUB.toString(), "0"));
		command.addAll(List.of(options));
		Path log = temp.resolve("release-site.log");
		releaseSite = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls up to 600 times, 100 ms apart, and stops early if the process dies; it returns the
		// text after "Listening on " as the root URL.
		for (int i = 0; i < 600 && releaseSite.isAlive(); i++) {
			for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
				if (line.startsWith("Listening on ")) {
					return line.substring("Listening on ".length());
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("The release stand-in did not start: " + Files.readString(log));
	}

	private Result runClient(Path project, String releaseUrl, Path cliDir) throws Exception {
		ProcessBuilder client = new ProcessBuilder("bash", INSTALL_ROOT.resolve("bin/client").toString(),
				"package", "-o", "out.zip", "-oss");
		// Passes the release URL and the CLI folder as system properties to the client's JVM.
		client.environment().put("CLIENT_JAVA_OPTS", "-Ddebricked_release_url=" + releaseUrl + " -Ddebricked_cli_dir=" + cliDir);
		return run(client.directory(project.toFile()));
	}

	private static Result run(Path dir, String... command) throws Exception {
		return run(new ProcessBuilder(command).directory(dir.toFile()));
	}

	private static Result run(ProcessBuilder builder) throws Exception {
		Process process = builder.redirectErrorStream(true).start();
		// Closing stdin means a child that reads input sees end of stream instead of waiting.
		process.getOutputStream().close();
		// Reading all output before `waitFor` keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Fails the test if the process has not ended within 5 minutes.
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
		return new Result(process.exitValue(), output);
	}

	private static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	private record Result(int exitCode, String output) {
	}
}
