/*
 * Runs a long-lived worker that registers with a Controller over HTTP, polls it for scan jobs,
 * runs the SCA executable on each job's payload, and uploads the result and log files. execute
 * first checks the work directories, loads a persistent UUID held under a file lock, and builds
 * capability data. It then greets the Controller, optionally joins a pool, starts scheduled disk
 * cleanup and adds a shutdown hook. After that it loops over fetchAndProcessJob and an idle sleep
 * until the shutdown flag is set. Each job runs in its own directory under the jobs dir, named
 * after the job token. currentJobToken and currentJobIsCanceled are shared between the main loop,
 * the SCA watcher callbacks and the shutdown hook, and are guarded by jobTokenMonitor; SCA runs
 * are serialized by scaExecLock.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.command.worker.ScaExecutor;
import com.renriza.cloud.cli.command.worker.ZipExtractor;
import com.renriza.cloud.cli.command.worker.capability.WorkerCapabilityBeanFactory;
import com.renriza.cloud.cli.command.worker.watcher.JmxSettings;
import com.renriza.cloud.cli.command.worker.watcher.ScaProgressListener;
import com.renriza.cloud.cli.command.worker.watcher.ShutdownListener;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.exceptions.JobCanceledException;
import com.renriza.cloud.cli.exceptions.JobTimeoutException;
import com.renriza.cloud.cli.exceptions.ScaCommandException;
import com.renriza.cloud.cli.exceptions.WorkerFatalException;
import com.renriza.cloud.cli.option.WorkerActionCliOption;
import com.renriza.cloud.cli.option.sca.ScaGeneralOption;
import com.renriza.cloud.cli.option.sca.ScaScanOption;
import com.renriza.cloud.cli.util.FileUtil;
import com.renriza.cloud.cli.util.LoggerConfiguration;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.cli.util.ScaArgParser;
import com.renriza.cloud.cli.util.WorkerDiskCleanup;
import com.renriza.cloud.shared.Constants;
import com.renriza.cloud.shared.FileType;
import com.renriza.cloud.shared.JobState;
import com.renriza.cloud.shared.bean.AbstractResponse;
import com.renriza.cloud.shared.bean.BooleanResponse;
import com.renriza.cloud.shared.bean.JobInfoResponse;
import com.renriza.cloud.shared.bean.ScaProgressBean;
import com.renriza.cloud.shared.bean.StateResponse;
import com.renriza.cloud.shared.bean.StringResponse;
import com.renriza.cloud.shared.bean.WorkerCapabilityBean;
import com.renriza.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * A command that acts as a worker, i.e. it repetedly asks the Controller for jobs, then executes
 * it and reports results. Command including sub commands make extensive use of the
 * {@link AbstractClientCommand} features.
 *
 */
@Service
public class WorkerCommand extends AbstractClientCommand implements ShutdownListener, ScaProgressListener {

	/**
	 * The property is in seconds and the expression turns it into milliseconds, so the default 5
	 * becomes 5000. idleWorkerSleep clamps it before use.
	 */
	@Value("#{ ${worker_sleep_interval:5} * T(org.apache.commons.lang3.time.DateUtils).MILLIS_PER_SECOND }")
	private int WORKER_SLEEP_INTERVAL;

	/**
	 * Polling interval in milliseconds handed to ScaExecutor; the default 5 seconds becomes 5000.
	 */
	@Value("#{ ${worker_jobwatcher_interval:5} * T(org.apache.commons.lang3.time.DateUtils).MILLIS_PER_SECOND }")
	private int WORKER_JOBWATCHER_INTERVAL;

	/**
	 * The property is in hours, so the default 168 becomes 168 * 3,600,000 = 604,800,000 ms.
	 */
	@Value("#{ ${worker_cleanup_age:168} * T(org.apache.commons.lang3.time.DateUtils).MILLIS_PER_HOUR }")
	private Long WORKER_CLEANUP_AGE; //max. age of stale files in ms subject to cleanup

	/**
	 * The default of 1 hour becomes 3,600,000 ms.
	 */
	@Value("#{ ${worker_cleanup_interval:1} * T(org.apache.commons.lang3.time.DateUtils).MILLIS_PER_HOUR }")
	private Long WORKER_CLEANUP_INTERVAL; //min. interval between cleanup runs in ms

	/**
	 * Passed through unchanged as the last ScaExecutor constructor argument.
	 */
	@Value("${delete_sca_build_dir:true}")
	private boolean deleteScaBuildDir;

	/**
	 * Also named in the error shown when another process already holds the lock on this file.
	 */
	public static final String WORKER_PERSIST_FILE = "worker_persist.properties";
	private static final String WORKER_UUID_PROPERTY = "uuid";

	/**
	 * Monitor for currentJobToken and currentJobIsCanceled, which the main loop, the ScaExecutor
	 * callbacks and the shutdown hook thread all read and change.
	 */
	private final Object jobTokenMonitor = new Object();
	/**
	 * Token of the job in progress, or null between jobs. startJob sets it; forceFinishJobQuietly
	 * and the end of fetchAndProcessJob clear it. It is used as the URI variable and form field in
	 * every per-job Controller call.
	 */
	private String currentJobToken;
	/**
	 * Working directory of the JVM; relative configured directories are resolved against it.
	 */
	private final String BASE_DIR = System.getProperty("user.dir");
	public static final String PROPS_DEFAULT_DIR = "props";
	public static final String JOBS_DEFAULT_DIR = "jobs";

	/**
	 * Read from, or first written to, the persist file by loadWorkerUuid, so it survives restarts;
	 * it is sent in every request header.
	 */
	private String workerUuid;

	/**
	 * Generated anew on every run and sent alongside the persistent UUID in the headers.
	 */
	private String workerProcessUuid;

	/**
	 * Built once in execute and sent as the body of the hello, shutdown and job request calls.
	 */
	private WorkerCapabilityBean workerCapabilityBean;

	/**
	 * Sticky flag: once isJobCanceled sets it to true, no further status polls are made until
	 * startJob, finishJob or forceFinishJobQuietly resets it.
	 */
	private boolean currentJobIsCanceled;

	/**
	 * Set only by the shutdown hook thread; read and written through the synchronized accessors so
	 * the main thread sees the change.
	 */
	private boolean shutdownInProgress = false;

	/**
	 * These JMX values are used only when useJmxAuth is true; otherwise ScaExecutor gets null
	 * settings.
	 */
	@Value("${sca_jmx_port:}")
	private String scaJmxPort;
	@Value("${sca_jmx_access_file:}")
	private String scaJmxAccessFile;
	@Value("${sca_jmx_password_file:}")
	private String scaJmxPasswordFile;
	@Value("${sca_jmx_user_name:}")
	private String scaJmxUserName;
	@Value("${sca_jmx_password:}")
	private String scaJmxPassword;
	@Value("${use_jmx_auth:false}")
	private boolean useJmxAuth;

	/**
	 * Fair lock, so waiting threads get it in arrival order. process holds it for the whole SCA
	 * run, and the same instance is passed to WorkerDiskCleanup.
	 */
	private final Lock scaExecLock = new ReentrantLock(true);

	/**
	 * Both paths are resolved once in the constructor and never change.
	 */
	private final File workerPersistFile;
	private final File jobsDir;
	/**
	 * Lock on the persist file taken by loadWorkerUuid. While this process holds it, another
	 * worker that opens the same file gets null from tryLock and stops.
	 */
	private static FileLock lock;

	/**
	 * Last time a failed job request of each exception class was logged; logException uses it to
	 * throttle, and any successful request clears it.
	 */
	private final Map<Class<? extends Throwable>, Date> exceptionLastSeen = new HashMap<>();

	/**
	 * Thread currently sleeping between retries in callControllerWithRetry, so the shutdown hook
	 * can interrupt it; null when no retry wait is active.
	 */
	private Thread sleepingThread = null;

	/**
	 * Each match is either a quoted span or a token that starts with a non-quote, followed by any
	 * spacing. For example, -Xmx4G "-Dx=a b" yields -Xmx4G and "-Dx=a b", and process later strips
	 * the quotes.
	 */
	private static final Pattern regexToSplitOnSpaceExceptBetweenQuotes = Pattern.compile("([^\"]\\S*|\".+?\")\\s*");
	/**
	 * Per-job file logging is attached to this logger under this appender name and is removed by
	 * the same name after the job.
	 */
	private static final String LOGGER_NAME = "com.renriza.cloud";
	private static final String APPENDER_NAME = "jobLogfile";

	/**
	 * A blank directory property falls back to "props" or "jobs" under the working directory.
	 */
	@Autowired
	public WorkerCommand(
			@Value("${props_dir:}") String workerPersistPropertiesDir,
			@Value("${jobs_dir:}") String jobsDir) {
		this.workerPersistFile = getWorkerPersistPropertiesFile(workerPersistPropertiesDir);
		this.jobsDir = getJobsDir(jobsDir);
	}

	public File getWorkerPersistFile() {
		return workerPersistFile;
	}

	public File getJobsDir() {
		return jobsDir;
	}

	private File getJobsDir(String jobsDir) {
		return getDirectoryOrDefault(jobsDir, JOBS_DEFAULT_DIR);
	}

	/**
	 * Executes this command.
	 *
	 * @throws CommandException
	 */
	@Override
	public void execute() throws CommandException {
		System.out.println("Initializing sensor authentication token...");
		// The base command runs first; worker setup continues only if it returns normally.
		super.execute();
		try {
			// Checked before anything is written, so an unwritable directory stops the worker at
			// once instead of failing each job.
			checkWorkingDirsAreWritable();
			// Both UUIDs must be set before the first Controller call, because getCommonHeaders
			// sends them.
			workerProcessUuid = generateWorkerProcessUuid();
			workerUuid = loadWorkerUuid();
			String scaPath = getScaExecutablePath();
			log.debug("SCA is here: " + scaPath);
			// The SCA path is resolved once and used for every job, for license cleanup and for
			// disk cleanup.
			workerCapabilityBean = new WorkerCapabilityBeanFactory(jobStartData, scaPath).createWorkerCapabilityBean();

			// tell the controller that the worker exists
			sayHelloToController();

			// Pool assignment is optional, but when requested any failure is fatal.
			if (hasActionOption(WorkerActionCliOption.POOL_UUID)) {
				String poolUuid = getActionOptionValue(WorkerActionCliOption.POOL_UUID);
				assignToSensorPool(poolUuid);
			}

			// Scheduled cleanup of old job directories, using the configured age and interval and
			// the same lock that guards SCA runs.
			WorkerDiskCleanup workerDiskCleanup = new WorkerDiskCleanup(scaPath, scaExecLock);
			workerDiskCleanup.launchScheduledDiskCleanup(jobsDir, WORKER_CLEANUP_AGE, WORKER_CLEANUP_INTERVAL);

			// The hook is added only after setup succeeds, so a failed start never reports a job
			// state.
			attachShutdownHooks();

			// reset the LIM license state before accepting jobs
			try {
				System.out.println("Preparing SCA for work...");
				// A failure here is only logged; the worker still accepts jobs.
				releaseLimLicense(scaPath);
			}
			catch (IOException e) {
				log.error("Error releasing the SCA license seat back to the LIM server.", e);
			}

			System.out.println("Ready for work.");
			// A true result means a final state reached the Controller, so the next job is
			// requested at once. A false result (no job, or no state sent) leads to the idle
			// sleep.
			while (!isShutdownInProgress()) {
				try {
					if (fetchAndProcessJob(scaPath))
						continue;
				}
				catch (RuntimeException e) {
					log.trace("Exception:", e);
					log.error(String.format("Caught exception %s: %s", e.getClass().getSimpleName(), e.getMessage()));
				}
				catch (InterruptedException e) {
					break;
				}
				// Skips the sleep when shutdown began during the last iteration.
				if (isShutdownInProgress())
					continue;
				try {
					idleWorkerSleep();
				}
				catch (InterruptedException e) {
					break;		// sleep interrupted by shutdown hook
				}
			}
			System.out.println("Exiting worker...");
		}
		catch (WorkerFatalException e) {
			// Every fatal setup error ends the command as a CommandException.
			throwCommandException("Worker fatal error occurred", e);
		}
	}

	/**
	 * Checks for the read/write access to mandatory working directories
	 * @throws WorkerFatalException
	 */
	private void checkWorkingDirsAreWritable() throws WorkerFatalException {
		checkDirIsWritable(workerPersistFile.getParentFile());
		checkDirIsWritable(jobsDir);

	}

	/**
	 * Reports the message on both the log and stderr and wraps the cause when there is one. For
	 * example, "Controller hello failed" with a cause message "boom" prints "Controller hello
	 * failed: boom".
	 */
	private WorkerFatalException createWorkerFatalException(String msg, Exception e) {
		WorkerFatalException ex;
		String fullMessage = msg + (e != null ?  ": " + e.getMessage() : "");
		log.error(fullMessage);
		System.err.println(fullMessage);
		if (e != null) {
			log.debug("", e);
			ex = new WorkerFatalException(msg, e);
		} else {
			ex = new WorkerFatalException(msg);
		}
		return ex;
	}

	private WorkerFatalException createWorkerFatalException(String msg) {
		return createWorkerFatalException(msg, null);
	}

	/**
	 * Checks that the application user can create and delete files in the specified directory
	 * @param dir - target directory
	 * @throws WorkerFatalException
	 */
	private void checkDirIsWritable(File dir) throws WorkerFatalException {
		// Missing directories, including parents, are created first; failure to create them is
		// fatal.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw createWorkerFatalException(String.format("Cannot create work directory '%s', test file creation failed", dir));
			}
		}
		try {
			// A random name keeps concurrent workers from colliding, and CREATE_NEW fails rather
			// than reuse an existing file.
			String testFilename = "scancentral_worker_" + UUID.randomUUID() + ".tmp";
			Path path = FileUtils.getFile(dir, testFilename).toPath();
			// OpenOption.DELETE_ON_CLOSE simultaneously tests the ability of creating/deleting a file
			try (OutputStream o = Files.newOutputStream(path,
					StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW, StandardOpenOption.DELETE_ON_CLOSE)) {
				o.write("write_test".getBytes());
			}
		} catch (Exception e) {
			throw createWorkerFatalException(String.format("Cannot write to work directory '%s', test file creation failed", dir), e);
		}
	}

	/**
	 * Tells the Controller about the sensor existence
	 * @throws WorkerFatalException
	 */
	private void sayHelloToController() throws WorkerFatalException {
		// The "/rest" suffix is dropped only for the messages shown to the user.
		String rootUrl = StringUtils.removeEnd(getUrl(), "/rest");
		try {
			System.out.println("Pinging the Controller...");
			HttpEntity<WorkerCapabilityBean> entity = new HttpEntity<>(workerCapabilityBean, getCommonHeaders());
			StringResponse response = callController("/v2/worker/hello", HttpMethod.POST, entity, StringResponse.class);
			log.debug("Controller responded: " + response.getMessage());
			System.out.println("The Controller at " + rootUrl + " is UP");
			System.out.println(response.getMessage());

		} catch (ControllerResponseException e) {
			// The cause picks the hint shown to the user; every branch still ends in a fatal
			// exception.
			if (e.getCause() instanceof ResourceAccessException) {
				System.err.println("The Controller at " + rootUrl
						+ " is unavailable and the connection was refused. "
						+ "Please verify that the Controller is running.");
			} else if (e.getCause() instanceof HttpClientErrorException.NotFound) {
				System.err.println("No Controller was found at " + rootUrl + ". "
						+ "Please verify that the specified URL is correct.");
			} else if (e.getCause() instanceof HttpClientErrorException.Unauthorized) {
				System.err.println("Authentication failed for the Controller at " + rootUrl
						+ ". Please verify that the worker_auth_token in worker.properties file is valid.");
			} else {
				System.err.println("The Controller at " + rootUrl + " returned " + e.getMessage() + ".");
			}
			throw createWorkerFatalException("Controller hello failed", e);
		}
	}

	/**
	 * Returns true only when a final job state reached the Controller or the job was canceled. On
	 * cancel, processJob rethrows JobCanceledException. The finally block then calls
	 * forceFinishJobQuietly(FAULTED); finishJob sees the sticky cancel flag and throws
	 * JobCanceledException again, which forceFinishJobQuietly treats as handled. The result is
	 * true with no FAULTED state sent.
	 */
	private boolean fetchAndProcessJob(String scaPath) throws InterruptedException {
		JobInfoResponse jobInfoResponse;
		File targetDir;
		File scaLogFile = null;
		File sensorLogFile = null;
		boolean isStatusSubmitted = false;
		// look for shutdown flag before requesting the job
		if (checkIfShutdownRequested()) {
			String message = "Received shutdown request";
			log.info(message);
			System.out.println(message);
			System.exit(0);
		}
		// On success, requestJob has already set currentJobToken through startJob.
		jobInfoResponse = requestJob();
		if (jobInfoResponse == null)
			return false;

		try {
			targetDir = new File(jobsDir, currentJobToken);
			// A false result from mkdir is accepted when the directory already exists, so a
			// repeated token reuses its directory.
			if (!targetDir.mkdir() && !targetDir.isDirectory()) {
				throw new IOException("Unable to create directory " + targetDir);
			}
			sensorLogFile = new File(targetDir, "scancentral_sensor.log");
			// Copies logging for this job into its own directory, so the file can be uploaded with
			// the results.
			LoggerConfiguration.addFileAppender(LOGGER_NAME, APPENDER_NAME, sensorLogFile, jobInfoResponse.getDiagnosisEnabled());
			scaLogFile = new File(targetDir, "scan.log");
			isStatusSubmitted = processJob(scaPath, scaLogFile, jobInfoResponse, targetDir);
			System.out.println("Job processing ended");
		} catch (JobCanceledException jce) {
			/* report and then fetch a new job */
		} catch (InterruptedException e) {
			String message = "Job processing interrupted";
			log.error(message);
			System.err.println(message);
			// The finally block runs first, then execute's loop sees the interruption and stops.
			throw e;
		} catch (Exception e) {
			String message = "Job processing failed with exception";
			log.error(message, e);
			System.err.println(message + ": " + e.getMessage());
		} finally {
			// The appender is detached before upload so the job's sensor log stops being written
			// to while it is sent.
			LoggerConfiguration.removeAppender(LOGGER_NAME, APPENDER_NAME);
			// Logs are sent while currentJobToken is still set, because the uploads use it as the
			// job token.
			sendLogs(scaLogFile, sensorLogFile);
			if (!isStatusSubmitted) {
				// Any path that did not report a final state, including unknown job types and
				// unexpected errors, reports FAULTED here.
				isStatusSubmitted = forceFinishJobQuietly(JobState.FAULTED);
			}
			currentJobToken = null;
		}
		return isStatusSubmitted;
	}

	private void idleWorkerSleep() throws InterruptedException {
		// Values under 5 seconds or over one hour fall back to 5 seconds. For example, a setting
		// of 2 gives 2000 ms, which becomes 5000; a setting of 7200 gives 7,200,000 ms, which
		// exceeds 3,600,000 and also becomes 5000.
		if (1000 * 5 > WORKER_SLEEP_INTERVAL || 1000 * 60 * 60 < WORKER_SLEEP_INTERVAL) {
			WORKER_SLEEP_INTERVAL = 1000 * 5;
		}
		Thread.sleep(this.WORKER_SLEEP_INTERVAL);
	}

	/**
	 * Queries the Controller for shutdown request
	 * @return true if the Controller requested a shutdown
	 */
	private boolean checkIfShutdownRequested() {
		// Any Controller error counts as "no shutdown requested".
		try {
			HttpEntity<WorkerCapabilityBean> entity = new HttpEntity<>(workerCapabilityBean, getCommonHeaders());
			BooleanResponse response = callController("/v2/worker/shutdown", HttpMethod.POST, entity, BooleanResponse.class);
			return response.getBooleanValue();
		} catch (ControllerResponseException ex) { /* do nothing */ }
		return false;
	}

	private JobInfoResponse requestJob() throws InterruptedException {
		try {
			HttpEntity<WorkerCapabilityBean> entity = new HttpEntity<>(workerCapabilityBean, getCommonHeaders());
			JobInfoResponse jobInfoResponse = callController("/v2/worker/request", HttpMethod.POST, entity, JobInfoResponse.class);

			// Any successful response resets throttling, so the next failure is logged
			// immediately.
			this.exceptionLastSeen.clear();
			// A response without a token means no job is available.
			if (jobInfoResponse.getJobToken() == null) {
				return null;
			}

			// May throw InterruptedException if shutdown began in the meantime; in that case the
			// job is reported FAULTED.
			startJob(jobInfoResponse.getJobToken());

			return jobInfoResponse;

		} catch (ControllerResponseException e) {
			// A 503 from the Controller is logged at info level and other causes at error level,
			// both throttled per exception class; an exception without a cause is logged every
			// time.
			if (e.getCause() instanceof HttpServerErrorException.ServiceUnavailable) {
				logException(e.getCause().getClass(), e.getMessage(), log::info);
			} else if (e.getCause() != null) {
				logException(e.getCause().getClass(), e.getMessage(), log::error);
			} else {
				log.error(String.format("Job request failed: %s", e.getMessage()), e);
			}
		}

		return null;
	}

	/**
	 * Logs the first failure of each class at once, then again only after more than
	 * Constants.LOG_EXCEPTION_INTERVAL milliseconds have passed since it was last logged.
	 */
	private void logException(Class<? extends  Throwable > cls, String message, Consumer<String> logMethod) {
		if (this.exceptionLastSeen.get(cls) == null) {
			logMethod.accept(String.format("Job request failed: %s", message));
			this.exceptionLastSeen.put(cls, new Date());
		} else {
			Date now = new Date();
			if ((now.getTime() - this.exceptionLastSeen.get(cls).getTime()) > Constants.LOG_EXCEPTION_INTERVAL) {
				logMethod.accept(String.format("Job request failed: %s", message));
				this.exceptionLastSeen.put(cls, now);
			}
		}
	}

	/**
	 * Returns true after COMPLETED, FAILED or TIMEOUT has been sent. It returns false for job
	 * types other than the two handled ones, and the caller then reports FAULTED. Other exceptions
	 * propagate without the done marker.
	 */
	private boolean processJob(String scaPath, File scaLogFile, JobInfoResponse jobInfo, File targetDir)
			throws InterruptedException, IOException, ControllerResponseException, JobCanceledException {
		boolean markTargetDirForCleanup = false;
		try {
			String message = "Controller responded with " + jobInfo.getJobtype() + " Job ID: " + jobInfo.getJobToken();
			System.out.println(message);
			log.info(message);
			//downloading job itself
			File targetFile = new File(targetDir, "job.zip");
			// The job archive is downloaded into job.zip, with the current token filling the
			// {token} URI variable.
			downloadFromController("/v2/worker/request/{token}", HttpMethod.GET, getCommonHeaders(), targetFile, currentJobToken);
			File payloadFile;
			// The payload's name depends on the job type and is expected to come out of the
			// archive.
			switch (jobInfo.getJobtype()) {
				case SCAN_JOB:
					payloadFile = new File(targetDir, "session.mbs");
					break;
				case TRANSLATION_AND_SCAN_JOB:
					payloadFile = new File(targetDir, "translation.zip");
					break;
				default:
					return false;
			}

			// Extraction happens only after the job type has been accepted.
			ZipExtractor.extractZip(targetFile, targetDir);

			boolean isSuccess = false;
			try {
				File fprFile = new File(targetDir, "scan.fpr");
				// ScaCommandException maps to FAILED and JobTimeoutException maps to TIMEOUT;
				// anything else leaves the try without a state being sent.
				process(scaPath, fprFile, targetDir, payloadFile, scaLogFile, jobInfo);
				// start uploading result file as soon as it was generated
				uploadResultFile(this.currentJobToken, fprFile, FileType.FPR);
				// finishJob throws JobCanceledException instead of sending the state if the job
				// was canceled meanwhile.
				finishJob(JobState.COMPLETED);
				isSuccess = true;
			} catch (ScaCommandException e) {
				log.info(String.format("SCA execution of job %s was unsuccessful", jobInfo.getJobToken()));
				log.info(e.getMessage());
				log.debug("", e);
				finishJob(JobState.FAILED);
			} catch (JobTimeoutException e) {
				log.info(String.format("Job %s timed out", jobInfo.getJobToken()), e);
				System.out.println(String.format("Job %s timed out", jobInfo.getJobToken()));
				finishJob(JobState.TIMEOUT);
			}
			// done.txt is the marker this code writes to flag a job directory for cleanup. It is
			// written after a reported outcome or a cancel, but not after other failures.
			markTargetDirForCleanup = true;
			return true;
		} catch (JobCanceledException e) {
			markTargetDirForCleanup = true;
			System.out.println("Job processing canceled");
			throw e;
		} finally {
			if (markTargetDirForCleanup) {
				try {
					FileUtils.touch(new File(targetDir, "done.txt"));
				} catch (Exception e) {
					log.error(String.format("Could not mark directory %s for cleanup", targetDir.toString()), e);
				}
			}
		}
	}

	private void sendLogs(File scaLogFile, File sensorLogFile) {
		sendScaLog(scaLogFile);
		sendSensorLog(sensorLogFile);
	}

	private void sendScaLog(File logFile) {
		// Prefers the support variant of the log when it exists. A null file stays null, and
		// uploadResultFile then only warns.
		File logForSending = logFile == null ? null : prepareLogFileToSend(logFile);
		try {
			uploadResultFile(this.currentJobToken, logForSending, FileType.LOG);
		} catch (IOException | ControllerResponseException e) {
			log.error(String.format("Error sending the Static Code Analyzer log file for the job %s to the Controller", this.currentJobToken), e);
		}
	}

	private void sendSensorLog(File logFile) {
		try {
			uploadResultFile(this.currentJobToken, logFile, FileType.SENSOR_LOG);
		} catch (IOException | ControllerResponseException e) {
			log.error(String.format("Error sending the sensor log file for the job %s to the Controller", this.currentJobToken), e);
		}
	}

	/**
	 * Builds the translation and scan argument lists, runs SCA while holding scaExecLock, and
	 * always releases the LIM license and the lock afterwards. A shutdown during the run becomes
	 * an InterruptedException.
	 */
	private void process(String scaPath, File fprFile, File targetDir, File payloadFile, File logFile, JobInfoResponse jobInfo)
			throws InterruptedException, IOException, ControllerResponseException, ScaCommandException, JobCanceledException, JobTimeoutException {
		JmxSettings jmxSettings = null;
		if (useJmxAuth) {
			jmxSettings = new JmxSettings(scaJmxPort, scaJmxAccessFile, scaJmxPasswordFile, scaJmxUserName, scaJmxPassword);
		}
		ScaExecutor scaExecutor = new ScaExecutor(jmxSettings, scaPath, this, this, this.WORKER_JOBWATCHER_INTERVAL, deleteScaBuildDir);
		List<String> translationArgs = new ArrayList<>();
		if (jobInfo.getDiagnosisEnabled()) {
			translationArgs.add(ScaGeneralOption.DEBUG_VERBOSE.asLongString());
		}
		List <String> scanArgs = new ArrayList<>();
		// Splits the job's argument string on spaces outside quotes, then strips the surrounding
		// quotes from each token.
		if (!StringUtil.isEmpty(jobInfo.getJobArgs())) {
			Matcher matcher = regexToSplitOnSpaceExceptBetweenQuotes.matcher(jobInfo.getJobArgs());
			while (matcher.find()) {
				scanArgs.add(StringUtils.strip(matcher.group(1), "\""));
			}
		}

		// The validated list is rebuilt with the SCAN option first, so the diagnosis flag is
		// appended after validation.
		scanArgs = validateScanArgs(scanArgs);
		if (Boolean.TRUE.equals(jobInfo.getDiagnosisEnabled())) {
			scanArgs.add(ScaGeneralOption.DEBUG_VERBOSE.asLongString());
		}

		log.debug("Try to acquire scaExecLock");
		// The lock is taken before the try block, so the finally block unlocks only a lock this
		// thread holds.
		this.scaExecLock.lock();
		log.debug("scaExecLock acquired");

		try {
			scaExecutor.setLimLicense(jobInfo.getLimLicense());
			// A null timeout selects the executeScaCommands overload without a timeout.
			Integer scanTimeout = getScanTimeout(jobInfo);
			if (scanTimeout != null) {
				scaExecutor.executeScaCommands(targetDir, payloadFile, logFile, logFile, fprFile, translationArgs, scanArgs, jobInfo.getJobtype(), scanTimeout);
			} else {
				scaExecutor.executeScaCommands(targetDir, payloadFile, logFile, logFile, fprFile, translationArgs, scanArgs, jobInfo.getJobtype());
			}
		} finally {
			try {
				// The license is released before the lock is freed, so the next SCA run starts
				// with the seat returned.
				this.releaseLimLicense(scaPath);
			} catch (IOException e) {
				log.error("Error releasing the SCA license seat back to the LIM server.", e);
			}
			this.scaExecLock.unlock();
			log.debug("scaExecLock released");
		}

		// Turns a shutdown during the run into an interruption, so no result is uploaded;
		// fetchAndProcessJob then reports FAULTED if the hook has not already done so.
		if (this.isShutdownInProgress()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Removes the first SCAN option and parses the rest against the scan options. Every option
	 * value, and the value part of every SCA property, must be a relative path inside the working
	 * directory; otherwise IllegalArgumentException is thrown. The result is rebuilt as SCAN, then
	 * the JVM options, then each option with its values, then the properties.
	 */
	private List<String> validateScanArgs(List<String> scanArgs) {
		ScaArgParser scaArgParser = new ScaArgParser();
		int indexOfScan = scanArgs.indexOf(ScaScanOption.SCAN.asLongString());
		if (indexOfScan != -1) {
			scanArgs.remove(indexOfScan);
		}
		scaArgParser.parse(ScaScanOption.values(),scanArgs);
		for (Option option: scaArgParser.getCommandLine().getOptions()) {
			if (option.hasArg()) {
				validateFilePaths(option.getValuesList(), option.getLongOpt());
			}
		}
		for (String property: scaArgParser.getScaProperties()) {
			// Only the second part is checked: a=b=c splits into three parts and b is validated,
			// while a property without "=" is not checked at all.
			String[] props = property.split("=");
			if (props.length > 1) {
				validateFilePath(props[1], props[0]);
			}
		}
		List<String> args = new ArrayList<>();
		args.add(ScaScanOption.SCAN.asLongString());
		if (scaArgParser.getCommandLine() != null) {
			args.addAll(scaArgParser.getJvmOptions());
			for (Option option: scaArgParser.getCommandLine().getOptions()) {
				args.add("-" + option.getLongOpt());
				if (option.hasArg()) {
					args.addAll(option.getValuesList());
				}
			}

			args.addAll(scaArgParser.getScaProperties());
		}

		return args;
	}

	private void validateFilePaths(Collection<String> values, String option) {
		if (values != null)
			values.forEach(it -> this.validateFilePath(it, option));
	}

	/**
	 * Rejects absolute paths and relative paths that leave the directory. For example, option "x"
	 * with value "/tmp/a" gives: x "/tmp/a" must be a file inside of the working directory.
	 */
	private void validateFilePath(String value, String option) {
		if (FileUtil.isRelativePathOutsideOfDirectory(value) || FileUtil.isAbsolute(value)) {
			throw new IllegalArgumentException(String.format("%s \"%s\" must be a file inside of the working directory.", option, value));
		}
	}

	/**
	 * Runs SCA with -cleanup-managed-license. A nonzero exit is only logged, while an IOException
	 * from starting the process reaches the caller.
	 */
	private void releaseLimLicense(String scaPath) throws IOException {
		log.debug("Reset LIM license state");
		ProcessRunner processRunner = new ProcessRunner(scaPath, "-cleanup-managed-license");
		int exitValue = processRunner.execute();
		if (exitValue != 0) {
			log.error(String.format("SCA invocation finished with error %d: %s", exitValue, processRunner.getStdErr()));
			log.error("Error releasing the SCA license seat back to the LIM server. License lease might be still acquired. If you face any issues with scans failed due to missing license, please contact your administrator.");
		}
	}

	/**
	 * Determines scan timeout in order of precedence described below
	 *
	 * 1. From client (if established)
	 * 2. From sensor (config)
	 * 3. From Controller (if established)
	 *
	 * @param jobInfo
	 * @return scan timeout in minutes, or null if none is set
	 */
	private Integer getScanTimeout(JobInfoResponse jobInfo) {
		// Zero or negative values from the job are ignored. The sensor option is parsed with
		// Integer.parseInt, so a non-numeric value throws NumberFormatException.
		Integer scanTimeout = null;
		String message = "Scan timeout %d minute(s) set by %s was applied";

		if (jobInfo.getScanTimeout() != null && jobInfo.getScanTimeout() > 0) {
			scanTimeout = jobInfo.getScanTimeout();
			log.debug(String.format(message, scanTimeout, "client"));
		} else if (hasActionOption(WorkerActionCliOption.SCAN_TIMEOUT)) {
			scanTimeout = Integer.parseInt(getActionOptionValue(WorkerActionCliOption.SCAN_TIMEOUT));
			log.debug(String.format(message, scanTimeout, "sensor"));
		} else if (jobInfo.getGlobalScanTimeout() != null && jobInfo.getGlobalScanTimeout() > 0) {
			scanTimeout = jobInfo.getGlobalScanTimeout();
			log.debug(String.format(message, scanTimeout, "Controller"));
		}

		return scanTimeout;
	}

	/**
	 * Looks for a sibling file whose name adds the support suffix before the extension and uses it
	 * when it is a regular file; otherwise the given log is used. For example, scan.log maps to
	 * scan, then the suffix, then .log.
	 */
	private File prepareLogFileToSend(File logFile) {
		String ext = com.renriza.util.FileUtil.getExtension(logFile);
		String pathWithName = com.renriza.util.FileUtil.removeExtension(logFile.getAbsolutePath());
		String extensionSuffix = (ext == null) ? "" : "." + ext;

		File devLog = new File(pathWithName + "_FortifySupport" + extensionSuffix);
		return (devLog.isFile() && devLog.exists()) ? devLog : logFile;
	}

	/**
	 * Opens or creates the persist file and takes a non-blocking lock, so two workers cannot share
	 * one UUID. It reads the uuid property and, when it is missing, generates one and writes it
	 * back.
	 */
	private String loadWorkerUuid() throws WorkerFatalException {
		String uuid;
		try {
			// The channel stays open after the method returns, which keeps the file lock valid,
			// since a FileLock is released when its channel closes.
			@SuppressWarnings("resource")
			FileChannel channel = FileChannel.open(workerPersistFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
			lock = channel.tryLock();
			if (lock == null) {
				String message = String.format("%s is already taken by another worker instance.", WORKER_PERSIST_FILE);
				System.err.println(message);
				throw new IOException(message);
			}
			InputStream in = Channels.newInputStream(channel);
			OutputStream out = Channels.newOutputStream(channel);
			boolean storeProps = false;
			Properties props = new Properties();
			props.load(in);
			uuid = props.getProperty(WORKER_UUID_PROPERTY);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				props.setProperty(WORKER_UUID_PROPERTY, uuid);
				storeProps = true;
			}
			if (storeProps) {
				// reset file content before storing properties
				channel.truncate(0);
				props.store(out, "Worker persistent properties - auto-generated");
				out.flush();
			}
			String msg = String.format("Worker UUID (%s): %s", storeProps ? "new" : "reused", uuid);
			log.info(msg);
			System.out.println(msg);

		} catch (IOException e) {
			throw createWorkerFatalException("Cannot read or store persistent worker UUID", e);
		}
		return uuid;
	}

	/**
	 *
	 * @return properties file with unique UUID
	 */
	private File getWorkerPersistPropertiesFile(String workerPersistPropertiesDir) {
		File propertiesDir = getDirectoryOrDefault(workerPersistPropertiesDir, PROPS_DEFAULT_DIR);
		return new File(propertiesDir, WORKER_PERSIST_FILE);
	}

	/**
	 * A blank value takes the default name, and relative paths resolve under the working
	 * directory. For example, a blank jobs_dir gives "jobs" under the working directory, while an
	 * absolute path is kept as is.
	 */
	private File getDirectoryOrDefault(String configuredDir, String defaultName) {
		if (StringUtils.isBlank(configuredDir)) {
			configuredDir = defaultName;
		}
		File dir = new File(configuredDir);
		if (!dir.isAbsolute()) {
			dir = FileUtils.getFile(BASE_DIR, configuredDir);
		}
		return dir;
	}

	/**
	 * Generates a unique UUID for this process instance
	 * @return the generated UUID
	 */
	private String generateWorkerProcessUuid() {
		String uuid = UUID.randomUUID().toString();
		String msg = String.format("Worker process UUID: %s", uuid);
		log.info(msg);
		System.out.println(msg);
		return uuid;
	}

	@Override
	protected HttpHeaders getCommonHeaders() {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("fortify-worker", authToken);
		httpHeaders.set("fortify-worker-uuid", workerUuid);
		httpHeaders.set("fortify-worker-process-uuid", workerProcessUuid);
		return httpHeaders;
	}

	/**
	 * Helper method to make file upload to the Controller more compact
	 *
	 * @param jobtoken - job token associated with the result file
	 * @param resultFile - file to send to the Controller
	 * @param fileType - result file type
	 *
	 * @throws ControllerResponseException
	 */
	protected void uploadResultFile(String jobtoken, File resultFile, FileType fileType)
			throws IOException, ControllerResponseException {
		// A readable file is sent as a multipart request with the token, the file type and the
		// content, using up to 5 retries one minute apart. A null or unreadable file only produces
		// a warning, for example "Unable to read LOG file  - file not created".
		String fileTypeName = fileType.name().toUpperCase();
		log.info("Uploading job results...");
		if (resultFile != null && resultFile.canRead()) {
			MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
			Resource resFileResource = new FileSystemResource(resultFile);
			parts.add("token", jobtoken);
			parts.add("fileType", fileType.name());
			parts.add("resultFile", resFileResource);
			log.info("Uploading " + fileTypeName + " file: " + resFileResource.contentLength() + " byte file");
			HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(parts, getCommonHeaders());
			StringResponse response = callControllerWithRetry(5,1, "/v2/worker/result", HttpMethod.POST, entity, StringResponse.class);
			System.out.println(fileTypeName + " results upload successful: " + response.getMessage());
		} else {
			String locationInfo = Optional
					.ofNullable(resultFile)
					.map(File::getAbsolutePath)
					.map(path -> "at " + path)
					.orElse(" - file not created");
			String warningMessage = String.format("Unable to read %s file %s", fileTypeName, locationInfo);
			log.warn(warningMessage);
			System.out.println(warningMessage);
		}
	}

	/**
	 *
	 * Starting job one by one to prevent asynchronous requests
	 *
	 * @param jobToken - job token
	 * @throws InterruptedException - if shutdown is in progress
	 */
	private void startJob(String jobToken) throws InterruptedException {
		// Under the monitor, the token is set before the shutdown flag is read. Either the hook's
		// forceFinishJobQuietly finds this token, or this check finds the flag set, so a job that
		// starts during shutdown is reported FAULTED rather than run.
		synchronized (jobTokenMonitor) {
			currentJobToken = jobToken;
			currentJobIsCanceled = false;
			if (isShutdownInProgress()) {
				forceFinishJobQuietly(JobState.FAULTED);
				throw new InterruptedException();
			}
		}
	}

	@Override
	public boolean isJobCanceled() {
		// Requires a current job. It polls the Controller only while the job is not known to be
		// canceled; a polling error keeps the previous answer.
		synchronized (jobTokenMonitor) {
			if (currentJobToken == null) {
				throw new IllegalStateException("Cannot check for job state while job token is null");
			}
			if (!currentJobIsCanceled) {
				JobState jobState;
				try {
					jobState = getJobState();
					log.trace("Job " + currentJobToken + " is " + jobState);
				} catch (Exception e) {
					log.warn("Error while checking job state", e);
					return currentJobIsCanceled;
				}

				if (JobState.CANCELED == jobState) {
					currentJobIsCanceled = true;
					String message = String.format("Job %s has been canceled", currentJobToken);
					log.info(message);
					System.out.println(message);
				}
			}
			return currentJobIsCanceled;
		}
	}

	@Override
	public void throwIfJobCanceled() throws JobCanceledException {
		if (isJobCanceled()) {
			throw new JobCanceledException();
		}
	}

	/**
	 * Reports the job state
	 *
	 * @param jobState - state to report
	 * @throws ControllerResponseException
	 */
	private void finishJob(JobState jobState)
			throws ControllerResponseException, JobCanceledException {
		// A canceled job gets no state: throwIfJobCanceled throws first. After a successful send
		// the cancel flag is reset.
		synchronized (jobTokenMonitor) {
			if (currentJobToken == null) {
				throw new IllegalStateException(
						String.format("Cannot set job state to %s while current job token is null", jobState.toString()));
			}
			throwIfJobCanceled();
			String message = String.format("Sending job state %s to the Controller", jobState.toString());
			log.info(message);
			System.out.println(message);
			HttpEntity<JobState> entity = new HttpEntity<>(jobState, getCommonHeaders());
			StringResponse response = callControllerWithRetry(5,1,"/v2/worker/status/{token}", HttpMethod.POST, entity, StringResponse.class,
					currentJobToken);
			log.info("Controller responded: " + response.getMessage());
			currentJobIsCanceled = false;
		}
	}

	/**
	 * Returns true when the state was sent or the job was already canceled, and false with no
	 * token or on failure. In every case the token and cancel flag are cleared.
	 */
	private boolean forceFinishJobQuietly(JobState jobState) {
		synchronized (jobTokenMonitor) {
			try {
				if (currentJobToken != null) {
					this.finishJob(jobState);
					return true;
				}
			} catch (JobCanceledException jce) {
				//do nothing
				return true;
			} catch (Exception e) {
				String message = "Failed to set job state to " + jobState.toString();
				log.trace("Exception:", e);
				log.error(message + ": " + e.getMessage());
				System.err.println(message);
			} finally {
				currentJobToken = null;
				currentJobIsCanceled = false;
			}
			return false;
		}
	}

	@Override
	public void sendScaProgress(ScaProgressBean scaProgressBean) {
		log.info("Sending SCA progress to the Controller");
		HttpEntity<ScaProgressBean> entity = new HttpEntity<>(scaProgressBean, getCommonHeaders());
		try {
			StringResponse response = callController("/v2/worker/progress/{token}", HttpMethod.POST, entity, StringResponse.class, this.currentJobToken);
			log.debug("The Controller response:  " + response.getMessage());
		} catch (ControllerResponseException ex) {
			log.error(ex.getMessage());
		}
	}

	@Override
	public void updateJobInfo(String buildId, List<String> scanArgsList)
			throws ControllerResponseException {
		System.out.println("Updating job info...");
		log.info("Updating job info...");
		if (buildId != null && buildId.length() > 100) {
			log.debug("Build id too long. Truncating for job info.");
		}
		String scanArgs = scanArgsList != null ? StringUtil.join(scanArgsList, " ") : null;
		if (scanArgs != null && scanArgs.length() > 4000) {
			log.debug("Scan args too long. Truncating for job info.");
		}

		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		parts.add("token", this.currentJobToken);
		parts.add("buildId", StringUtils.left(buildId,100));
		parts.add("scaRuntimeArgs", StringUtils.left(scanArgs,4000));
		HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(parts, getCommonHeaders());
		StringResponse response = callControllerWithRetry(5,1, "/v2/worker/job", HttpMethod.POST, entity, StringResponse.class);
		System.out.println(response.getMessage());
		log.info(response.getMessage());
	}

	/**
	 * Runs SCA with -version and returns its standard output on exit code 0; otherwise it prints
	 * the standard error and throws IllegalArgumentException with it.
	 */
	private String getScaVersion(String pathToSca) throws Exception {
		String[] scaCommand = {pathToSca, "-version"};
		ProcessRunner runner = new ProcessRunner(scaCommand);
		int exitcode = -1;
		String errorMessage = "Error running SCA version check: Make sure that SCA is installed and the SCA path property is configured.";
		try {
			exitcode = runner.execute();
		} catch (Exception e) {
			throwCommandException(errorMessage, e);
		}
		if (0 == exitcode) {
			String stdOut = runner.getStdOut();
			log.debug("SCA version is " + stdOut);
			return stdOut;
		}
		String errorString = runner.getStdErr();
		log.error(errorString);
		System.err.println(errorMessage + System.lineSeparator() + errorString);
		throw new IllegalArgumentException(errorString);
	}

	/**
	 * Caches the reported state and file flag in jobRetrieveData and returns the state.
	 */
	protected JobState getJobState() throws Exception {
		HttpEntity<String> entity = new HttpEntity<>(this.getCommonHeaders());
		StateResponse response = callController("/v2/worker/status/{token}", HttpMethod.GET, entity, StateResponse.class,
				this.currentJobToken);
		this.jobRetrieveData.setState(response.getState());
		this.jobRetrieveData.setHasFiles(response.getHasFiles());
		return this.jobRetrieveData.getState();
	}

	/**
	 * Sends an empty body, with the pool UUID as the URI variable; any failure is fatal.
	 */
	private void assignToSensorPool(String poolUuid) throws WorkerFatalException {
		try {
			System.out.println("Assigning sensor to pool...");
			HttpEntity<Object> entity = new HttpEntity<>(null, getCommonHeaders());
			StringResponse response = callController("/v2/worker/pool/{uuid}", HttpMethod.POST, entity, StringResponse.class, poolUuid);
			log.debug("Controller response: " + response.getMessage());
			System.out.println("Sensor is assigned to pool " + poolUuid);
		} catch (ControllerResponseException e) {
			throw createWorkerFatalException("Sensor assignment to pool failed", e);
		}
	}

	@Override
	public synchronized void setShutdownInProgress() {
		this.shutdownInProgress = true;
	}

	@Override
	public synchronized boolean isShutdownInProgress() {
		return this.shutdownInProgress;
	}

	/**
	 * Makes up to retryMax + 1 attempts; for example, 5 gives 6 calls with up to 5 waits of
	 * intervalInMinutes. The last failure, or any failure once shutdown has begun, is rethrown.
	 */
	private <T extends AbstractResponse> T callControllerWithRetry(int retryMax, int intervalInMinutes, String apiUrl, HttpMethod method,
			HttpEntity<?> entity, Class<T> responseClass, String... uriArguments) throws ControllerResponseException {
		Assert.isTrue(retryMax >= 0, "retryMax value must be zero or higher");
		Assert.isTrue(intervalInMinutes > 0, "intervalInMinutes value must be a positive integer");
		int count = 0;
		while (count <= retryMax) {
			try {
				return callController(apiUrl, method, entity, responseClass, uriArguments);
			} catch (ControllerResponseException ex) {
				log.error(ex.getMessage(), ex);
				if (!isShutdownInProgress() && count != retryMax) {
					String message1 = "Failed to connect to the Controller. Connection will be retried in 1 minute";
					log.info(message1);
					System.out.println(message1);
					try {
						sleepingThread = Thread.currentThread();
						// An interrupt from the shutdown hook ends the wait early; the flag check
						// below then rethrows instead of retrying.
						Thread.sleep(TimeUnit.MINUTES.toMillis(intervalInMinutes));
					} catch (InterruptedException ignore) {
						// just cleanup/cancel, see finally clause below
					} finally {
						sleepingThread = null;
					}
					if (isShutdownInProgress()) {
						throw ex;
					} else {
						String message2 = String.format("Retrying to connect... %d/%d", (count + 1), retryMax);
						log.info(message2);
						System.out.println(message2);
						count += 1;
					}
				} else {
					throw ex;
				}
			}
		}
		// The loop exits only by return or throw, so this line is not reached.
		return null;
	}

	/**
	 * The hook sets the shutdown flag, wakes any retry sleep so the main thread can stop, and
	 * reports the current job, if any, as FAULTED.
	 */
	private void attachShutdownHooks() {
		Runtime.getRuntime()
				.addShutdownHook(new Thread(() -> {
					log.debug("Starting shutdown hook for current job token...");
					setShutdownInProgress();
					if (sleepingThread != null) {
						sleepingThread.interrupt();
					}
					this.forceFinishJobQuietly(JobState.FAULTED);
					log.debug("Finishing shutdown hook for current job token...");
				}));
		log.debug("Attached Shutdown hooks ...");

	}

}
