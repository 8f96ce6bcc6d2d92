/*
 * Runs a long-lived worker that polls a controller over REST for jobs, runs the SCA command-line
 * tool on each job's payload, and sends the build id, the log, the results and the final job state
 * back. execute() does one-time setup: it decodes the token, loads the persistent and per-process
 * UUIDs, checks that the working directory is writable, reports capabilities, calls hello, starts
 * disk cleanup and attaches shutdown hooks. It then loops over fetchAndProcessJob and
 * idleWorkerSleep until shutdown or interruption. A job flows from requestJob to startJob,
 * processJob and process, which run clean, translation or MBS import, and scan commands through
 * executeCommand and runProcess. The job loop, the watcher thread and the shutdown hooks share the
 * job token and cancel flag under jobTokenMonitor; the shutdown and scan-active flags are guarded
 * by the instance lock.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.command.worker.NSTPrepareCommand;
import com.renriza.cloud.cli.command.worker.NoInputSourceException;
import com.renriza.cloud.cli.command.worker.ScaCleanCommand;
import com.renriza.cloud.cli.command.worker.ScaExecutionCommand;
import com.renriza.cloud.cli.command.worker.ScaImportMbsCommand;
import com.renriza.cloud.cli.command.worker.ScaScanCommand;
import com.renriza.cloud.cli.command.worker.ScaTranslationCommand;
import com.renriza.cloud.cli.command.worker.ScaTranslationCommandFactory;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.exceptions.JobCanceledException;
import com.renriza.cloud.cli.exceptions.ScaCommandException;
import com.renriza.cloud.cli.exceptions.WorkerFatalException;
import com.renriza.cloud.cli.jmx.JmxCommunicationException;
import com.renriza.cloud.cli.jmx.JmxScaConnector;
import com.renriza.cloud.cli.jmx.JmxScaProgressHelper;
import com.renriza.cloud.cli.support.WorkerAuthTokenDecoder;
import com.renriza.cloud.cli.util.HostNameRetriever;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.cli.util.WorkerDiskCleanup;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.shared.DotNetFrameworkVersion;
import com.renriza.cloud.shared.FileType;
import com.renriza.cloud.shared.JobState;
import com.renriza.cloud.shared.JobType;
import com.renriza.cloud.shared.bean.AbstractResponse;
import com.renriza.cloud.shared.bean.JobInfoResponse;
import com.renriza.cloud.shared.bean.Response;
import com.renriza.cloud.shared.bean.ScaProgressBean;
import com.renriza.cloud.shared.bean.StateResponse;
import com.renriza.cloud.shared.bean.StringResponse;
import com.renriza.cloud.shared.bean.WorkerCapabilityBean;
import com.renriza.util.FileUtil;
import com.renriza.util.StringUtil;
import com.renriza.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class WorkerCommand extends AbstractClientCommand {
	public static final String BEAN_NAME = "workerCommand";

	/**
	 * Pause between job requests in milliseconds, built from worker_sleep_interval in seconds: the
	 * default 5 gives 5000 ms. idleWorkerSleep resets any value outside 5000 to 3600000 back to
	 * 5000.
	 */
	@Value("#{ ${worker_sleep_interval:5} * T(org.apache.commons.lang.time.DateUtils).MILLIS_PER_SECOND }")
	private int WORKER_SLEEP_INTERVAL;

	/**
	 * Watcher poll interval in milliseconds, from seconds with a default of 5 (5000 ms). The
	 * watcher resets it to 5000 when it is below 5000 or above 3600000.
	 */
	@Value("#{ ${worker_jobwatcher_interval:5} * T(org.apache.commons.lang.time.DateUtils).MILLIS_PER_SECOND }")
	private int WORKER_JOBWATCHER_INTERVAL;
	/**
	 * Age threshold in milliseconds handed to WorkerDiskCleanup, from worker_cleanup_age in hours:
	 * the default 168 gives 168 × 3,600,000 = 604,800,000 ms.
	 */
	@Value("#{ ${worker_cleanup_age:168} * T(org.apache.commons.lang.time.DateUtils).MILLIS_PER_HOUR }")
	private Long WORKER_CLEANUP_AGE;
	/**
	 * Interval in milliseconds for the scheduled disk cleanup; the default of 1 hour gives
	 * 3,600,000 ms.
	 */
	@Value("#{ ${worker_cleanup_interval:1} * T(org.apache.commons.lang.time.DateUtils).MILLIS_PER_HOUR }")
	private Long WORKER_CLEANUP_INTERVAL;

	/**
	 * Properties file in the working directory that keeps the worker UUID across restarts.
	 * loadWorkerUuid reads and writes it under an exclusive file lock.
	 */
	private static final String WORKER_PERSIST_FILE = "worker_persist.properties";
	private static final String WORKER_UUID_PROPERTY = "uuid";

	private final Object jobTokenMonitor = new Object(); // guards currentJobToken and currentJobIsCanceled
	/**
	 * Token of the job in progress, null between jobs. startJob sets it; finishJob and
	 * forceFinishJobQuietly clear it. It names the job directory and fills the {token} segment of
	 * the controller URLs.
	 */
	private String currentJobToken;

	/**
	 * The watcher waits until this runner has a started process, and killProcesses destroys that
	 * process. fetchAndProcessJob resets it to null before each request, so no stale runner is
	 * acted on.
	 */
	protected ProcessRunner currentScaProcessRunner; // Controls SCA by this worker instance
	/**
	 * On Windows, the Java process IDs seen just before a watchable command started. killProcesses
	 * subtracts them, so only Java processes that appeared since then are killed.
	 */
	private Set<String> taskSetBefore;
	/**
	 * A new single-thread executor is created by each launchWatcher call and stopped by
	 * attemptStopWatcher in runProcess's finally block.
	 */
	protected ExecutorService execService;

	/**
	 * Working directory of the JVM. Job directories, the persist file and the write-test file are
	 * all created under it.
	 */
	private final String BASE_DIR = System.getProperty("user.dir");

	/**
	 * Stays the same across restarts because it is read from or stored in the persist file. It is
	 * sent as a header on every controller call.
	 */
	private String workerUuid;
	/**
	 * Fresh for each JVM start, so separate processes that share one persistent UUID can be told
	 * apart in headers and in the write-test file name.
	 */
	private String workerProcessUuid;

	/**
	 * Filled once by updateWorkerCapabilityBean. It is sent as the body of the hello call and of
	 * every job request.
	 */
	private final WorkerCapabilityBean workerCapabilityBean = new WorkerCapabilityBean();
	/**
	 * Holds the raw configured value until execute replaces it with the decoded token. The decoded
	 * token is then sent as a header on every call.
	 */
	private String workerAuthToken;
	private final WorkerAuthTokenDecoder workerAuthTokenDecoder;

	/**
	 * Set to true once the controller reports CANCELED for the current job. startJob and both
	 * finish methods reset it, always under jobTokenMonitor.
	 */
	private boolean currentJobIsCanceled;

	/**
	 * Set by either shutdown hook. The job loop and process() check it between steps and turn it
	 * into an InterruptedException so the worker stops.
	 */
	private boolean shutdownInProgress = false;
	/**
	 * True only while a watchable command runs. The second shutdown hook kills SCA processes only
	 * when it is set.
	 */
	private boolean scanActive = false;

	// JMX-related fields
	@Value("${sca_jmx_port:}")
	private String scaJmxPort;
	/**
	 * JMX access and password file paths. They are passed to SCA's JVM only when all three JMX
	 * file and port settings are non-empty and useJmxAuth is true.
	 */
	@Value("${sca_jmx_access_file:}")
	private String scaJmxAccessFile;
	@Value("${sca_jmx_password_file:}")
	private String scaJmxPasswordFile;
	/**
	 * Credentials the watcher uses when it opens the JMX connection to SCA.
	 */
	@Value("${sca_jmx_user_name:}")
	private String scaJmxUserName;
	@Value("${sca_jmx_password:}")
	private String scaJmxPassword;
	/**
	 * Enables the JMX -VM: options that executeCommandAndGetScaReturnCode appends to watchable
	 * commands.
	 */
	private final boolean useJmxAuth;

	/**
	 * Stores the raw token for decoding later in execute(). The keys file name is trimmed, so a
	 * value made only of whitespace becomes empty before it reaches the decoder.
	 */
	@Autowired
	public WorkerCommand(@Value("${worker_auth_token:#{null}}") String workerAuthToken,
						 @Value("${pwtool_keys_file:}") String filename,
						 @Value("${use_jmx_auth:false}") boolean useJmxAuth) {
		this.workerAuthToken = workerAuthToken;
		this.workerAuthTokenDecoder = new WorkerAuthTokenDecoder(filename.trim());
		this.useJmxAuth = useJmxAuth;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw
	 * workerFatalFailure(...). For msg "Fatal error" and a cause message "x", it logs and prints
	 * "Fatal error: x", while the exception keeps only "Fatal error".
	 */
	private WorkerFatalException workerFatalFailure(String msg, Exception e) {
		final String msg2 = msg + ": " + e.getMessage();
		log.debug("", e);
		log.error(msg2);
		System.err.println(msg2);
		return new WorkerFatalException(msg, e);
	}

	/**
	 * Proves the base directory is writable by creating a uniquely named file. CREATE_NEW fails if
	 * the file already exists, and DELETE_ON_CLOSE removes it when the stream closes. Because the
	 * name contains both UUIDs, workers sharing the directory do not collide.
	 */
	private void checkBaseDirectoryIsWritable() throws WorkerFatalException {
		try {
			final String testFilename = "worker_" + workerUuid + '_' + workerProcessUuid + ".tmp";
			final Path path = Paths.get(BASE_DIR, testFilename);
			try (final OutputStream outputStream = Files.newOutputStream(path, StandardOpenOption.WRITE,
				StandardOpenOption.CREATE_NEW, StandardOpenOption.DELETE_ON_CLOSE)) {
				outputStream.write(workerUuid.getBytes());
				outputStream.write(':');
				outputStream.write(workerProcessUuid.getBytes());
				outputStream.write('\n');
			}
		} catch (Exception e) {
			throw workerFatalFailure(
				String.format("Cannot write to work directory '%s', test file creation failed", BASE_DIR), e);
		}
	}

	@Override
	public void execute() throws WorkerFatalException {
		// Any failure in the base setup becomes a WorkerFatalException, so the worker stops before
		// it touches tokens or the controller.
		try {
			super.execute();
		} catch (Exception e) {
			throw workerFatalFailure("Fatal error", e);
		}

		System.out.println("Initializing worker authorization token...");

		try {
			// Replaces the raw configured token with the decoded one that getCommonHeaders sends;
			// a decoding failure is fatal.
			workerAuthToken = workerAuthTokenDecoder.decodeWorkerAuthToken(workerAuthToken);
		} catch (Exception e) {
			throw workerFatalFailure(
				"Problem with worker.properties file - either not found or its properties not set correctly", e);
		}

		// Both UUIDs must exist before the write check, because the test file name and content are
		// built from them.
		workerUuid = loadWorkerUuid();
		workerProcessUuid = generateWorkerProcessUuid();
		checkBaseDirectoryIsWritable();

		final String scaPath = findSca();
		log.debug("SCA is here: " + scaPath);
		// The capability bean has to be filled before hello, because it is sent as the body of
		// that request.
		updateWorkerCapabilityBean();
		sayHelloToController();

		final WorkerDiskCleanup workerDiskCleanup = new WorkerDiskCleanup();
		workerDiskCleanup.launchScheduledDiskCleanup(BASE_DIR, WORKER_CLEANUP_AGE, WORKER_CLEANUP_INTERVAL);

		// Hooks are attached only after setup has succeeded and before the first job request.
		attachShutdownHooks();

		while (!isShutdownInProgress()) {
			try {
				// When a job was processed and its state was submitted, the next job is requested
				// at once. When there was no job, the request failed, or no state got through, the
				// loop sleeps first.
				if (fetchAndProcessJob(scaPath)) {
					continue;
				}
			} catch (RuntimeException e) {
				log.trace("Exception:", e);
				log.error(String.format("Caught exception %s: %s", e.getClass().getSimpleName(), e.getMessage()));
			} catch (InterruptedException e) {
				break;
			}
			// Skips the sleep when shutdown began during the job, so the loop condition ends the
			// worker at once.
			if (isShutdownInProgress()) {
				continue;
			}
			try {
				idleWorkerSleep();
			} catch (InterruptedException e) {
				break;
			}
		}
		System.out.println("Exiting worker...");
	}

	/**
	 * Hello operation checks worker run parameters and immediately connects to the controller.
	 * If communication fails - fatal exception is thrown.
	 */
	private void sayHelloToController() throws WorkerFatalException {
		// Used only in messages: removeEnd drops a trailing "/rest", so a URL ending in "x/rest"
		// is shown as ending in "x".
		final String rootUrl = StringUtils.removeEnd(getUrl(), "/rest");
		try {
			System.out.println("WORKER Verifying controller URL...");

			HttpEntity<WorkerCapabilityBean> entity = new HttpEntity<WorkerCapabilityBean>(workerCapabilityBean,
				getCommonHeaders());
			StringResponse response = callController("/worker/v1/hello", HttpMethod.POST, entity,
				StringResponse.class);
			log.debug("Controller responded: " + response.getMessage());

			System.out.println("Controller at " + rootUrl + " is UP");
		} catch (ControllerResponseException e) {
			System.err.println("Controller at " + rootUrl + " did not respond - either is not available"
				+ " or authentication failed");
			throw workerFatalFailure("Controller hello failed", e);
		}
	}

	/**
	 * Returns true when a job state reached the controller, which lets the loop skip its sleep.
	 * Job cancellation is swallowed, interruption is rethrown, and any other exception is logged.
	 * In each case the finally block reports FAULTED when processJob did not submit a state.
	 */
	private boolean fetchAndProcessJob(String scaPath) throws InterruptedException {
		// Clears the state left by the previous job, so the shutdown hook and killProcesses never
		// act on an old runner or PID snapshot.
		disableScanActive();
		taskSetBefore = null;
		currentScaProcessRunner = null;
		final JobInfoResponse jobInfoResponse = requestJob();
		if (jobInfoResponse == null) {
			return false;
		}
		boolean isStatusSubmitted = false;
		try {
			try {
				isStatusSubmitted = processJob(scaPath, jobInfoResponse);
			} catch (JobCanceledException e) {
				// Not an error
			} catch (InterruptedException e) {
				final String message = "Job processing interrupted";
				log.error(message);
				System.err.println(message);
				throw e;
			} catch (Exception e) {
				final String message = "Job processing failed with exception";
				log.trace("Exception:", e);
				log.error(message + ": " + e.getMessage());
				System.err.println(message);
			}
		} finally {
			if (!isStatusSubmitted) {
				// For a canceled job, forceFinishJobQuietly hits JobCanceledException inside
				// finishJob and returns true after clearing the token. A job that failed is
				// reported FAULTED. With no token it returns false.
				isStatusSubmitted = forceFinishJobQuietly(JobState.FAULTED);
			}
		}
		return isStatusSubmitted;
	}

	private void idleWorkerSleep() throws InterruptedException {
		if ((5 * 1000 > WORKER_SLEEP_INTERVAL) || ((60 * 60 * 1000) < WORKER_SLEEP_INTERVAL)) { // Set sanity limits
			WORKER_SLEEP_INTERVAL = 5 * 1000;
		}
		Thread.sleep(WORKER_SLEEP_INTERVAL);
	}

	/**
	 * Posts the capability bean and reads the job token from the answer. A null token means no job
	 * is waiting. A non-null token is registered through startJob, which throws
	 * InterruptedException if shutdown has begun. Controller errors are logged and give null, so
	 * the loop sleeps before retrying.
	 */
	private JobInfoResponse requestJob() throws InterruptedException {
		try {
			final HttpEntity<WorkerCapabilityBean> entity = new HttpEntity<WorkerCapabilityBean>(workerCapabilityBean,
				getCommonHeaders());
			final JobInfoResponse jobInfoResponse = callController("/worker/v1/request", HttpMethod.POST, entity,
				JobInfoResponse.class);

			final String jobToken = jobInfoResponse.getJobToken();
			final String message = "Controller responded with " + jobInfoResponse.getJobtype() + " Job ID: " + jobToken;
			if (jobToken != null) {
				System.out.println(message);
				log.info(message);
				startJob(jobInfoResponse.getJobToken());
				return jobInfoResponse;
			} else {
				log.trace(message + " (no job available for processing on controller)");
				return null;
			}
		} catch (ControllerResponseException e) {
			log.trace("Exception:", e);
			log.error(String.format("Job request failed: %s", e.getMessage()));
		}
		return null;
	}

	/**
	 * Returns true only after process() has sent COMPLETED or FAILED. The job directory is named
	 * by the token. Because mkdir fails on a directory that already exists, the isDirectory check
	 * lets a leftover directory be reused.
	 */
	private boolean processJob(String scaPath, JobInfoResponse jobInfo) throws InterruptedException, IOException,
		ControllerResponseException, ScaCommandException, JobCanceledException {
		final File targetDir = new File(BASE_DIR, currentJobToken);
		if (!targetDir.mkdir() && !targetDir.isDirectory()) {
			throw new IOException("Could not create directory " + targetDir.toString());
		}
		// The target directory is marked with done.txt for cleanup only after processing ended or was canceled
		boolean markTargetDirForCleanup = false;
		// Starts empty, so the catch blocks can still compute build ids when a failure happens
		// before any command was created.
		List<? extends NSTPrepareCommand> nstCreationCommands = Collections.emptyList();
		try {
			final File targetFile = new File(targetDir, "job.zip");
			// Downloads the job archive into job.zip, filling the {token} template with the
			// current job token.
			downloadFromController("/worker/v1/request/{token}", HttpMethod.GET, getCommonHeaders(), targetFile,
				currentJobToken);
			final File logFile = new File(targetDir, "scan.log");
			switch (jobInfo.getJobtype()) {
				case SCAN_JOB:
					// A SCAN_JOB carries a prebuilt session.mbs to import instead of sources to
					// translate.
					nstCreationCommands = createImportMbsCommand(targetDir, targetFile);
					break;
				case TRANSLATION_AND_SCAN_JOB:
					nstCreationCommands = createTranslationCommands(targetDir, targetFile, logFile, jobInfo);
					break;
				default:
					// Unknown job type: the caller reports the job as faulted
					return false;
			}
			process(scaPath, targetDir, targetFile, logFile, jobInfo, nstCreationCommands);
			markTargetDirForCleanup = true; // Only when process() did not throw we mark the directory for
			// cleanup
			System.out.println("Job processing ended");
			// process() has reported COMPLETED or FAILED, so a state was submitted either way
			return true;
		} catch (JobCanceledException e) {
			// Even a canceled job reports its build id and scan arguments. For a SCAN_JOB with
			// build id b1, the id sent is b1.
			final String scanBuildId = getScanBuildId(jobInfo, nstCreationCommands.stream()
				.map(NSTPrepareCommand::getBuildId).collect(Collectors.toSet()));
			setBuildIdAndScanArgs(currentJobToken, scanBuildId, jobInfo.getJobArgs());
			markTargetDirForCleanup = true; // Exception is not an error
			System.out.println("Job processing canceled");
			throw e;
		} catch (ScaCommandException ex) {
			// An SCA command failed; the job info is still updated before the failure propagates
			final String scanBuildId = getScanBuildId(jobInfo, nstCreationCommands.stream()
				.map(NSTPrepareCommand::getBuildId).collect(Collectors.toSet()));
			setBuildIdAndScanArgs(currentJobToken, scanBuildId, jobInfo.getJobArgs());
			throw ex;
		}
		finally {
			// The touch creates done.txt or updates its timestamp. A failure here is only logged,
			// so it does not hide the job outcome or the cancellation being rethrown.
			if (markTargetDirForCleanup) {
				try {
					FileUtils.touch(new File(targetDir, "done.txt"));
				} catch (Exception e) {
					log.error(String.format("Could not mark directory %s for cleanup", targetDir.toString()), e);
				}
			}
		}
	}

	/**
	 * Copies the session.mbs entry out of job.zip into the job directory and reads its build id
	 * from the .scasession entry. It returns a one-element list, and the build id is null when the
	 * MBS has no top-level .scasession entry.
	 */
	private List<ScaImportMbsCommand> createImportMbsCommand(File targetDir, File targetFile) throws IOException {
		final File mbsFile = new File(targetDir, "session.mbs");
		try (final OutputStream mbsOut = new FileOutputStream(mbsFile)) {
			FileUtil.copyZipEntry(targetFile, "session.mbs", mbsOut);
		}
		String buildID = getBuildID(mbsFile);
		final List<ScaImportMbsCommand> commands = new ArrayList<>(1);
		commands.add(new ScaImportMbsCommand(targetDir.getAbsolutePath(), mbsFile.getAbsolutePath(), buildID));
		return commands;
	}

	/**
	 * Copies the translation.zip entry out of job.zip, unpacks it into work/, parses work/metadata
	 * and lets the factory build one or more translation commands. A failure to parse the metadata
	 * propagates and fails the job.
	 */
	private List<ScaTranslationCommand> createTranslationCommands(File targetDir, File targetFile, File logFile,
																  JobInfoResponse jobInfo) throws IOException {
		File payloadFile = new File(targetDir, "translation.zip");
		try (final OutputStream payloadOut = new FileOutputStream(payloadFile)) {
			FileUtil.copyZipEntry(targetFile, "translation.zip", payloadOut);
		}

		final File payloadRoot = new File(targetDir, "work");
		// The mkdirs result is not checked; if the directory is missing, extractZip fails when it
		// writes the first file.
		payloadRoot.mkdirs();
		extractZip(payloadFile, payloadRoot);

		// Try to read metadata to check if it is valid, and generate appropriate translation commands
		final File metadataFile = new File(payloadRoot, "metadata");
		final ParsedSpecification parsedSpecification = SpecificationAdapter.getSpecification(metadataFile);
		final List<ScaTranslationCommand> commands = ScaTranslationCommandFactory.generateTranslationCommandsFromMetadata(
			logFile.getAbsolutePath(), payloadRoot.getAbsolutePath(), parsedSpecification);

		// Empty job arguments are replaced by the specification's scan arguments joined by spaces,
		// so ["-a","-b"] becomes "-a -b". This changes jobInfo, so the later scan command and the
		// job-info update both use these arguments.
		if (StringUtil.isEmpty(jobInfo.getJobArgs())) {
			Collection<String> args = parsedSpecification.getScaScanArguments();
			jobInfo.setJobArgs(StringUtils.join(args, " "));
		}
		return commands;
	}

	/**
	 * Runs the steps in a fixed order: clean each build id, run each import or translation
	 * command, unpack job.zip, scan, upload, finish. Between steps a shutdown becomes an
	 * InterruptedException. A failed clean or preparation step propagates as ScaCommandException.
	 * A failed scan only sets the job to FAILED.
	 */
	private boolean process(String scaPath, File targetDir, File targetFile, File logFile, JobInfoResponse jobInfo,
							final List<? extends NSTPrepareCommand> translationOrMbsCommand)
		throws InterruptedException, IOException, ControllerResponseException, ScaCommandException,
		JobCanceledException {

		// Clean each unique build ID of the import or translation commands before running them
		final List<String> cleanBuildIds = translationOrMbsCommand.stream().map(NSTPrepareCommand::getBuildId).distinct()
			.collect(Collectors.toList());
		for (String buildId : cleanBuildIds) {
			if (isShutdownInProgress()) {
				throw new InterruptedException();
			}
			final ScaCleanCommand cleanCommand = new ScaCleanCommand(targetDir.getAbsolutePath(), buildId);
			executeCommand(scaPath, cleanCommand);
		}

		// Only ids whose command succeeded are added. A NoInputSourceException skips its command,
		// while any other ScaCommandException ends process() at once.
		final Set<String> scanBuildIds = new LinkedHashSet<>();// Save the order of build IDs sets for further processing

		for (NSTPrepareCommand nstCreateCommand : translationOrMbsCommand) {

			if (isShutdownInProgress()) {
				throw new InterruptedException();
			}

			try {
				executeCommand(scaPath, nstCreateCommand);
				scanBuildIds.add(nstCreateCommand.getBuildId());
			} catch (NoInputSourceException e) {
				// Commands without input sources are skipped
			}
		}

		// Unpacks the whole job archive into the job directory before the scan. Entries that would
		// land outside it are skipped by extractZip.
		extractZip(targetFile, targetDir);

		if (isShutdownInProgress()) {
			throw new InterruptedException();
		}

		final File fprFile = new File(targetDir, "scan.fpr");
		boolean isSuccess = false;
		// With no successful preparation step, the job info still gets the ids of all commands, no
		// scan runs, and isSuccess stays false, so the job ends FAILED.
		if (scanBuildIds.isEmpty()) {
			log.error(
				"Scan can't be started, because there are no successfully finished translation or import-mbs steps");
			final String scanBuildId = getScanBuildId(jobInfo, translationOrMbsCommand.stream()
				.map(NSTPrepareCommand::getBuildId).collect(Collectors.toSet()));
			setBuildIdAndScanArgs(currentJobToken, scanBuildId, jobInfo.getJobArgs());
		} else {
			// Only ids that actually built are sent. For a translation job with ids a and b this
			// is "a:b", in the order they ran.
			final String scanBuildId = getScanBuildId(jobInfo, scanBuildIds);
			setBuildIdAndScanArgs(currentJobToken, scanBuildId, jobInfo.getJobArgs());

			final ScaScanCommand scanCommand = new ScaScanCommand(targetDir.getAbsolutePath(),
				fprFile.getAbsolutePath(), logFile.getAbsolutePath(), scanBuildIds.toArray(new String[0]));
			// The arguments are split on whitespace. Null becomes an empty string, which splits
			// into no arguments, so no extra arguments are added.
			scanCommand.addScaArgs(Arrays.asList(StringUtils.split(StringUtils.defaultString(jobInfo.getJobArgs()))));
			try {
				executeCommand(scaPath, scanCommand);
				isSuccess = true;
			} catch (ScaCommandException e) {
				// A failed scan is reported as a failed job below
			}
		}

		// Whether scan ended successfully or not, send the log and the final job state to the controller
		if (isShutdownInProgress()) {
			throw new InterruptedException();
		}
		// The log is uploaded in every outcome and the FPR only on success. finishJob may still
		// throw JobCanceledException if the controller canceled the job in the meantime.
		final File logForSending = prepareLogFileToSend(logFile);
		uploadResultFile(currentJobToken, logForSending, FileType.LOG);
		if (isSuccess) {
			uploadResultFile(currentJobToken, fprFile, FileType.FPR);
			finishJob(JobState.COMPLETED);
		} else {
			finishJob(JobState.FAILED);
		}
		return isSuccess;
	}

	/**
	 * For a SCAN_JOB it returns the first id of the set, or null when the set is empty. For other
	 * types it joins all ids with ":", so an empty set gives "". With a LinkedHashSet, "first"
	 * means the first id that ran.
	 */
	private String getScanBuildId(JobInfoResponse jobInfo, Set<String> buildIds) {
		String ret = null;
		if (jobInfo.getJobtype() == JobType.SCAN_JOB) {
			if (buildIds.stream().findFirst().isPresent()) {
				ret = buildIds.stream().findFirst().get();
			}
		} else {
			ret = StringUtils.join(buildIds, ":");
		}
		return ret;
	}

	/**
	 * The build id is cut to 100 characters and the arguments to 4000; StringUtils.left passes
	 * null through unchanged. A 150-character id is sent as its first 100 characters, and only a
	 * debug line records the cut.
	 */
	private void setBuildIdAndScanArgs(final String jobToken, final String buildId, final String scanArgs)
		throws ControllerResponseException {
		System.out.println("Updating job info...");
		log.info("Updating job info...");
		if (buildId != null && buildId.length() > 100) {
			log.debug("Build id too long. Truncating for job info.");
		}
		if (scanArgs != null && scanArgs.length() > 4000) {
			log.debug("Scan args too long. Truncating for job info.");
		}
		final MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
		parts.add("token", jobToken);
		parts.add("buildId", StringUtils.left(buildId, 100));
		parts.add("scaRuntimeArgs", StringUtils.left(scanArgs, 4000));
		final HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(parts,
			getCommonHeaders());
		final StringResponse response = callController("/worker/v1/job", HttpMethod.POST, entity, StringResponse.class);
		System.out.println(response.getMessage());
		log.info(response.getMessage());
	}

	/**
	 * Returns the support log file (log name with _FortifySupport appended) if it exists, otherwise the
	 * given log file; the result is sent to the controller
	 */
	private File prepareLogFileToSend(File logFile) {
		// For scan.log the extension is "log", so the candidate is the path and name "scan", then
		// the support suffix, then ".log". With no extension, nothing is appended after the
		// suffix.
		String ext = FileUtil.getExtension(logFile);
		final String pathWithName = FileUtil.removeExtension(logFile.getAbsolutePath());
		final String extensionSuffix = (ext == null) ? "" : ('.' + ext);
		final File devLog = new File(pathWithName + "_FortifySupport" + extensionSuffix);

		if (devLog.isFile() && devLog.exists()) {
			return devLog;
		} else {
			return logFile;
		}
	}

	/**
	 * Opens or creates the persist file for reading and writing and holds an exclusive lock, so
	 * two workers starting together cannot both create a UUID. An empty new file loads no
	 * properties, which leads to a new UUID. Any I/O failure is fatal.
	 */
	private String loadWorkerUuid() throws WorkerFatalException {
		final Properties props = new Properties();
		final File workerPersistFile = new File(BASE_DIR, WORKER_PERSIST_FILE);
		String loadedUuid;
		try {
			try (final RandomAccessFile file = new RandomAccessFile(workerPersistFile, "rw");
				 FileChannel channel = file.getChannel();
				 InputStream in = Channels.newInputStream(channel);
				 OutputStream out = Channels.newOutputStream(channel);
				 FileLock fileLock = channel.lock()) {
				boolean storeProps = false;
				props.load(in);
				String uuid = props.getProperty(WORKER_UUID_PROPERTY);
				if (uuid == null) {
					uuid = UUID.randomUUID().toString();
					props.setProperty(WORKER_UUID_PROPERTY, uuid);
					storeProps = true;
				}
				if (storeProps) {
					// load() leaves the channel position at the end of the file. truncate(0) both
					// empties the file and moves the position back to 0, so store() rewrites it
					// from the start.
					channel.truncate(0);
					props.store(out, "Worker persistent properties - auto-generated");
					out.flush();
				}
				fileLock.release();
				final String msg = String.format("Worker UUID (%s): %s", storeProps ? "new" : "reused", uuid);
				log.info(msg);
				System.out.println(msg);
				loadedUuid = uuid;
			}
		} catch (IOException e) {
			throw workerFatalFailure("Cannot read or store persistent worker UUID", e);
		}
		return loadedUuid;
	}

	/**
	 * A new random UUID on each start, logged and printed so the process can be traced in
	 * controller records.
	 */
	private String generateWorkerProcessUuid() {
		final String uuid = UUID.randomUUID().toString();
		final String msg = String.format("Worker process UUID: %s", uuid);
		log.info(msg);
		System.out.println(msg);
		return uuid;
	}

	/**
	 * Fills the bean with the SCA version, JVM name, host name, processor count, OS details and
	 * start time. Physical memory is set only when the platform bean is the com.sun extension;
	 * otherwise a warning is logged and the field is left unset.
	 */
	private void updateWorkerCapabilityBean() throws WorkerFatalException {
		workerCapabilityBean.setScaVersion(jobStartData.getScaVersion());
		workerCapabilityBean.setVmName(ManagementFactory.getRuntimeMXBean().getName());
		workerCapabilityBean.setHostName(HostNameRetriever.retrieveHostName());

		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

		workerCapabilityBean.setAvailableProcessors(operatingSystemMXBean.getAvailableProcessors());

		if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
			workerCapabilityBean.setTotalPhysicalMemory(
				((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getTotalPhysicalMemorySize());
		} else {
			log.warn("Cannot determine physical memory size: OperatingSystemMXBean does not implement needed "
				+ "interface");
		}

		workerCapabilityBean.setOsName(operatingSystemMXBean.getName());
		workerCapabilityBean.setOsVersion(operatingSystemMXBean.getVersion());
		workerCapabilityBean.setOsArchitecture(operatingSystemMXBean.getArch());

		detectDotNetFramework();

		workerCapabilityBean.setStartTime(new Date());
	}

	/**
	 * .NET versions older than this leave the bean's .NET field unset, and the capability is
	 * reported as disabled.
	 */
	private final DotNetFrameworkVersion MINIMAL_REQUIRED_DOTNET_VERSION = DotNetFrameworkVersion.DOT_NET_4_6_1;

	/**
	 * Runs only on Windows. PowerShell reads the Release value under the registry key, the integer
	 * is mapped to a version, and the bean is set only when that version is not older than the
	 * minimum. A non-numeric result, an older version, a non-zero exit or a launch failure each
	 * only logs and leaves the field unset.
	 */
	private void detectDotNetFramework() {
		if (SystemUtil.isWindows()) { // .NET Framework detection only applies on Windows
			String[] DETECT_DOT_NET_FRAMEWORK_COMMAND = {"powershell",
				"(Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full\\').Release"};
			ProcessRunner runner = new ProcessRunner(DETECT_DOT_NET_FRAMEWORK_COMMAND);
			try {
				if (runner.execute() == 0) {
					String result = runner.getStdOut().trim();
					try {
						int internalVersionCode = Integer.parseInt(result);
						DotNetFrameworkVersion frameworkVersion = DotNetFrameworkVersion
							.getByInternalCode(internalVersionCode);
						if (frameworkVersion.compareTo(MINIMAL_REQUIRED_DOTNET_VERSION) < 0) {
							throw new IllegalArgumentException(
								String.format("Minimal required .NET Framework version is %s, but %s is found",
									MINIMAL_REQUIRED_DOTNET_VERSION.getRegularVersionName(),
									frameworkVersion.getRegularVersionName()));
						}
						workerCapabilityBean.setDotNetFrameworkVersion(frameworkVersion);
						final String message = String.format(".NET Sensor capability enabled with .NET Framework %s",
							frameworkVersion.getRegularVersionName());
						log.info(message);
						System.out.println(message);
					} catch (NumberFormatException e) {
						log.warn("Unrecognized .NET Framework internal version value: " + result);
					} catch (IllegalArgumentException e) {
						log.warn(".NET Sensor capability disabled.", e);
					}
				} else {
					log.info("PowerShell didn't return proper result to detect .NET Framework version.");
					log.debug(runner.getStdErr());
				}
			} catch (IOException e) {
				log.warn("Failed to invoke PowerShell to determine installed .NET Framework version", e);
			}
		}
	}

	/**
	 * Every controller call carries the decoded token and both UUIDs, so the controller can tell
	 * which process sent a request.
	 */
	private HttpHeaders getCommonHeaders() {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("fortify-worker", workerAuthToken);
		httpHeaders.set("fortify-worker-uuid", workerUuid);
		httpHeaders.set("fortify-worker-process-uuid", workerProcessUuid);
		return httpHeaders;
	}

	/**
	 * A null or unreadable file only logs a warning and returns without an exception, so the job
	 * can still be finished. Otherwise the token, the file type name and the file itself are
	 * posted as multipart parts.
	 */
	protected void uploadResultFile(String jobtoken, File resultFile, FileType fileType)
		throws IOException, ControllerResponseException {
		System.out.println("Uploading job results...");
		log.info("Uploading job results...");

		if (resultFile == null || !resultFile.canRead()) {
			log.warn("Unable to read " + fileType.name() + "file!");
		} else {
			// Set up the body for the Spring Rest Templates
			MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
			// wrap our file with Spring's FileSystemResource
			Resource resFileResource = new FileSystemResource(resultFile);

			parts.add("token", jobtoken);
			parts.add("fileType", fileType.name());
			parts.add("resultFile", resFileResource);

			log.info("Uploading " + fileType.name() + "file: " + resFileResource.contentLength() + " byte file");

			HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(parts,
				getCommonHeaders());
			StringResponse response;

			response = callController("/worker/v1/result", HttpMethod.POST, entity, StringResponse.class);

			System.out.println(fileType.name().toUpperCase() + " results upload successful: " + response.getMessage());
		}
	}

	/**
	 * Registering the token and checking shutdown under the same monitor closes a gap with the
	 * first shutdown hook. If the hook ran first, startJob reports FAULTED itself and throws. If
	 * the hook runs later, it finds the token and reports FAULTED.
	 */
	private void startJob(final String jobToken) throws InterruptedException {
		synchronized (jobTokenMonitor) {
			currentJobToken = jobToken;
			currentJobIsCanceled = false;
			if (isShutdownInProgress()) {
				forceFinishJobQuietly(JobState.FAULTED);
				throw new InterruptedException();
			}
		}
	}

	/**
	 * Asks the controller about the current job, holding the monitor during the REST call, so
	 * other token users wait for it. Once CANCELED is seen the flag stays true until the job ends.
	 * A failed query keeps the previous value instead of guessing.
	 */
	private void updateJobCanceledStatus() {
		synchronized (jobTokenMonitor) {
			if (currentJobToken == null) {
				throw new IllegalStateException("Cannot check for job state while current job token is null");
			}
			if (currentJobIsCanceled) {
				// No point in asking controller for more info when we already know job is canceled
				return;
			}
			final JobState jobState;
			try {
				jobState = getJobState();
				log.trace("Job " + currentJobToken + " is " + jobState);
			} catch (Exception e) {
				log.warn("Error while checking job state", e);
				return; // Leaving currentJobIsCanceled value as it was
			}
			if (JobState.CANCELED == jobState) {
				currentJobIsCanceled = true;
				final String message = String.format("Job %s has been canceled", currentJobToken);
				log.info(message);
				System.out.println(message);
			}
		}
	}

	private boolean isJobCanceled() {
		synchronized (jobTokenMonitor) {
			return currentJobIsCanceled;
		}
	}

	private void throwIfJobCanceled() throws JobCanceledException {
		if (isJobCanceled()) {
			throw new JobCanceledException();
		}
	}

	/**
	 * Finishes job processing (sends job state to the controller) and sets current token up for
	 * the new job processing.
	 */
	private void finishJob(final JobState jobState) throws ControllerResponseException, JobCanceledException {
		synchronized (jobTokenMonitor) {
			if (currentJobToken == null) {
				throw new IllegalStateException(
					String.format("Cannot set job state to %s while current job token is null", jobState.toString()));
			}
			updateJobCanceledStatus();
			throwIfJobCanceled();
			final String message = String.format("Sending job state %s to controller", jobState.toString());
			log.info(message);
			System.out.println(message);
			final HttpEntity<JobState> entity = new HttpEntity<JobState>(jobState, getCommonHeaders());
			final StringResponse response = callController("/worker/v1/status/{token}", HttpMethod.POST, entity,
				StringResponse.class, currentJobToken);
			log.info("Controller responded: " + response.getMessage());
			currentJobIsCanceled = false;
			currentJobToken = null;
		}
	}

	/**
	 * Finishes the current job, if any, with the given state without throwing; the current job token
	 * is cleared in any case. Returns true when the job state was submitted or the job was canceled.
	 */
	private boolean forceFinishJobQuietly(final JobState jobState) {
		synchronized (jobTokenMonitor) {
			try {
				if (currentJobToken == null) {
					return false;
				}
				finishJob(jobState);
				return true;
			} catch (JobCanceledException e) {
				return true; // Not an issue, actually it is expected behaviour
			} catch (Exception e) {
				final String message = "Failed to set job state to " + jobState.toString();
				log.trace("Exception:", e);
				log.error(message + ": " + e.getMessage());
				System.err.println(message);
				return false;
			} finally {
				// Finishing anyway
				currentJobToken = null;
				currentJobIsCanceled = false;
			}
		}
	}

	/**
	 * Returns Build ID for scan process (name of the top-level .scasession entry of the MBS file, or null)
	 **/
	private static String getBuildID(File mbsFile) throws IOException {
		try (final ZipFile zf = new ZipFile(mbsFile)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final String name = entry.getName();
				if (name.endsWith(".scasession") && !name.contains("/") && !name.contains("\\")) {
					return name.substring(0, name.length() - ".scasession".length());
				}
			}
		}
		return null;
	}

	/**
	 * This method is called regularly after the SCA progress is determined from the local JMX
	 * MBean. It communicates the progress info to the cloud controller via REST
	 */

	private void sendScaProgress(ScaProgressBean scaProgressBean) {
		log.info("Sending SCA progress to cloud controler");
		HttpEntity<ScaProgressBean> entity = new HttpEntity<ScaProgressBean>(scaProgressBean, getCommonHeaders());
		final ResponseEntity<StringResponse> responseEntity = rest.exchange(getUrl() + "/worker/v1/progress/{token}",
			HttpMethod.POST, entity, StringResponse.class, currentJobToken);

		final Response response = responseEntity.getBody();
		if (null == response) {
			log.error("ERROR - [SCA progress] Improper REST end-point or Authentication failure!");
		}

		if (response instanceof StringResponse) {
			StringResponse stringResponse = (StringResponse) response;
			log.debug("Controller responded:  " + stringResponse.getMessage());
		} else {
			log.error("ERROR - [SCA progress] Unexpected response type!");
		}
	}

	/**
	 * This method instantiates a JMX watcher thread that does connection to SCA MBean server and
	 * collect progress info
	 */
	public void launchWatcher() {
		execService = Executors.newSingleThreadExecutor();

		class MyScaWatcher implements Runnable {
			boolean checkForProgress = false; // JMX progress reporting only runs when this is true
			JMXConnector jmxc;
			MBeanServerConnection mbsc;

			@Override
			public void run() {
				Integer n = 0;
				if ((5 * 1000 > WORKER_JOBWATCHER_INTERVAL)
					|| ((60 * 60 * 1000) < WORKER_JOBWATCHER_INTERVAL)) { // Set sanity limits if outside 5 seconds to 1 hour
					WORKER_JOBWATCHER_INTERVAL = 5 * 1000;
				}
				jmxc = null;
				mbsc = null;
				final String jmxHost = "localhost";
				final String jmxPort = (scaJmxPort != null) ? scaJmxPort : "9090";
				try {
					// Check for SCA JVM running before attempting JMX connection
					while ((null == currentScaProcessRunner) || (null == currentScaProcessRunner.getProcess())) {
						Thread.sleep(1000);
					}

					// JMX Monitoring: One time connect to SCA JMX MBean server and attach to our MBean
					connectToScaProgressMbean(jmxHost, jmxPort);
					final boolean mbscAvailable = (null != mbsc);

					// Watch and report loop; also kill the process if cancellation is requested.
					while (true) {
						Process myJobProcess = currentScaProcessRunner.getProcess();

						// Thread.interrupted() clears the flag it reads. An interrupt from
						// shutdownNow that arrives while the thread is sleeping surfaces instead
						// as the InterruptedException caught below.
						if (Thread.interrupted()) {
							// our job processor is cancelling:
							log.trace("watcher exiting based on flag.");
							break;
						}

						log.trace("In watcher, iteration: " + (n++) + ", myProcess =" + myJobProcess);
						// Once cancellation is seen, the watcher kills SCA and ends. runProcess
						// then sees isJobCanceled and throws JobCanceledException once the process
						// has ended.
						updateJobCanceledStatus();
						if (isJobCanceled()) {
							log.info("Job has been canceled, killing processes");
							killProcesses();
							log.trace("Watcher exiting after killing.");
							return;
						}

						if (checkForProgress && mbscAvailable) { // After successfully attaching
							ScaProgressBean scaProgressBean = JmxScaProgressHelper.getMbeanScaProgressBean(mbsc);
							ProgressCommand.printProgressLive(scaProgressBean);

							if (null == scaProgressBean) {
								log.warn("SCA progress info not available - skip sending to cloud controller");
							} else {
								try {
									sendScaProgress(scaProgressBean);
								} catch (Exception e) {
									String errMsg = "Error when communicating with CloudScan REST controller";
									log.error(errMsg);
									System.out.println("\n" + errMsg);
								}
							}
						}
						// Wait for the requested time before trying again
						Thread.sleep(WORKER_JOBWATCHER_INTERVAL);
					}
				} catch (IOException ioe) {
					log.trace("exiting watcher on IOException");
				} catch (InterruptedException ie) {
					log.trace("exiting watcher on interruption.");
				} catch (Exception e) {
					log.warn("Watcher exited on some other exception. " + e);
				} finally {
					JmxScaConnector.closeJmxConnection(jmxc, log);
				}
			}

			/**
			 * Returns at once unless checkForProgress is set. Otherwise it opens the connector,
			 * gets the MBean connection and checks that SCA's MBean is present. Any failed step
			 * leaves mbsc null and closes the connector, so the loop skips progress reporting.
			 */
			private void connectToScaProgressMbean(String jmxHost, String jmxPort) {
				if (!checkForProgress) {
					return;
				}
				boolean goOn = true;
				try {
					this.jmxc = JmxScaConnector.openJmxConnection(jmxHost, jmxPort, scaJmxUserName, scaJmxPassword, log);
				} catch (final JmxCommunicationException e) {
					goOn = false;
					log.error("Error when connecting to SCA JMX remote server");
				}
				if (goOn) {
					try {
						this.mbsc = JmxScaConnector.getMbeanConnection(this.jmxc, log);
					} catch (final JmxCommunicationException e) {
						goOn = false;
						log.error("Error when connecting to SCA MBean");
						JmxScaConnector.closeJmxConnection(this.jmxc, log);
					}
				}
				if (goOn) {
					goOn = JmxScaProgressHelper.checkForSCA(this.mbsc, log);
				}

				if (!goOn) {
					this.mbsc = null;
					JmxScaConnector.closeJmxConnection(this.jmxc, log);
				} else {
					log.info("Attached to remote JMX SCA MBean object");
				}
			}
		} // end class MyScaWatcher

		MyScaWatcher myScaWatcher = new MyScaWatcher();
		execService.execute(myScaWatcher);
	}

	/**
	 * The watcher usually sits in a sleep of up to the poll interval. After two seconds
	 * shutdownNow interrupts it. An InterruptedException from awaitTermination propagates out of
	 * runProcess's finally block.
	 */
	private void attemptStopWatcher() throws InterruptedException {
		// shutdownNow() only makes a best-effort attempt (typically Thread.interrupt()) to stop the
		// running watcher, so the watcher checks for interruption in its main loop.
		this.execService.shutdown();

		this.execService.awaitTermination(2, TimeUnit.SECONDS);

		final List<java.lang.Runnable> jobs = this.execService.shutdownNow();
		log.trace("execService shutdown..." + jobs.size() + " jobs were cancelled.");
		log.trace("executor.isShutdown() returns " + this.execService.isShutdown() + " and "
			+ "executor.isTerminated() returns " + this.execService.isTerminated());
	}

	/**
	 * Returns the process exit code, or -1 when shutdown began before the start or when running
	 * failed. Cancellation is checked before the start and after the process ends. For watchable
	 * commands it records the Windows Java PIDs, publishes the runner and starts the watcher
	 * before the process begins. The finally block clears scanActive and stops the watcher.
	 */
	protected int runProcess(List<String> cmds, File workDir, boolean isWatchable)
		throws InterruptedException, JobCanceledException {

		updateJobCanceledStatus();
		throwIfJobCanceled();
		try {
			ProcessRunner runner = new ProcessRunner(cmds.toArray(new String[cmds.size()]));

			if (isWatchable) {
				if (SystemUtil.isWindows()) {
					this.taskSetBefore = getWindowsJavaPIDs();

				}
				this.currentScaProcessRunner = runner;
				launchWatcher();
			}

			runner.setWorkDir(workDir);
			// One synchronized check either sees a shutdown and skips the run, or marks the scan
			// active before the shutdown hook can read it. Without it, the hook could skip a
			// process that is just starting.
			if (checkShutdownElseMarkScanActive(isWatchable)) {
				return -1;
			}
			final int exitValue = runner.execute(); // May be either time consuming or fails
			final String message = String.format("SCA command finished with status %d", exitValue);
			final String stdOut = (runner.hasStdOut()) ? ("Stdout:\n" + runner.getStdOut()) : null;
			final String stdErr = (runner.hasStdErr()) ? ("Stderr:\n" + runner.getStdErr()) : null;
			// This choice only picks the log level. A zero exit that wrote to stderr is logged as
			// an error, but 0 is still returned, and executeCommand decides success from the code.
			if ((exitValue == 0 && !runner.hasStdErr()) || isJobCanceled()) {
				// Some kind of termination, but not an error
				log.debug(message);
				if (stdOut != null) {
					log.trace(stdOut);
				}
				if (stdErr != null) {
					log.trace(stdErr);
				}
			} else {
				final String error = "Error occurred during running SCA command " + StringUtils.join(cmds, " ");
				log.error(error);
				System.out.println(error);

				// This would give a background to the error:
				log.error(message);
				if (stdOut != null) {
					log.error(stdOut);
				}
				if (stdErr != null) {
					log.error(stdErr);
				}
			}
			throwIfJobCanceled();
			return exitValue;
		} catch (JobCanceledException e) {
			throw e;
		} catch (Exception e) {
			log.trace("Exception:", e);
			log.error("SCA command execution failed: " + e.getMessage());
			// If the failure came from a kill after cancellation, the caller gets
			// JobCanceledException instead of -1.
			throwIfJobCanceled();
			return -1;
		} finally {

			disableScanActive();
			if (isWatchable) {
				attemptStopWatcher();
			}
		}
	}

	/**
	 * checkSuccessful receives the raw code, including the -1 runProcess uses for shutdown or
	 * launch failure, and is declared to throw ScaCommandException.
	 */
	private void executeCommand(String scaPath, final ScaExecutionCommand command)
		throws InterruptedException, JobCanceledException, ScaCommandException {
		final int result = executeCommandAndGetScaReturnCode(scaPath, command);
		command.checkSuccessful(result);
	}

	/**
	 * Builds the argument list as the SCA path, then the command's own arguments, then any JMX
	 * options. The process runs in the command's working directory.
	 */
	private int executeCommandAndGetScaReturnCode(String scaPath, ScaExecutionCommand command)
		throws InterruptedException, JobCanceledException {
		log.debug(command.getExecutionLogMessage());
		List<String> cmdArgs = new ArrayList<>();
		cmdArgs.add(scaPath);
		cmdArgs.addAll(command.getCmdArgs());
		// JMX options are added only for watchable commands with auth enabled and with port,
		// access file and password file all set. They are passed to SCA's JVM as -VM: options.
		// The port listens on localhost only, where the progress watcher connects, since the
		// traffic is not encrypted.
		if (command.isWatchable() && useJmxAuth && !StringUtil.isEmpty(scaJmxPort) &&
			!StringUtil.isEmpty(scaJmxAccessFile) && !StringUtil.isEmpty(scaJmxPasswordFile)) {
			final List<String> jmxVmOptions = Arrays.asList(
				"-VM:Dcom.sun.management.jmxremote.port=" + scaJmxPort,
				"-VM:Dcom.sun.management.jmxremote.host=localhost",
				"-VM:Dcom.sun.management.jmxremote.ssl=false",
				"-VM:Dcom.sun.management.jmxremote.authenticate=true",
				"-VM:Dcom.sun.management.jmxremote.access.file=" + scaJmxAccessFile,
				"-VM:Dcom.sun.management.jmxremote.password.file=" + scaJmxPasswordFile
			);
			cmdArgs.addAll(jmxVmOptions);
		}
		final int result = runProcess(cmdArgs, new File(command.getWorkingDir()), command.isWatchable());
		return result;
	}

	/**
	 * Lists java.exe processes of the current user in CSV without a header and collects the second
	 * field as the PID. A service account name ending in "$" is replaced by SYSTEM. Reading stops
	 * at the tasklist no-match message, and failures are only logged at debug level, giving an
	 * empty or partial set.
	 */
	private static Set<String> getWindowsJavaPIDs() {
		Log log = LogFactory.getLog("com.renriza.cloud.cli.command.WorkerCommand");
		String username = System.getenv("USERNAME");
		// Service account names end with '$'; their processes are listed under SYSTEM
		if (username.endsWith("$")) {
			username = "SYSTEM";
		}
		final String userfilter = "\"username eq " + username + "\"";
		// Filter by USERNAME helps in very busy systems
		final String[] tasklistCmd = {"tasklist", "/FI", userfilter, "/FI", "\"imagename eq java.exe\"", "/FO", "csv",
			"/nh"};
		Set<String> javaPids = new TreeSet<>();
		try {
			final Process process = new ProcessBuilder(tasklistCmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder outBuffer = new StringBuilder("Java process list: \n");
			String line;
			while ((null != (line = in.readLine()))
				&& !line.contains("INFO: No tasks are running which match the specified criteria.")) {
				outBuffer.append(line).append("\n");
				// first field in a csv line is image name, second is PID, third is session number
				javaPids.add(line.split(",")[1]);
			}
			in.close();
			process.waitFor();
			log.trace(outBuffer);
		} catch (Exception ioe) {
			log.debug(ioe);
		}
		return javaPids;
	}

	/**
	 * Runs SCA with -version and returns its stdout on exit 0. A non-zero exit prints stderr and
	 * throws IllegalArgumentException; a launch failure is printed and passed to
	 * logAndThrowException.
	 */
	private String getScaVersion(final String pathToSca) throws Exception {
		// Run this command: c:\>sourceanalyzer -version
		String[] scaCommand = {pathToSca, "-version"};

		ProcessRunner runner = new ProcessRunner(scaCommand);
		int exitcode = -1;
		try {
			exitcode = runner.execute();
		} catch (Exception e) {
			System.err.println("Error running SCA version check: Ensure SCA path property is configured and SCA is "
				+ "installed! \n" + e.toString());
			logAndThrowException(e.toString());
		}
		if (0 == exitcode) {
			String stdOut = runner.getStdOut();
			log.debug("SCA version is " + stdOut); // Return the Sca version
			return stdOut;
		} else {
			String errorString = runner.getStdErr();
			log.error(errorString);
			System.err.println("Error running SCA version check: Ensure SCA path property is configured and SCA is "
				+ "installed! \n" + errorString);
			throw new IllegalArgumentException(errorString);
		}
	}

	/**
	 * Both the root and each entry's target are made canonical, so an entry such as "../x"
	 * resolves outside the root and is skipped. Each file entry is copied until read returns -1,
	 * and an existing file is overwritten.
	 */
	private void extractZip(File zipFile, File outputRoot) throws IOException {
		outputRoot = outputRoot.getCanonicalFile();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buf = new byte[4096];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				final File output = new File(outputRoot, entry.getName()).getCanonicalFile();
				// Skip entries that would end up outside the output root
				if (!isUnder(outputRoot, output)) {
					continue;
				}
				if (entry.isDirectory()) {
					output.mkdirs();
				} else {
					output.getParentFile().mkdirs();
					output.createNewFile();
					final OutputStream out = new FileOutputStream(output);
					try {
						int len;
						while ((len = in.read(buf)) >= 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Walks the child's parents until one equals the root. With root /a, the child /a/b/c climbs
	 * through /a/b to /a and gives true, while /x climbs to / and then null, giving false. It
	 * relies on both paths being canonical.
	 */
	private boolean isUnder(File root, File child) {
		if (child == null) {
			return false;
		}
		if (child.equals(root)) {
			return true;
		}
		return isUnder(root, child.getParentFile());
	}

	/**
	 * Reads the job state from the controller for currentJobToken. Only a StateResponse updates
	 * jobRetrieveData, so any other response returns the previously stored state.
	 */
	protected JobState getJobState() throws Exception {
		final HttpEntity<String> entity = new HttpEntity<String>(getCommonHeaders()); // Blank body with headers
		final ResponseEntity<AbstractResponse> responseEntity = rest.exchange(getUrl() + "/worker/v1/status/{token}",
			HttpMethod.GET, entity, AbstractResponse.class, currentJobToken);

		final Response response = responseEntity.getBody();

		if (response instanceof StateResponse) {
			StateResponse stateResponse = (StateResponse) response;
			jobRetrieveData.setState(stateResponse.getState());
			jobRetrieveData.setHasFiles(stateResponse.getHasFiles());
		}

		// if we got no errors thrown so far, return a valid state
		return jobRetrieveData.getState();
	}

	private synchronized void setShutdownInProgress() {
		shutdownInProgress = true;
	}

	private synchronized boolean isShutdownInProgress() {
		return shutdownInProgress;
	}

	/**
	 * Returns true when shutdown has begun. Otherwise it records whether the command is watchable,
	 * so non-watchable commands leave scanActive false and the shutdown hook does not kill them.
	 */
	private synchronized boolean checkShutdownElseMarkScanActive(boolean watchable) {
		if (!shutdownInProgress) {
			scanActive = watchable;
		}
		return shutdownInProgress;
	}

	private synchronized boolean isScanActive() {
		return scanActive;
	}

	private synchronized void disableScanActive() {
		scanActive = false;
	}

	/**
	 * Registers two hooks, which the JVM runs concurrently in no fixed order. The first marks the
	 * shutdown and reports the current job as FAULTED. The second marks the shutdown and, when a
	 * scan is active, kills the SCA processes.
	 */
	private void attachShutdownHooks() {

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				log.debug("Starting shutdown hook for current job token...");
				setShutdownInProgress();
				forceFinishJobQuietly(JobState.FAULTED);
				log.debug("Finishing shutdown hook for current job token...");
			}
		});

		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				setShutdownInProgress();
				log.debug("scanActive inside shutdown is " + isScanActive());
				if (!isScanActive()) {
					return; // Nothing to do with process
				}
				try {
					// Wait up to five seconds for the SCA process to be started before killing it
					int n = 0;
					// Waits up to five one-second rounds for the runner's process to appear, then
					// kills whatever is found.
					while ((n++ < 5)
						&& (null == currentScaProcessRunner || null == currentScaProcessRunner.getProcess())) {
						Thread.sleep(1000);
						log.debug("looping to get current process...");
					}
					killProcesses();
					log.debug("shutdown hook exiting after killing.");
				} catch (InterruptedException ie) {
					log.debug("Exiting shutdown hook on InterruptedException: " + ie);
				} catch (IOException ioe) {
					log.debug("Exiting shutdown hook on IOException: " + ioe);
				} catch (Exception e) {
					log.debug("Exiting shutdown hook on Exception: " + e);
				}
			}
		});
		log.debug("Attached Shutdown hooks ...");
	}

	/**
	 * On Windows, force-kills with their child trees the Java processes that appeared since
	 * taskSetBefore was taken. On every platform it then destroys the runner's own process when
	 * one exists.
	 */
	private void killProcesses() throws IOException {
		Process myJobProcess = currentScaProcessRunner.getProcess();
		if (SystemUtil.isWindows()) {
			Set<String> pIDs = getWindowsJavaPIDs();
			pIDs.removeAll(taskSetBefore);
			for (String pID : pIDs) {
				log.trace("Process PID being killed is " + pID);
				Runtime.getRuntime().exec(("taskkill /pid " + pID + " /T /f").split("\\s+"));
			}
		}
		if (null != myJobProcess) {
			myJobProcess.destroy(); // SIGTERM
		}
	}

}
