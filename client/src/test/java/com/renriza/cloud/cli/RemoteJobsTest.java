/*
 * Runs the client's remote actions through ClientMain.run in this JVM against two Controller stub
 * processes started once for the class: a normal one that knows the client, worker and SSC tokens,
 * and one started with --lockdown. Set-up also points user.dir at a one-file project and sets
 * client_auth_token, and AfterAll restores both and destroys the stubs. Where a job must end, the
 * test calls the stub's worker REST endpoints with HttpClient and the worker token. It registers
 * as the worker of a random pool, so jobs of different tests never meet. Job tokens are read from
 * the client's own output through the TOKEN pattern.
 */
package com.renriza.cloud.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renriza.cloud.cli.support.CtrlUrlSscRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client's remote actions (start, status, cancel, retrieve, upload) in-process against the
 * Controller stand-in of stubs/controller, started as a child process. Where a job must end, the
 * test itself plays the worker through the stand-in's worker calls, each test in its own pool.
 */
class RemoteJobsTest {

	private static final String CLIENT_TOKEN = "client-token-1";
	private static final String WORKER_TOKEN = "worker-token-1";
	private static final String SSC_TOKEN = "ssc-token-1";
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Captures the first run of non-space characters after "received token:"; token() returns null
	 * when the output has none.
	 */
	private static final Pattern TOKEN = Pattern.compile("received token:\\s+(\\S+)");

	/**
	 * Static so that BeforeAll can place the stub logs and the project here; every test shares it.
	 */
	@TempDir
	static Path tmp;

	private static Stub ctrl;
	private static Stub lockdownCtrl;
	private static String savedUserDir;

	/** A stand-in child process, its root URL and its request log. */
	record Stub(Process process, String url, Path log) {
		/**
		 * Counts log lines that start with the request plus a space, e.g. "POST /rest/v2/job ", so
		 * each such call logged adds one.
		 */
		long count(String request) throws IOException {
			return Files.readAllLines(log).stream().filter(l -> l.startsWith(request + " ")).count();
		}
	}

	/** Exit code and console output of one client run. */
	record Result(int code, String out) {
	}

	@BeforeAll
	static void startStandIns() throws Exception {
		ctrl = startStub(tmp.resolve("ctrl-requests.log"), "--client-token", CLIENT_TOKEN, "--worker-token", WORKER_TOKEN, "--ssc-token", SSC_TOKEN);
		// This stub gets no worker token, so only ctrl can take worker calls.
		lockdownCtrl = startStub(tmp.resolve("lockdown-requests.log"), "--client-token", CLIENT_TOKEN, "--ssc-token", SSC_TOKEN, "--lockdown");
		// The packaging reads the project from user.dir; the project is one source file.
		Path project = Files.createDirectories(tmp.resolve("project"));
		Files.writeString(project.resolve("app.js"), "console.log('hello');\n");
		savedUserDir = System.getProperty("user.dir");
		System.setProperty("user.dir", project.toString());
		// The client sends this token to the Controller, and the stubs were started with the same
		// value.
		System.setProperty("client_auth_token", CLIENT_TOKEN);
	}

	@AfterAll
	static void stopStandIns() {
		System.setProperty("user.dir", savedUserDir);
		System.clearProperty("client_auth_token");
		// The null checks cover a BeforeAll that failed before both stubs were started.
		for (Stub stub : new Stub[] { ctrl, lockdownCtrl }) {
			if (stub != null) {
				stub.process().destroy();
			}
		}
	}

	@Test
	void startSendsTheJobWithItsOptions() throws Exception {
		// A fresh pool UUID means requestJob below can only receive this test's job.
		String pool = UUID.randomUUID().toString();
		Path saved = tmp.resolve("saved.zip");
		// -sp keeps a local copy of the package zip, checked by size below; the output shows
		// uploadToken=(set) rather than the value.
		Result r = run("-url", ctrl.url(), "start", "-bt", "none", "-email", "dev@example.com", "-pool", pool, "-sto", "7",
				"-sp", saved.toString(), "-upload", "-appversionid", "5", "-uptoken", "up-1");
		assertEquals(0, r.code(), r.out());
		assertNotNull(token(r));
		for (String part : List.of("zipFile=", "email=dev@example.com", "poolUuid=" + pool, "scanTimeout=7", "pvId=5",
				"uploadToken=(set)", "jobType=TRANSLATION_AND_SCAN_JOB", "disallowReplacement=false")) {
			assertTrue(r.out().contains(part), part + " missing in: " + r.out());
		}
		assertTrue(Files.size(saved) > 0);
		// The worker of that pool gets the client's scan timeout.
		JsonNode job = requestJob(pool);
		assertEquals(token(r), job.get("jobToken").asText());
		assertEquals(7, job.get("scanTimeout").asInt());
		// Diagnosis is off because this start gave no -diag option.
		assertFalse(job.get("diagnosisEnabled").asBoolean());
	}

	@Test
	void invalidStartOptionsAreRefusedBeforeTheJobIsSent() throws Exception {
		// Job submissions logged before the loop; an equal count afterwards shows that each
		// refused case stopped before the POST.
		long submitted = ctrl.count("POST /rest/v2/job");
		// Each row holds the expected message followed by the start options that trigger it;
		// subList(1, length) drops the message.
		String[][] cases = {
				{ "Malformed email address", "-email", "not-an-address" },
				{ "Invalid pool UUID specified", "-pool", "not-a-uuid" },
				{ "Application version ID must be a positive number", "-upload", "-appversionid", "0", "-uptoken", "u" },
				{ "Application version ID must be a positive number", "-upload", "-appversionid", "-3", "-uptoken", "u" },
				{ "The name must end in '.zip'", "-sp", tmp.resolve("saved.tar").toString() } };
		for (String[] c : cases) {
			List<String> args = new ArrayList<>(List.of("-url", ctrl.url(), "start", "-bt", "none"));
			args.addAll(List.of(c).subList(1, c.length));
			Result r = run(args.toArray(new String[0]));
			assertEquals(1, r.code(), r.out());
			assertTrue(r.out().contains(c[0]), r.out());
		}
		assertEquals(submitted, ctrl.count("POST /rest/v2/job"));
	}

	@Test
	void lockdownEnforcesSscOptions() throws Exception {
		String ssc = "-sscurl";
		// Each step meets one more lockdown rule: SSC URL and token, then an application version,
		// then -upload, then no manual pool, until the last start succeeds.
		assertTrue(run("-url", lockdownCtrl.url(), "start", "-bt", "none").out()
				.contains("SSC lockdown mode enabled; please use -sscurl and -ssctoken"));
		assertTrue(run(ssc, lockdownCtrl.url(), "-ssctoken", SSC_TOKEN, "start", "-bt", "none").out()
				.contains("Please provide application & version names pair or an application version ID."));
		assertTrue(run(ssc, lockdownCtrl.url(), "-ssctoken", SSC_TOKEN, "start", "-bt", "none", "-appversionid", "5").out()
				.contains("Only scans that would be uploaded to SSC are allowed"));
		assertTrue(run(ssc, lockdownCtrl.url(), "-ssctoken", SSC_TOKEN, "start", "-bt", "none", "-upload", "-appversionid", "5",
				"-pool", UUID.randomUUID().toString()).out().contains("Pool ID cannot be specified manually"));
		Result r = run(ssc, lockdownCtrl.url(), "-ssctoken", SSC_TOKEN, "start", "-bt", "none", "-upload", "-appversionid", "5");
		assertEquals(0, r.code(), r.out());
		// Without -uptoken the SSC token is the upload token.
		assertTrue(r.out().contains("uploadToken=(set)"), r.out());
	}

	@Test
	void statusPrintsTheJobState() throws Exception {
		String token = submit();
		Result r = run("-url", ctrl.url(), "status", "-token", token);
		assertEquals(0, r.code(), r.out());
		assertTrue(r.out().contains("Job status: QUEUED"), r.out());

		// An unknown token gives exit code 1 and the retrieval error.
		r = run("-url", ctrl.url(), "status", "-token", "no-such-job");
		assertEquals(1, r.code());
		assertTrue(r.out().contains("Error occurred while retrieving the job state from the Controller"), r.out());
	}

	@Test
	void statusBlocksUntilTheScanHasEnded() throws Exception {
		String pool = UUID.randomUUID().toString();
		String token = submit("-pool", pool);
		// The worker ends the job only after the client's first status check, so the client waits.
		CompletableFuture<String> worker = CompletableFuture.supplyAsync(() -> {
			// The 2 s delay lets the blocking status call begin while the job is still queued; -bu
			// scan keeps it waiting until the scan ends, and -pi 10 sets its poll interval.
			sleep(2000);
			return finishJob(pool, "COMPLETED", "FPR-1");
		});
		Result r = run("-url", ctrl.url(), "status", "-token", token, "-bu", "scan", "-pi", "10");
		// worker.get() is the token finishJob reported on, which proves the worker ended this very
		// job.
		assertEquals(token, worker.get());
		assertEquals(0, r.code(), r.out());
		assertTrue(r.out().contains("Job status: COMPLETED"), r.out());
	}

	@Test
	void statusCtrlPingsTheController() throws Exception {
		assertTrue(run("-url", ctrl.url(), "status", "-ctrl").out().contains("The Controller at " + ctrl.url() + " is UP"));
		// freePort's socket is already closed, so nothing listens there and the connection is
		// refused.
		String down = "http://127.0.0.1:" + freePort();
		assertTrue(run("-url", down, "status", "-ctrl").out()
				.contains("The Controller at " + down + " is unavailable and the connection was refused"));
		// A path with no Controller behind it gives the not-found message instead of a refused
		// connection.
		assertTrue(run("-url", ctrl.url() + "/nothing", "status", "-ctrl").out().contains("No Controller was found at"));
	}

	@Test
	void aWrongClientTokenIsUnauthorised() {
		// Restored in finally because the property is JVM-wide and later tests need the right
		// token.
		System.setProperty("client_auth_token", "wrong");
		try {
			Result r = run("-url", ctrl.url(), "status", "-ctrl");
			assertEquals(1, r.code());
			assertTrue(r.out().contains("Authentication failed for the Controller at " + ctrl.url()), r.out());
		} finally {
			System.setProperty("client_auth_token", CLIENT_TOKEN);
		}
	}

	@Test
	void anEncryptedTokenIsDecodedWithTheKeysFile() throws Exception {
		// The README's format: keys file property "key" (Base64 AES key), token Base64(IV + ciphertext).
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(key);
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// The token is the IV followed by the ciphertext, Base64-encoded; here the IV is the first
		// 16 bytes.
		byte[] encrypted = cipher.doFinal(CLIENT_TOKEN.getBytes(StandardCharsets.UTF_8));
		byte[] token = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, token, 0, iv.length);
		System.arraycopy(encrypted, 0, token, iv.length, encrypted.length);
		Path keys = Files.writeString(tmp.resolve("keys.properties"), "key=" + Base64.getEncoder().encodeToString(key));
		System.setProperty("client_auth_token", Base64.getEncoder().encodeToString(token));
		// The property points the client at the key file; exit code 0 shows the decoded token
		// matched the stub's client token.
		System.setProperty("pwtool_keys_file", keys.toString());
		try {
			Result r = run("-url", ctrl.url(), "status", "-ctrl");
			assertEquals(0, r.code(), r.out());
		} finally {
			System.clearProperty("pwtool_keys_file");
			System.setProperty("client_auth_token", CLIENT_TOKEN);
		}
	}

	@Test
	void cancelStopsAQueuedJobOnce() throws Exception {
		String token = submit();
		Result r = run("-url", ctrl.url(), "cancel", "-token", token);
		assertEquals(0, r.code(), r.out());
		assertTrue(r.out().contains("Successfully canceled job."), r.out());
		// A second cancel of the same job reports it as already finished.
		assertTrue(run("-url", ctrl.url(), "cancel", "-token", token).out().contains("Not canceling, job already finished."));
	}

	@Test
	void retrieveDownloadsTheFprOnceThereIsOne() throws Exception {
		String pool = UUID.randomUUID().toString();
		String token = submit("-pool", pool);
		// Called synchronously here: it waits for the queued job, uploads FPR-2 and marks it
		// COMPLETED before retrieve runs.
		finishJob(pool, "COMPLETED", "FPR-2");
		Path fpr = tmp.resolve("retrieved.fpr");
		Result r = run("-url", ctrl.url(), "retrieve", "-token", token, "-fpr", fpr.toString());
		assertEquals(0, r.code(), r.out());
		assertArrayEquals("FPR-2".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(fpr));

		// A canceled job has no FPR, so retrieve skips the download and creates no file.
		String canceled = submit();
		run("-url", ctrl.url(), "cancel", "-token", canceled);
		Path none = tmp.resolve("none.fpr");
		r = run("-url", ctrl.url(), "retrieve", "-token", canceled, "-fpr", none.toString());
		assertTrue(r.out().contains("No FPR was produced by this job; skipping download."), r.out());
		assertFalse(Files.exists(none));
	}

	@Test
	void uploadAsksTheControllerToResendTheFprToSsc() throws Exception {
		String pool = UUID.randomUUID().toString();
		String token = submit("-pool", pool, "-upload", "-application", "App", "-appversion", "1.0", "-uptoken", "up-2");
		finishJob(pool, "COMPLETED", "FPR-3");
		Result r = run("-url", ctrl.url(), "upload", "-token", token);
		assertEquals(0, r.code(), r.out());
		assertTrue(r.out().contains("Successfully sent the FPR to SSC"), r.out());
		r = run("-url", ctrl.url(), "status", "-token", token);
		for (String line : List.of("SSC upload status: COMPLETED", "SSC application name: App", "SSC application version name: 1.0",
				"SSC artifact status: PROCESS_COMPLETE")) {
			assertTrue(r.out().contains(line), r.out());
		}

		// A fresh job with no upload settings and no result cannot be sent, so upload prints the
		// failure.
		assertTrue(run("-url", ctrl.url(), "upload", "-token", submit()).out().contains("Failed to send the FPR to SSC"));
	}

	@Test
	void sscGivesTheControllerUrl() throws Exception {
		// With -sscurl and -ssctoken in place of -url, the client learns the Controller URL from
		// that server; ctrl plays both roles, so the URL it gives is its own.
		Result r = run("-sscurl", ctrl.url(), "-ssctoken", SSC_TOKEN, "status", "-ctrl");
		assertEquals(0, r.code(), r.out());
		assertTrue(r.out().contains("The Controller at " + ctrl.url() + " is UP"), r.out());
		assertTrue(run("-sscurl", ctrl.url(), "-ssctoken", "wrong", "status", "-ctrl").out().contains("Connection to SSC failed."));

		PrintStream savedOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true));
			// main prints only the Controller URL, compared after trimming the line end.
			CtrlUrlSscRequest.main(new String[] { ctrl.url(), SSC_TOKEN });
		} finally {
			System.setOut(savedOut);
		}
		assertEquals(ctrl.url(), out.toString().trim());
	}

	@Test
	void diagnosisWritesTheDebugInfoZipWhenTheJobFails() throws Exception {
		String pool = UUID.randomUUID().toString();
		Path debug = tmp.resolve("debug.zip");
		// Started before the client because -block makes run wait for the job to end; finishJob
		// polls until the job reaches the pool.
		CompletableFuture<String> worker = CompletableFuture.supplyAsync(() -> finishJob(pool, "FAILED", null));
		Result r = run("-url", ctrl.url(), "start", "-bt", "none", "-pool", pool, "-diag", debug.toString(), "-block", "-pi", "10",
				"-fpr", tmp.resolve("failed.fpr").toString());
		assertNotNull(worker.get());
		assertEquals(1, r.code(), r.out());
		assertTrue(r.out().contains("Error occurred while executing SCA"), r.out());
		try (ZipFile zip = new ZipFile(debug.toFile())) {
			assertNotNull(zip.getEntry("scancentral_client.log"));
			assertNotNull(zip.getEntry("metadata"));
			ZipEntry scanLog = zip.getEntry("scan.log");
			// The scan.log entry holds exactly the log text that finishJob uploaded for that
			// token.
			assertEquals("scan log of " + worker.get(), new String(zip.getInputStream(scanLog).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// ---- helpers ----

	/** Starts the Controller stand-in with the settings; its request log goes to the given file. */
	static Stub startStub(Path log, String... settings) throws IOException {
		Path installRoot = Paths.get(System.getProperty("com.renriza.InstallRoot")).toAbsolutePath();
		Path repo = installRoot;
		// Walks up the parent folders from the install root until one holds the stub's source
		// file.
		while (!Files.isRegularFile(repo.resolve("stubs/controller/ControllerStub.java"))) {
			repo = repo.getParent();
		}
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				installRoot.resolve("Core/lib") + File.separator + "*", repo.resolve("stubs/controller/ControllerStub.java").toString(), "0"));
		command.addAll(List.of(settings));
		Process process = new ProcessBuilder(command).redirectError(log.toFile()).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertNotNull(line, "the Controller stand-in did not start; see " + log);
		return new Stub(process, line.substring(line.indexOf("http://")), log);
	}

	/** Runs the client's main in this JVM and returns its exit code and stdout plus stderr. */
	static synchronized Result run(String... args) {
		PrintStream savedOut = System.out;
		PrintStream savedErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
		try {
			System.setOut(capture);
			System.setErr(capture);
			return new Result(ClientMain.run(args), out.toString(StandardCharsets.UTF_8));
		} finally {
			System.setOut(savedOut);
			System.setErr(savedErr);
		}
	}

	/**
	 * Starts a job with -bt none plus the given options, requires exit code 0 and returns the
	 * printed token.
	 */
	private static String submit(String... options) {
		List<String> args = new ArrayList<>(List.of("-url", ctrl.url(), "start", "-bt", "none"));
		args.addAll(List.of(options));
		Result r = run(args.toArray(new String[0]));
		assertEquals(0, r.code(), r.out());
		return token(r);
	}

	private static String token(Result r) {
		Matcher m = TOKEN.matcher(r.out());
		return m.find() ? m.group(1) : null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Binds an ephemeral port and closes it at once; the port stays free only until something else
	 * takes it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Plays a worker of the pool: waits for the pool's job, uploads the FPR (if any) and a scan log,
	 * and reports the final state. Returns the job token.
	 */
	private static String finishJob(String pool, String state, String fpr) {
		try {
			JsonNode job = requestJob(pool);
			// Polls up to 600 times at 100 ms, about 60 s, while the reply still has a null
			// jobToken, meaning no job has reached the pool.
			for (int i = 0; i < 600 && job.get("jobToken").isNull(); i++) {
				sleep(100);
				job = requestJob(pool);
			}
			if (job.get("jobToken").isNull()) {
				throw new IllegalStateException("No job came to pool " + pool);
			}
			String token = job.get("jobToken").asText();
			if (fpr != null) {
				upload(token, "FPR", fpr);
			}
			// The LOG content is "scan log of " plus the token, which the diagnosis test compares.
			upload(token, "LOG", "scan log of " + token);
			// The state is sent as a JSON string, e.g. "COMPLETED" with its quotes.
			workerCall("POST", "/v2/worker/status/" + token, HttpRequest.BodyPublishers.ofString("\"" + state + "\""), "application/json");
			return token;
		} catch (Exception e) {
			// Wraps checked exceptions so that the method can run inside supplyAsync.
			throw new IllegalStateException(e);
		}
	}

	/** Registers a worker in the pool and asks for a job once. */
	private static JsonNode requestJob(String pool) throws Exception {
		// The worker UUID is derived from the pool, so repeated requests act as the same worker.
		String worker = "worker-of-" + pool;
		workerCall("POST", "/v2/worker/pool/" + pool, HttpRequest.BodyPublishers.noBody(), null, worker);
		return JSON.readTree(workerCall("POST", "/v2/worker/request", HttpRequest.BodyPublishers.ofString("{}"), "application/json", worker));
	}

	private static void upload(String token, String fileType, String content) throws Exception {
		String boundary = "b" + UUID.randomUUID();
		StringBuilder body = new StringBuilder();
		// Each row is a part name, its value and any extra disposition text; only resultFile gets
		// a filename, so it is sent as a file part.
		for (String[] part : new String[][] { { "token", token, "" }, { "fileType", fileType, "" },
				{ "resultFile", content, "; filename=\"result\"" } }) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part[0]).append('"')
					.append(part[2]).append("\r\n\r\n").append(part[1]).append("\r\n");
		}
		// The closing boundary with its trailing dashes ends the multipart body.
		body.append("--").append(boundary).append("--\r\n");
		workerCall("POST", "/v2/worker/result", HttpRequest.BodyPublishers.ofString(body.toString()),
				"multipart/form-data; boundary=" + boundary);
	}

	private static String workerCall(String method, String path, HttpRequest.BodyPublisher body, String contentType,
			String... worker) throws Exception {
		// Without a worker argument, the UUID header falls back to test-worker.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ctrl.url() + "/rest" + path)).method(method, body)
				.header("fortify-worker", WORKER_TOKEN).header("fortify-worker-uuid", worker.length > 0 ? worker[0] : "test-worker");
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, naming the method and path.
		assertEquals(200, response.statusCode(), method + " " + path);
		return response.body();
	}
}
