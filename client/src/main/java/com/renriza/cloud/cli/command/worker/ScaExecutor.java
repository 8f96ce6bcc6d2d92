package com.renriza.cloud.cli.command.worker;

import com.renriza.cloud.cli.command.ProgressCommand;
import com.renriza.cloud.cli.command.worker.watcher.JmxSettings;
import com.renriza.cloud.cli.command.worker.watcher.ScaProgressListener;
import com.renriza.cloud.cli.command.worker.watcher.ShutdownListener;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.exceptions.JobCanceledException;
import com.renriza.cloud.cli.exceptions.JobTimeoutException;
import com.renriza.cloud.cli.exceptions.ScaCommandException;
import com.renriza.cloud.cli.jmx.JmxCommunicationException;
import com.renriza.cloud.cli.jmx.JmxScaConnector;
import com.renriza.cloud.cli.jmx.JmxScaProgressHelper;
import com.renriza.cloud.cli.option.sca.ScaDotNetTranslatorOption;
import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.cli.option.sca.ScaScanOption;
import com.renriza.cloud.cli.option.sca.ScaTranslationOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.cloud.cli.util.ScaProperties;
import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.DependencyContainer;
import com.renriza.cloud.projectpackager.spec.properties.DotNetProperties;
import com.renriza.cloud.projectpackager.spec.properties.PythonProperties;
import com.renriza.cloud.projectpackager.spec.properties.RubyProperties;
import com.renriza.cloud.shared.JobType;
import com.renriza.cloud.shared.bean.ScaProgressBean;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the analyzer for one job: clean the build ID, translate each project of a package (or import
 * a mobile build session), then scan into the FPR. Each run is watched for cancel, shutdown and the
 * scan timeout; the scan also reports its JMX progress when JMX settings are given.
 * <p>
 * The analyzer's build data goes to "sca-build" in the working directory (its -project-root), a
 * package is unpacked to "work" there.
 */
public class ScaExecutor {

	private static final Log log = LogFactory.getLog(ScaExecutor.class);

	private static final String PACKAGE_DIR = "work";
	private static final String PROJECT_ROOT_DIR = "sca-build";
	private static final String SESSION_SUFFIX = ".scasession";
	/** How often the watcher checks for shutdown and the timeout; cancel and progress use the job watcher interval. */
	private static final long WATCHER_TICK_MS = 1000;

	private final JmxSettings jmxSettings;
	private final String scaPath;
	private final ShutdownListener shutdownListener;
	private final ScaProgressListener progressListener;
	private final int jobWatcherInterval;
	private final String buildId;
	private final boolean deleteBuildDir;
	private final List<String> limArgs = new ArrayList<>();

	public ScaExecutor(JmxSettings jmxSettings, String scaPath, ShutdownListener shutdownListener,
			ScaProgressListener progressListener, int jobWatcherInterval, boolean deleteBuildDir) {
		this(jmxSettings, scaPath, shutdownListener, progressListener, jobWatcherInterval, null, deleteBuildDir);
	}

	/**
	 * @param jobWatcherInterval ms between cancel checks and progress reports; outside 5 s to 1 h
	 *                           it becomes 5 s
	 * @param buildId            build ID for all translations and the scan; null generates one
	 * @param deleteBuildDir     whether the analyzer's build data is deleted after the run
	 */
	public ScaExecutor(JmxSettings jmxSettings, String scaPath, ShutdownListener shutdownListener,
			ScaProgressListener progressListener, int jobWatcherInterval, String buildId, boolean deleteBuildDir) {
		this.jmxSettings = jmxSettings;
		this.scaPath = scaPath;
		this.shutdownListener = shutdownListener;
		this.progressListener = progressListener;
		this.jobWatcherInterval = (jobWatcherInterval < 5000 || jobWatcherInterval > 3600000) ? 5000 : jobWatcherInterval;
		this.buildId = buildId;
		this.deleteBuildDir = deleteBuildDir;
	}

	/**
	 * The Controller's licence settings for the job: "key=value" lines of analyzer properties (e.g.
	 * com.renriza.sca.lim.Url), passed as -D options to every analyzer run. Blank means none.
	 */
	public void setLimLicense(String limLicense) {
		limArgs.clear();
		if (StringUtils.isBlank(limLicense)) {
			return;
		}
		Properties props = new Properties();
		try {
			props.load(new StringReader(limLicense));
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid licence settings", e);
		}
		props.stringPropertyNames().stream().sorted().forEach(key -> limArgs.add("-D" + key + "=" + props.getProperty(key)));
	}

	public void executeScaCommands(File workingDir, File payload, File translationLog, File scanLog, File fpr,
			List<String> translationArgs, List<String> scanArgs, JobType jobType)
			throws IOException, InterruptedException, ScaCommandException, JobTimeoutException, JobCanceledException,
			ControllerResponseException {
		executeScaCommands(workingDir, payload, translationLog, scanLog, fpr, translationArgs, scanArgs, jobType, null);
	}

	/**
	 * @param payload     the package zip (TRANSLATION_AND_SCAN_JOB) or the mobile build session
	 *                    (SCAN_JOB)
	 * @param scanTimeout minutes for the whole run; null or not positive means none
	 */
	public void executeScaCommands(File workingDir, File payload, File translationLog, File scanLog, File fpr,
			List<String> translationArgs, List<String> scanArgs, JobType jobType, Integer scanTimeout)
			throws IOException, InterruptedException, ScaCommandException, JobTimeoutException, JobCanceledException,
			ControllerResponseException {
		long deadline = (scanTimeout != null && scanTimeout > 0)
				? System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(scanTimeout) : Long.MAX_VALUE;
		String projectRoot = new File(workingDir, PROJECT_ROOT_DIR).getAbsolutePath();
		String scanBuildId = null;
		boolean jobInfoSent = false;
		try {
			switch (jobType) {
				case SCAN_JOB:
					scanBuildId = getSessionBuildId(payload);
					clean(scanBuildId, projectRoot, workingDir, deadline);
					report("Importing mobile build session " + payload.getName());
					runSca(scaArgs(null, projectRoot, "-import-build-session", payload.getAbsolutePath(),
							"-logfile", translationLog.getAbsolutePath()), workingDir, false, deadline);
					break;
				case TRANSLATION_AND_SCAN_JOB:
					scanBuildId = buildId != null ? buildId : UUID.randomUUID().toString();
					File packageDir = new File(workingDir, PACKAGE_DIR);
					ZipExtractor.extractZip(payload, packageDir);
					ParsedSpecification specification = SpecificationAdapter.parseMetadataFromPackageZip(payload);
					clean(scanBuildId, projectRoot, workingDir, deadline);
					translate(specification, scanBuildId, projectRoot, packageDir, translationLog, translationArgs, deadline);
					break;
				default:
					throw new IllegalArgumentException("Unsupported job type " + jobType);
			}

			progressListener.updateJobInfo(scanBuildId, scanArgs);
			jobInfoSent = true;

			List<String> args = scaArgs(scanBuildId, projectRoot, ScaScanOption.SCAN.asLongString(),
					"-f", fpr.getAbsolutePath(), "-logfile", scanLog.getAbsolutePath());
			if (scanArgs != null) {
				// The worker's list starts with -scan, which is already in place
				scanArgs.stream().filter(arg -> !arg.equals(ScaScanOption.SCAN.asLongString())).forEach(args::add);
			}
			report("Scanning build ID " + scanBuildId);
			runSca(args, workingDir, true, deadline);
			report("FPR written to " + fpr.getAbsolutePath());
		} catch (ScaCommandException | JobCanceledException e) {
			// The Controller still learns the build ID and arguments of a failed or canceled job
			if (!jobInfoSent) {
				progressListener.updateJobInfo(scanBuildId, scanArgs);
			}
			throw e;
		} finally {
			if (deleteBuildDir) {
				FileUtils.deleteQuietly(new File(projectRoot));
			}
		}
	}

	/**
	 * One translation per project of the package specification, in the package folder: the given
	 * translation arguments, the project's own ones, its Java class path, its other language paths,
	 * then its source files. Projects without source files are skipped.
	 */
	private void translate(ParsedSpecification specification, String id, String projectRoot, File packageDir,
			File translationLog, List<String> translationArgs, long deadline)
			throws IOException, InterruptedException, ScaCommandException, JobTimeoutException, JobCanceledException {
		int translated = 0;
		for (Project project : specification.getProjects()) {
			if (project.getSourceFiles() == null || project.getSourceFiles().isEmpty()) {
				log.info(String.format("Project %s has no source files to translate", project.getName()));
				continue;
			}
			List<String> args = scaArgs(id, projectRoot);
			if (translationArgs != null) {
				args.addAll(translationArgs);
			}
			if (project.getAdditionalTranslationArgs() != null) {
				args.addAll(project.getAdditionalTranslationArgs());
			}
			args.addAll(getClassPathArgs(project));
			args.addAll(getLanguagePathArgs(project));
			args.add("-logfile");
			args.add(translationLog.getAbsolutePath());
			args.addAll(project.getSourceFiles());
			report(String.format("Translating project %s", project.getName()));
			runSca(args, packageDir, false, deadline);
			translated++;
		}
		if (translated == 0) {
			throw new ScaCommandException("Scan can't be started, because the package holds no project to translate");
		}
	}

	/**
	 * The package paths of the Java dependencies as one -cp option; empty without any.
	 */
	private static List<String> getClassPathArgs(Project project) {
		List<String> paths = new ArrayList<>();
		for (DependencyContainer container : project.getLanguagePropertyList()) {
			if ("java".equals(container.getType()) && container.getDependencies() != null) {
				container.getDependencies().stream().map(Dependency::getPath).forEach(paths::add);
			}
		}
		return paths.isEmpty() ? Collections.emptyList() : List.of("-cp", String.join(File.pathSeparator, paths));
	}

	/**
	 * The package paths of the Python, Ruby and .NET dependencies as their translation options, and
	 * the Python version when set; empty without any.
	 */
	private static List<String> getLanguagePathArgs(Project project) {
		List<String> args = new ArrayList<>();
		for (DependencyContainer container : project.getLanguagePropertyList()) {
			ScaOption option = switch (container.getType()) {
				case PythonProperties.TYPE -> ScaTranslationOption.PYTHON_PATH;
				case RubyProperties.TYPE -> ScaTranslationOption.RUBYGEM_PATH;
				case DotNetProperties.TYPE -> ScaDotNetTranslatorOption.LIBDIRS;
				default -> null;
			};
			if (option != null && container.getDependencies() != null && !container.getDependencies().isEmpty()) {
				args.add(option.asLongString());
				args.add(container.getDependencies().stream().map(Dependency::getPath).collect(Collectors.joining(File.pathSeparator)));
			}
			if (container instanceof PythonProperties python && StringUtils.isNotBlank(python.getPythonVersion())) {
				args.add(ScaTranslationOption.PYTHON_VERSION.asLongString());
				args.add(python.getPythonVersion());
			}
		}
		return args;
	}

	private void clean(String id, String projectRoot, File workingDir, long deadline)
			throws IOException, InterruptedException, ScaCommandException, JobTimeoutException, JobCanceledException {
		report("Cleaning build ID " + id);
		runSca(scaArgs(id, projectRoot, "-clean"), workingDir, false, deadline);
	}

	/**
	 * "-b id" (when id is given), the project root and the licence settings, then the rest.
	 */
	private List<String> scaArgs(String id, String projectRoot, String... rest) {
		List<String> args = new ArrayList<>();
		if (id != null) {
			args.add("-b");
			args.add(id);
		}
		args.add("-project-root");
		args.add(projectRoot);
		args.addAll(limArgs);
		Collections.addAll(args, rest);
		return args;
	}

	/**
	 * The build ID of a mobile build session: the name of its top-level "&lt;id&gt;.scasession"
	 * entry.
	 */
	private static String getSessionBuildId(File mbs) throws IOException, ScaCommandException {
		try (ZipFile zip = new ZipFile(mbs)) {
			return zip.stream().map(ZipEntry::getName)
					.filter(name -> !name.contains("/") && name.endsWith(SESSION_SUFFIX))
					.map(name -> name.substring(0, name.length() - SESSION_SUFFIX.length()))
					.findFirst()
					.orElseThrow(() -> new ScaCommandException("No build session found in " + mbs.getName()));
		}
	}

	/**
	 * Runs the analyzer with the arguments in workDir and waits for it. Checks for shutdown, cancel
	 * and timeout before the start; while it runs, a watcher stops it on any of them.
	 */
	private void runSca(List<String> args, File workDir, boolean isScan, long deadline)
			throws IOException, InterruptedException, ScaCommandException, JobTimeoutException, JobCanceledException {
		if (shutdownListener.isShutdownInProgress()) {
			throw new InterruptedException();
		}
		progressListener.throwIfJobCanceled();
		if (System.currentTimeMillis() >= deadline) {
			throw new JobTimeoutException("The scan timeout was reached before SCA could be started");
		}

		List<String> cmd = new ArrayList<>();
		cmd.add(scaPath);
		cmd.addAll(args);
		if (isScan) {
			cmd.addAll(getJmxVmOptions());
		}
		String cmdLine = cmd.stream().map(OptionUtil::sanitizeSensitiveCmdOption).collect(Collectors.joining(" "));
		log.debug("Running SCA command: " + cmdLine);

		Process process = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		// Stops the analyzer if this JVM exits while it runs
		Thread killer = new Thread(() -> destroy(process));
		Runtime.getRuntime().addShutdownHook(killer);
		Watcher watcher = new Watcher(process, isScan, deadline);
		Thread watcherThread = new Thread(watcher, "sca-watcher");
		watcherThread.setDaemon(true);
		watcherThread.start();
		String output;
		int exitCode;
		try {
			output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset()).trim();
			exitCode = process.waitFor();
		} finally {
			watcherThread.interrupt();
			if (process.isAlive()) {
				destroy(process);
			}
			try {
				Runtime.getRuntime().removeShutdownHook(killer);
			} catch (IllegalStateException e) {
				// already shutting down; the hook stops the process
			}
		}

		if (watcher.shutdown) {
			throw new InterruptedException();
		}
		progressListener.throwIfJobCanceled();
		if (watcher.timedOut) {
			throw new JobTimeoutException("SCA was stopped because the scan timeout was reached");
		}
		if (exitCode != 0) {
			String message = String.format("SCA command finished with status %d: %s", exitCode, cmdLine);
			log.error(message);
			log.error(output);
			throw new ScaCommandException(output.isEmpty() ? message : message + System.lineSeparator() + output);
		}
		log.debug("SCA command finished with status 0");
		if (!output.isEmpty()) {
			log.debug(output);
		}
	}

	/**
	 * JMX options for the analyzer's JVM, only when port, access file and password file are all set.
	 * The port listens on localhost only, where the progress watcher connects, since the traffic is
	 * not encrypted.
	 */
	private List<String> getJmxVmOptions() {
		if (jmxSettings == null || StringUtils.isAnyEmpty(jmxSettings.getPort(), jmxSettings.getAccessFile(),
				jmxSettings.getPasswordFile())) {
			return Collections.emptyList();
		}
		return List.of(
				"-VM:D" + ScaProperties.JMX_PORT + "=" + jmxSettings.getPort(),
				"-VM:D" + ScaProperties.JMX_HOST + "=localhost",
				"-VM:D" + ScaProperties.JMX_SSL_FLAG + "=false",
				"-VM:D" + ScaProperties.JMX_AUTHENTICATE_FLAG + "=true",
				"-VM:D" + ScaProperties.JMX_ACCESS_FILE + "=" + jmxSettings.getAccessFile(),
				"-VM:D" + ScaProperties.JMX_PASSWORD_FILE + "=" + jmxSettings.getPasswordFile());
	}

	private static void destroy(Process process) {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}

	private static void report(String message) {
		log.info(message);
		System.out.println(message);
	}

	/**
	 * Watches one analyzer run: stops it on shutdown, timeout or cancel, and for a scan with JMX
	 * settings reads its progress and passes it on.
	 */
	private class Watcher implements Runnable {
		private final Process process;
		private final boolean watchProgress;
		private final long deadline;
		volatile boolean shutdown;
		volatile boolean timedOut;
		private JMXConnector jmxc;
		private MBeanServerConnection mbsc;

		Watcher(Process process, boolean isScan, long deadline) {
			this.process = process;
			this.watchProgress = isScan && jmxSettings != null;
			this.deadline = deadline;
		}

		@Override
		public void run() {
			long nextCheck = System.currentTimeMillis() + jobWatcherInterval;
			try {
				while (process.isAlive()) {
					Thread.sleep(WATCHER_TICK_MS);
					long now = System.currentTimeMillis();
					if (shutdownListener.isShutdownInProgress()) {
						shutdown = true;
						destroy(process);
						return;
					}
					if (now >= deadline) {
						log.info("Scan timeout reached, stopping SCA");
						timedOut = true;
						destroy(process);
						return;
					}
					if (now < nextCheck) {
						continue;
					}
					nextCheck = now + jobWatcherInterval;
					if (progressListener.isJobCanceled()) {
						log.info("Job has been canceled, stopping SCA");
						destroy(process);
						return;
					}
					if (watchProgress) {
						reportProgress();
					}
				}
			} catch (InterruptedException e) {
				log.trace("Watcher stopped");
			} catch (RuntimeException e) {
				log.warn("Watcher exited on an exception: " + e);
			} finally {
				JmxScaConnector.closeJmxConnection(jmxc, log);
			}
		}

		/**
		 * Connects on first use (retried at the next check until the MBean is there), then reads and
		 * passes on one progress snapshot.
		 */
		private void reportProgress() {
			String port = StringUtils.isEmpty(jmxSettings.getPort()) ? "9090" : jmxSettings.getPort();
			try {
				if (mbsc == null) {
					if (jmxc == null) {
						jmxc = JmxScaConnector.openJmxConnection("localhost", port, jmxSettings.getUserName(),
								jmxSettings.getPassword(), log);
					}
					MBeanServerConnection connection = JmxScaConnector.getMbeanConnection(jmxc, log);
					if (!JmxScaProgressHelper.checkForSCA(connection, log)) {
						return;
					}
					mbsc = connection;
					log.info("Attached to remote JMX SCA MBean object");
				}
				ScaProgressBean bean = JmxScaProgressHelper.getMbeanScaProgressBean(mbsc);
				ProgressCommand.printProgressLive(bean);
				progressListener.sendScaProgress(bean);
			} catch (JmxCommunicationException e) {
				log.debug("SCA progress is not available: " + e.getMessage());
				JmxScaConnector.closeJmxConnection(jmxc, log);
				jmxc = null;
				mbsc = null;
			}
		}
	}
}
