/*
 * Runs a .NET build with a plugin MSBuild target injected so the build writes scan arguments into
 * a scratch directory, then merges those arguments into the project specification.
 * generateSpecificationWithBuildTool creates the scratch directory and tries a NuGet restore. It
 * then runs a clean and the build with extra switches and environment variables that point the
 * plugin at that directory. Finally it hands CloudScanArguments.json from the directory to
 * DotNetProjectGenerator. Subclasses supply the executable, clean switch, plugin directory,
 * platform check, default build commands, log capabilities and handling of filtered-out switches.
 * Scratch files and logs are kept when debug logging is on and removed otherwise.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.option.PackageActionCliOption;
import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.spec.properties.dotnet.DotNetProjectGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FileUtils;

public abstract class AbstractDotnetAdapter extends BuildSystemAdapter {
    /**
     * The environment variable names below are set on the build process by
     * getMsBuildEnvironmentVariables.
     */
    private static final String ENV_MSBUILD_SCRATCH_DIR = "FORTIFY_MSBUILD_SCRATCH_DIR";
    private static final String ENV_SCANCENTRAL_ARGS_DIR = "CS_ARG_FILE_DIR";
	private static final String ENV_FORTIFY_MSBUILD_COMMANDLINE = "FORTIFY_MSBUILD_COMMANDLINE";

	private static final String SCANCENTRAL_SCA_ARGUMENTS_JSON = "CloudScanArguments.json";
    private static final String ENV_MSBUILD_KEEPARGS = "FORTIFY_MSBUILD_KEEPARGS";

    private static final String ENV_PROC_ASPNET_LIST = "FORTIFY_PROCESSED_ASPNET_PAGES_LIST";

	/**
	 * These switches fix verbosity, CPU count and logging for the build; processNativeArgs drops
	 * user switches of the same kinds so these stay in force.
	 */
	protected static final String[] SCAMSBuildArgs = {"/verbosity:quiet", "/nologo", "/consoleloggerparameters:Summary", "/maxcpucount:1", "/fileLogger"};

	/**
	 * Path of the text build log; the binary log and project imports zip take their names from it.
	 */
	private final File dotnetLog;

	protected AbstractDotnetAdapter(String specBuildFilePath, boolean showOutput, String buildFileName,
			boolean skipBuild, List<String> customUserBuildCommand, boolean openSourceScan, String currentDir,
			File dotnetLog) {
		super(specBuildFilePath, showOutput, buildFileName, true, skipBuild, customUserBuildCommand, openSourceScan,
				currentDir);
		this.dotnetLog = dotnetLog;
	}

	@Override
	public void generateSpecificationWithBuildTool() throws Exception {
		checkPlatform();

		if (isSkipBuild()) {
			String msg = String.format("-%s option no longer applies to .NET scans. Build tool invocation is required.",
					PackageActionCliOption.SKIP_BUILD.shortName());
			System.out.println(msg);
			log.warn(msg);
		}

        final java.nio.file.Path msbuildArgsScratchDir = Files.createTempDirectory("sc_dotnet_scratch");

        if (log.isDebugEnabled()) {
            log.debug(".Net integration scratch directory was created at " + msbuildArgsScratchDir.toString());
        }
        try {
        	startFortifyMsBuildIntegration(msbuildArgsScratchDir);
            updateSpecification(msbuildArgsScratchDir);
        } finally {
            if (!log.isDebugEnabled()) {
                FileUtils.deleteDirectory(msbuildArgsScratchDir.toFile());
            }
        }
	}

	protected abstract void checkPlatform() throws Exception;

	/**
	 * NuGet restore runs before the build so that dependencies exist. Clean runs next so outputs
	 * of earlier builds are removed before the integrated build.
	 */
	private void startFortifyMsBuildIntegration(java.nio.file.Path scanCentralArgumentsDirectory) throws Exception {
		boolean nugetExecuted = executeNugetRestore(getBuildFileName());
		runClean();
		runFortifyIntegration(nugetExecuted, scanCentralArgumentsDirectory);
	}

	private void runFortifyIntegration(boolean nugetExecuted, java.nio.file.Path scanCentralArgumentsDirectory) throws Exception {
		List<String> commands = getCustomBuildCommands();
		// When no custom build command was given, the subclass default build commands are used as
		// the native arguments.
		if (commands.isEmpty()) {
			commands.addAll(getDefaultBuildCommands());
		}

		List<String> msbuildCommandLineArgs = getMsBuildIntegrationCommands(commands, findMsBuildTarget(), getBuildFileName(), scanCentralArgumentsDirectory);

		ProcessRunner runner = new ProcessRunner(msbuildCommandLineArgs.toArray(new String[0]), isShowOutput());
		runner.setEnvironmentVariables(getMsBuildEnvironmentVariables(scanCentralArgumentsDirectory));

		log.info("Start Fortify .NET plugin");

		int runnerExitCode = runner.execute();
		log.info("ScanCentral .NET plugin execution finished with exit code: " + runnerExitCode);
		// On a non-zero exit the log locations are reported, along with a NuGet hint if restore
		// ran. Standard error is preferred over standard output for the dump, and the failure goes
		// to logAndThrowException.
		if (runnerExitCode != 0) {
			if (nugetExecuted) {
				log.error("If .NET plugin execution failed due to unresolved dependencies, please make sure your dependencies are restored properly.");
			}
			getBinaryLogMessages().forEach(log::error);

			if (runner.hasStdErr()) {
				log.error("ScanCentral .NET plugin error output:\n"
						+ runner.getStdErr());
            } else if (runner.hasStdOut()) {
				log.error("ScanCentral .NET plugin output:\n" + runner.getStdOut());
			}
			logAndThrowException("ScanCentral .NET plugin execution failed.");
		} else {
			// On success, debug mode only reports where the logs are; otherwise the text log,
			// binary log and imports zip are marked for deletion when the JVM exits.
			if (log.isDebugEnabled()) {
				getBinaryLogMessages().forEach(log::debug);
			} else {
				dotnetLog.deleteOnExit();
				getBinaryLog().deleteOnExit();
				getBinaryLogProjectImports().deleteOnExit();
			}
		}
	}

	/**
	 * The text log path is always listed, and the binary log paths only when the subclass reports
	 * binary logging as available.
	 */
	private List<String> getBinaryLogMessages() {
		List<String> messages = new ArrayList<>();
		messages.add(String.format(".NET plugin log is available at %s", dotnetLog.getAbsolutePath()));

		if (isBinaryLogAvailable()) {
			messages.addAll(List.of(
					String.format(".NET plugin binary log is available at %s", getBinaryLog().getAbsolutePath()),
					String.format(".NET plugin binary log project imports is available at %s", getBinaryLogProjectImports().getAbsolutePath())));
		}
		return messages;
	}

	/**
	 * A failed clean is not fatal: it only produces a warning and the build still runs.
	 */
	private void runClean() throws IOException {
		log.info("Running clean command...");
		ProcessRunner runner = new ProcessRunner(new String[]{getExecutable(), getCleanSwitch(), getBuildFileName()}, isShowOutput());
		int exitCode = runner.execute();
		if (exitCode != 0) {
			String warning = "Clean command finished with non-zero exit code. Scan results might be incomplete.";
			log.warn(warning);
			System.out.println("Warning: " + warning);
			if (runner.hasStdErr()) {
				log.warn("Dotnet clean error output:\n" + runner.getStdErr());
            } else if (runner.hasStdOut()) {
				log.warn("Dotnet clean output:\n" + runner.getStdOut());
			}
		} else {
			log.info("Clean command finished successfully.");
		}
	}

	protected abstract String getCleanSwitch();

	private Map<String, String> getMsBuildEnvironmentVariables(java.nio.file.Path scanCentralArgumentsDirectory) {
		// The current process environment is copied so the build inherits it, and the integration
		// variables are added on top.
		Map<String, String> env = new HashMap<>(System.getenv());
		File scanCentralArgumentsDir = scanCentralArgumentsDirectory.toFile();
		// Both the arguments directory and the scratch directory variables point to the same temp
		// directory.
		env.put(ENV_SCANCENTRAL_ARGS_DIR, scanCentralArgumentsDir.getAbsolutePath());
		env.put(ENV_MSBUILD_SCRATCH_DIR, scanCentralArgumentsDir.getAbsolutePath());
		env.put(ENV_FORTIFY_MSBUILD_COMMANDLINE, "scancentral_integration");
		// Debug mode also sets the keep-args variable to true.
		if (log.isDebugEnabled()) {
			env.put(ENV_MSBUILD_KEEPARGS, "true");
		}
		addAspNetListVariable(env);
		return env;
	}

	private void updateSpecification(java.nio.file.Path scanCentralArgsFolder) throws Exception {
		String solutionFileName = getBuildFileName();
		// The solution directory is the parent of the build file, resolved against the current
		// directory when the path is relative. For example, src/App.sln with current directory
		// /work gives /work/src, and App.sln gives /work.
		File solutionDir = Paths.get(solutionFileName).isAbsolute() ?
				new File(solutionFileName).getParentFile() : new File(getCurrentDir(), solutionFileName).getParentFile();

		DotNetProjectGenerator generator = new DotNetProjectGenerator(solutionDir, isOpenSourceScan());
		generator.updateSpec(getSpecFilePath(), new File(scanCentralArgsFolder.toFile(), SCANCENTRAL_SCA_ARGUMENTS_JSON));
	}

	/**
	 * Returns true once the nuget process has run, whatever its exit code. An IOException, for
	 * example from a missing nuget executable, is logged and treated as a skipped restore.
	 */
	private boolean executeNugetRestore(String solutionFile) throws Exception {
		boolean nugetExecuted = false;
		try {
			ProcessRunner nugetRunner = new ProcessRunner(new String[]{"nuget", "restore", solutionFile}, isShowOutput());
			nugetRunner.setWorkDir(new File(getCurrentDir()));
			nugetRunner.setEnvironmentVariables(System.getenv());
			nugetRunner.setAllowLoggingOnIOException(false);
			int nugetExitCode = nugetRunner.execute();
			nugetExecuted = true;
			log.info("NuGet execution finished with exit code: " + nugetExitCode);
			// A non-zero NuGet exit is logged at info level only and does not stop the flow.
			if (nugetExitCode != 0) {
				log.info("NuGet error output:");
				log.info(nugetRunner.getStdErr());
				log.info("--------");
			}
		} catch (IOException e) {
			log.info("NuGet not found. NuGet restore skipped.");
			log.debug(e);
		}
		return nugetExecuted;
	}

	private String findMsBuildTarget() throws Exception {
		// The target file path is the ScanCentral MSBuild directory, then the subclass plugin
		// directory, then Fortify.targets.
		Path msbuildTargetInternalPath = Paths.get(getPluginDir(), "Fortify.targets");
		String scanCentralMSBuildLocation =
				Paths.get(CloudscanPathUtil.getScanCentralMSBuildDir(),
						msbuildTargetInternalPath.toString()).toString();
		if (!new File(scanCentralMSBuildLocation).exists()) {
			System.out.println("Unable to find MSBuildPlugin.");
			logAndThrowException("Unable to find MSBuildPlugin at:\n" + scanCentralMSBuildLocation);
		}
		return scanCentralMSBuildLocation;
	}

	private String getMsBuildIntegrationLogFileVerbosity() {
		return "detailed";
	}

	/**
	 * For each user argument, semicolons in ReferencePath arguments are escaped and a leading '-'
	 * becomes '/'. Matching is done in lower case, but the argument is added in its original case.
	 * For example, -t:Build becomes /t:Build and is kept, while -v:diag becomes /v:diag and is
	 * diverted to additionalArgProcessing instead of being added.
	 */
	protected void processNativeArgs(List<String> nativeArgs, List<String> args) {
        for (String arg : nativeArgs) {
        	arg = sanitizeReferencePath(arg);
        	if (arg.startsWith("-")) {
        		arg = "/" + arg.substring(1);
        	}
        	String lcArg = arg.toLowerCase();
            if (lcArg.startsWith("/t:") || lcArg.startsWith("/target:")) {
                args.add(arg);
                continue;
            }
            if (skipConflictedOrAlreadyControlledSwitches(lcArg)) {
				additionalArgProcessing(lcArg, args);
            	continue;
            }
            args.add(arg);
        }
	}

	protected boolean skipConflictedOrAlreadyControlledSwitches(String lcArg) {
		// This covers /m alone, /m:4 and any switch beginning /maxcpucount, all of which would
		// override the fixed /maxcpucount:1.
		if (lcArg.startsWith("/m:") || lcArg.startsWith("/maxcpucount") || lcArg.equals("/m")) {
			return true;
		}
		if (lcArg.startsWith("/v:") || lcArg.startsWith("/verbosity:")) {
			return true;
		}
		return isLoggingSwitch(lcArg);
	}

	private boolean isLoggingSwitch(String arg) {
		// The prefix checks also catch parameter forms such as /flp1 or /fileloggerparameters:...,
		// /clp:... and /bl:..., so user logging cannot displace the plugin loggers.
		return arg.startsWith("/fl") || arg.startsWith("/filelogger") ||
				arg.startsWith("/clp") || arg.startsWith("/consoleloggerparameters") ||
				arg.equals("/noconlog") || arg.equals("/noconsolelogger") ||
				arg.startsWith("/dl") || arg.startsWith("/distributedlogger") ||
				arg.startsWith("/l:") || arg.startsWith("/logger:") ||
				arg.startsWith("/bl") || arg.startsWith("/binarylogger") ||
				arg.equals("/dfl") || arg.equals("/distributedfilelogger");
	}

	private String sanitizeReferencePath(String arg) {
		// MSBuild reads ';' inside a /p: value as a property separator, so it is written as the
		// MSBuild escape %3B. Every semicolon in an argument containing ReferencePath
		// (case-sensitive) is replaced.
		return arg.contains("ReferencePath") ? arg.replace(";", "%3B") : arg;
	}

	protected void addFileLoggerSwitch(List<String> args) {
		// The text log is written to dotnetLog at detailed verbosity in UTF-8.
		args.add(String.format("/fileloggerparameters:LogFile=%s;Verbosity=%s;Encoding=UTF-8", dotnetLog.getAbsolutePath(), getMsBuildIntegrationLogFileVerbosity()));
	}

	protected void addBinaryLoggerSwitch(List<String> args) {
		File binaryLogFile = getBinaryLog();
		args.add(String.format("/binaryLogger:LogFile=%s;ProjectImports=ZipFile", binaryLogFile.getAbsolutePath()));
	}

	protected abstract boolean isBinaryLogAvailable();

	public File getBinaryLog() {
		// For a text log /tmp/build.log this gives /tmp/build.binlog, and the method below gives
		// /tmp/build.ProjectImports.zip.
		String baseName = FileNameUtils.getBaseName(dotnetLog.toPath());
		return new File(dotnetLog.getParentFile(), baseName + ".binlog");
	}

	public File getBinaryLogProjectImports() {
		String baseName = FileNameUtils.getBaseName(dotnetLog.toPath());
		return new File(dotnetLog.getParentFile(), baseName + ".ProjectImports.zip");
	}

	protected void registerScaMsbuildTarget(String pathToScaMsbuildTargets, List<String> args) {
		// MSBuild imports the file named by CustomAfterMicrosoftCommonTargets after its common
		// targets, which brings the plugin target into each project build.
		args.add(String.format("/p:CustomAfterMicrosoftCommonTargets=%s", pathToScaMsbuildTargets));
	}

	/**
	 * Source produced by compiler generators is written under the scratch directory's generated
	 * subfolder.
	 */
	protected void addEmitGeneratedFilesSwitch(java.nio.file.Path scanCentralScratchDir, List<String> args) {
		args.add("/p:EmitCompilerGeneratedFiles=true");
		args.add(String.format("/p:CompilerGeneratedFilesOutputPath=%s", getGeneratedFilesOutputDirectory(scanCentralScratchDir)));
	}

	private String getGeneratedFilesOutputDirectory(java.nio.file.Path scratchDirectory) {
		File generatedFilesOutputDir = java.nio.file.Path.of(scratchDirectory.toString(),"generated").toFile();
		return generatedFilesOutputDir.toString();
	}

	/**
	 * Argument order is the executable first, then the optional generated-file properties, the
	 * plugin target, the fixed switches and the loggers. The filtered user arguments follow, with
	 * the solution or project file last.
	 */
	protected List<String> getMsBuildIntegrationCommands(List<String> nativeArgs, String pathToScaMsbuildTargets, String solutionFile, java.nio.file.Path scanCentralScratchDir) {
		List<String> args = new ArrayList<>();
		args.add(getExecutable());

		if (isEmittingGeneratedFilesSupported()) {
			addEmitGeneratedFilesSwitch(scanCentralScratchDir, args);
		}

		registerScaMsbuildTarget(pathToScaMsbuildTargets, args);
		Collections.addAll(args, SCAMSBuildArgs);

		addFileLoggerSwitch(args);
		if (isBinaryLogAvailable()) {
			addBinaryLoggerSwitch(args);
		}
		processNativeArgs(nativeArgs, args);
		args.add(solutionFile);
		return args;
	}

	protected abstract boolean isEmittingGeneratedFilesSupported();

	protected abstract void additionalArgProcessing(String lcArg, List<String> args);

	protected abstract String getPluginDir();

	protected abstract String getExecutable();

	private void addAspNetListVariable(Map<String, String> env) {
	}

	protected abstract List<String> getDefaultBuildCommands();

	@Override
	protected List<String> getDebrickedFileNames() {
		// NuGet and Paket dependency manifests and lock files handed to the Debricked step,
		// alongside the project file extensions below.
		return Arrays.asList("packages.config", "packages.lock.json", "paket.lock");
	}

	@Override
	protected List<String> getDebrickedExtensions() {
		return List.of("csproj", "vbproj");
	}

	@Override
	protected String getDebrickedBackupLockFileName() {
		return null;
	}

	@Override
	protected String getDebrickedLockFileName() {
		return null;
	}

}
