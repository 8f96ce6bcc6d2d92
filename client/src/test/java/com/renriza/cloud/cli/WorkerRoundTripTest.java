/*
 * Runs whole job round trips against a stub Controller process that is started once for the class
 * and shared by every test. Each test starts its own worker process in a fresh pool folder and
 * drives the client inside this JVM through `run`, then reads the worker's output file to see what
 * it did. The client's `user.dir` and `client_auth_token` properties are set once in
 * `startController` and put back in `stopController`, so all tests share them. `startWorker` must
 * run first in a test, because it sets `worker`, `workerOut` and `pool`, which `waitForWorker` and
 * `stopWorker` read.
 */
package com.renriza.cloud.cli;

import static com.renriza.cloud.cli.RemoteJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renriza.cloud.cli.RemoteJobsTest.Result;
import com.renriza.cloud.cli.RemoteJobsTest.Stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The whole worker round trip: the Controller stand-in and a worker (bin/client worker, running the
 * analyzer stand-in) as child processes, the client in this JVM. Each test has its own worker,
 * folders and pool.
 */
class WorkerRoundTripTest {

	/**
	 * Made absolute at class load, before `startController` moves `user.dir`, so a relative
	 * install root resolves against the JVM's starting folder.
	 */
	private static final Path INSTALL = Paths.get(System.getProperty("com.renriza.InstallRoot")).toAbsolutePath();

	/**
	 * Static, so one folder serves the whole class: the controller's request log, the project and
	 * every pool folder sit side by side in it, kept apart by the random pool names.
	 */
	@TempDir
	static Path tmp;

	private static Stub ctrl;
	private static Path project;
	private static String savedUserDir;
	/**
	 * Per-test state set by `startWorker`; `workerOut` is the file that receives both of the
	 * worker's output streams.
	 */
	private Process worker;
	private Path workerOut;
	private String pool;

	@BeforeAll
	static void startController() throws Exception {
		// The tokens "C" and "W" must match the `client_auth_token` property set below and the
		// `worker_auth_token` that `startWorker` passes to the worker.
		ctrl = RemoteJobsTest.startStub(tmp.resolve("requests.log"), "--client-token", "C", "--worker-token", "W");
		project = Files.createDirectories(tmp.resolve("project"));
		// Two lines, so the analyzer reports a count of 2 for this file; `app.js` below has one
		// line.
		Files.writeString(project.resolve("App.java"), "class App {\n}\n");
		Files.writeString(project.resolve("app.js"), "console.log(1);\n");
		savedUserDir = System.getProperty("user.dir");
		// The in-process client takes `user.dir` as the folder to package, so it packages the
		// project written above.
		System.setProperty("user.dir", project.toString());
		System.setProperty("client_auth_token", "C");
	}

	@AfterAll
	static void stopController() {
		System.setProperty("user.dir", savedUserDir);
		System.clearProperty("client_auth_token");
		ctrl.process().destroy();
	}

	@AfterEach
	void stopWorker() throws InterruptedException {
		if (worker != null) {
			// Children go first because ending the worker alone need not end the analyzer
			// processes it started.
			worker.descendants().forEach(ProcessHandle::destroy);
			worker.destroy();
			// Gives the worker 20 seconds to exit after a normal destroy before it is killed
			// outright.
			if (!worker.waitFor(20, TimeUnit.SECONDS)) {
				worker.destroyForcibly();
			}
		}
	}

	@Test
	void roundTrip() throws Exception {
		// A scan time of 0 seconds lets the job finish at once.
		startWorker(0);
		Path fpr = tmp.resolve("out.fpr");
		// With `-block` the client waits for the job to end and then writes the result to `fpr`;
		// an exit code of 0 goes with the COMPLETED status checked below.
		Result r = run("-url", ctrl.url(), "start", "-bt", "none", "-pool", pool, "-block", "-pi", "10", "-fpr", fpr.toString());
		assertEquals(0, r.code(), r.out());
		// The analyzer stand-in's FPR lists the project's files with their line counts.
		String files = entry(fpr, "files.txt");
		// Entries are "line count, tab, path under Src/", for example `App.java` with its two
		// lines gives "2\tSrc/project/App.java".
		assertTrue(files.contains("2\tSrc/project/App.java\n") && files.contains("1\tSrc/project/app.js\n"), files);
		String token = token(r);
		assertTrue(run("-url", ctrl.url(), "status", "-token", token).out().contains("Job status: COMPLETED"));

		Path again = tmp.resolve("again.fpr");
		Path log = tmp.resolve("scan.log");
		Path sensorLog = tmp.resolve("sensor.log");
		r = run("-url", ctrl.url(), "retrieve", "-token", token, "-fpr", again.toString(), "-log", log.toString(), "-sensorlog",
				sensorLog.toString());
		assertEquals(0, r.code(), r.out());
		// ISO-8859-1 maps each byte to one char, so the two zip files compare byte for byte with
		// no decoding errors.
		assertEquals(Files.readString(fpr, StandardCharsets.ISO_8859_1), Files.readString(again, StandardCharsets.ISO_8859_1));
		assertTrue(Files.readString(log).contains("Scanned 2 file(s)"));
		assertTrue(Files.readString(sensorLog).contains("FPR written to"));
		// The worker writes its identity into the props folder that `startWorker` set through
		// `props_dir`.
		assertTrue(Files.readString(tmp.resolve(pool + "/props/worker_persist.properties")).contains("uuid="));
	}

	@Test
	void mbsJobExportsAndScansABuildSession() throws Exception {
		startWorker(0);
		Path root = tmp.resolve("sca-root");
		// Translating `App.java` under build ID mbs-1 with a project root of its own leaves a
		// build session there, which `start` exports through `-b` and `-pr`.
		Process sca = new ProcessBuilder(INSTALL.resolve("bin/sourceanalyzer").toString(), "-project-root", root.toString(), "-b",
				"mbs-1", "App.java").directory(project.toFile()).inheritIO().start();
		assertEquals(0, sca.waitFor());
		Path fpr = tmp.resolve("mbs.fpr");
		Result r = run("-url", ctrl.url(), "start", "-pool", pool, "-b", "mbs-1", "-pr", root.toString(), "-block", "-pi", "10", "-fpr",
				fpr.toString(), "-scan", "-quick", "-Dcom.example.flag=on", "-Dcom.renriza.sca.lim.PoolPassword=hush");
		assertEquals(0, r.code(), r.out());
		// An ignored property is named without its value, which may be a password.
		assertTrue(r.out().contains("Ignoring SCA properties: -Dcom.renriza.sca.lim.PoolPassword.") && !r.out().contains("hush"), r.out());
		// Only the property that was not ignored is passed on with the scan options.
		assertTrue(r.out().contains("scaRuntimeArgs=-scan -quick -Dcom.example.flag=on"), r.out());
		// Only `App.java` was translated; it has 2 lines, and no Src/ prefix is added here.
		assertEquals("2\tApp.java\n", entry(fpr, "files.txt"));
		assertTrue(entry(fpr, "scan.properties").contains("buildId=mbs-1"));

		// A scan option's value is a path inside the job folder or none.
		r = run("-url", ctrl.url(), "start", "-pool", pool, "-b", "mbs-1", "-pr", root.toString(), "-block", "-pi", "10", "-fpr",
				tmp.resolve("faulted.fpr").toString(), "-scan", "-bin", "/opt/app");
		assertTrue(r.out().contains("FAULTED"), r.out());
		// The reason for the fault appears in the worker's output, not in the client's.
		waitForWorker("binary-name \"/opt/app\" must be a file inside of the working directory.");
	}

	@Test
	void cancelStopsTheScan() throws Exception {
		// A 120-second scan keeps the job running while the cancel request arrives.
		startWorker(120);
		// Without `-block` the client returns once the job is submitted and prints its token.
		Result r = run("-url", ctrl.url(), "start", "-bt", "none", "-pool", pool);
		// Cancelling only after the scan has begun shows that a running analyzer is stopped.
		waitForWorker("Scanning build ID");
		assertTrue(run("-url", ctrl.url(), "cancel", "-token", token(r)).out().contains("Successfully canceled job."));
		waitForWorker("Job processing canceled");
		// No process started by the worker may outlive the cancelled job.
		assertTrue(worker.descendants().noneMatch(ProcessHandle::isAlive), "the analyzer still runs");
		assertTrue(run("-url", ctrl.url(), "status", "-token", token(r)).out().contains("Job status: CANCELED"));
	}

	@Test
	void aScanPastTheWorkersTimeoutEndsTimeout() throws Exception {
		// The 120-second scan runs past the limit given by `-sto 1`.
		startWorker(120, "-sto", "1");
		Result r = run("-url", ctrl.url(), "start", "-bt", "none", "-pool", pool, "-block", "-pi", "10", "-fpr",
				tmp.resolve("timeout.fpr").toString());
		// The blocked client exits with 1 for a job that ended in TIMEOUT.
		assertEquals(1, r.code(), r.out());
		assertTrue(r.out().contains("Job status: TIMEOUT"), r.out());
		waitForWorker("Sending job state TIMEOUT");
		// The timeout ends the job but leaves the worker running.
		assertTrue(worker.isAlive());
	}

	/** Starts a worker in a new pool (analyzer scans take scanSeconds) and waits until it is ready. */
	private void startWorker(int scanSeconds, String... options) throws Exception {
		// A random name gives each test a pool and a folder of its own.
		pool = UUID.randomUUID().toString();
		Path dir = Files.createDirectories(tmp.resolve(pool));
		List<String> command = new ArrayList<>(List.of(INSTALL.resolve("bin/client").toString(), "-url", ctrl.url(), "worker", "-pool", pool));
		command.addAll(List.of(options));
		workerOut = dir.resolve("worker.out");
		// Merging stderr into `worker.out` lets `waitForWorker` search both streams.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(workerOut.toFile());
		Map<String, String> env = builder.environment();
		// Sets how long each analyzer scan lasts, in seconds.
		env.put("SCA_STUB_SCAN_SECONDS", String.valueOf(scanSeconds));
		// Puts the worker's jobs, props and logs inside the pool folder; `roundTrip` reads the
		// props file from there.
		env.put("CLIENT_JAVA_OPTS", String.format("-Dworker_auth_token=W -Djobs_dir=%s -Dprops_dir=%s -Dlog4j.dir=%s",
				dir.resolve("jobs"), dir.resolve("props"), dir.resolve("log")));
		worker = builder.start();
		waitForWorker("Ready for work.");
	}

	private void waitForWorker(String text) throws Exception {
		// Polls up to 600 times, 100 ms apart, which is about 60 seconds.
		for (int i = 0; i < 600; i++) {
			String out = Files.readString(workerOut);
			if (out.contains(text)) {
				return;
			}
			// Fails at once with the worker's output if the worker has exited, rather than waiting
			// out the loop.
			assertTrue(worker.isAlive(), "the worker ended: " + out);
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + text + "' from the worker: " + Files.readString(workerOut));
	}

	private static String token(Result r) {
		// Takes the first run of non-blank characters after "received token:" in the client's
		// output.
		Matcher m = Pattern.compile("received token:\\s+(\\S+)").matcher(r.out());
		assertTrue(m.find(), r.out());
		return m.group(1);
	}

	private static String entry(Path zip, String name) throws IOException {
		try (ZipFile z = new ZipFile(zip.toFile())) {
			// Reads the whole entry and decodes it as UTF-8; the zip file is closed on return.
			return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
