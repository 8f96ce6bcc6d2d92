/*
 * Drives a Gradle build that produces the scan specification file. The executable is fixed at
 * construction: either a wrapper in the current directory or a system Gradle command name.
 * generateSpecificationWithBuildTool first runs checkGradleVersion, which sets
 * ignoreCustomBuildFile. It then builds one argument list from build tasks, an init script, the
 * spec task and -P properties, and hands it to executeGradleCommands. That method prepends the
 * executable, an optional --build-file and --no-daemon, runs the process in the current directory
 * with the caller's environment, and returns the exit code and output.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.system.Version;
import com.renriza.util.FileUtil;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GradleAdapter extends BuildSystemAdapter {
    /**
     * Captures either a three-part or a two-part version after the Gradle banner word: "Gradle
     * 7.6.1" gives 7.6.1 and "Gradle 8.5" gives 8.5. The three-part alternative is tried first so
     * that a full version is not cut down to its first two parts.
     */
    private static final String GRADLE_VERSION_OUTPUT_REGEX = "Gradle\\s+(\\d+\\.\\d+\\.\\d+|\\d+\\.\\d+).*";
    private static final Pattern gradleVersionPattern = Pattern.compile(GRADLE_VERSION_OUTPUT_REGEX);

    /**
     * Set by checkGradleVersion when the detected version is 8.0 or later; while it is false,
     * executeGradleCommands passes --build-file. It stays false if the version run exits non-zero
     * or prints no matching banner, and it only takes effect if checkGradleVersion runs before the
     * main build.
     */
    private boolean ignoreCustomBuildFile = false;

    /**
     * Resolved once; every Gradle invocation in this class starts with it.
     */
    private final String gradleExecutable;

    public GradleAdapter(String specFilePath, boolean showOutput, String buildFileName, boolean includeTests, boolean skipBuild, List<String> customUserBuildCommand, boolean openSourceScan, String currentDir, boolean useSystemGradle) {
        super(specFilePath, showOutput, buildFileName, includeTests, skipBuild, customUserBuildCommand, openSourceScan, currentDir);
        // Runs after super so that getCurrentDir() already holds the directory in which the
        // wrapper is looked for.
        this.gradleExecutable = getGradleExecutable(useSystemGradle);
    }

    @Override
    public void generateSpecificationWithBuildTool() throws Exception {
        // Must come first, because it sets ignoreCustomBuildFile, which decides whether the later
        // run gets --build-file.
        checkGradleVersion();
        List<String> commands = new ArrayList<String>();
        // Build tasks are listed ahead of the spec task on the same command line; with skipBuild
        // only the init script, the spec task and its properties are passed.
        if (!isSkipBuild()) {
            commands.addAll(getBuildProjectCommands());
        } else {
            log.info("Project build skipped.");
        }

        String resourceDir = CloudscanPathUtil.getCloudscanResourcesDir();
        commands.add("--init-script");
        commands.add(resourceDir + File.separator + "scancentral-init.gradle");

        commands.add("spec");

        commands.add(createProperty("fortify.cloudscan.spec.file", getSpecFilePath()));

        if (isIncludeTests()) {
            commands.add(createProperty("fortify.cloudscan.include.java.test.sourceset", "true"));
        }

        // The plugin writes its log here; the file is copied into this log after the run and
        // removed when the JVM exits.
        File gradlePluginLog = File.createTempFile("scancentral.gradle", ".log");
        gradlePluginLog.deleteOnExit();
        commands.add(createProperty("fortify.cloudscan.log.file", gradlePluginLog.getAbsolutePath()));

        if (isOpenSourceScan()) {
            commands.addAll(getDependenciesTaskCommand());
        }

        // Build, spec and optional dependency tasks all run in one Gradle invocation. For example,
        // a default build without tests becomes: gradlew --no-daemon assemble --continue
        // --init-script <res>/scancentral-init.gradle spec -Pfortify.cloudscan.spec.file=<spec>
        // -Pfortify.cloudscan.log.file=<tmp>.
        ExecutionResult result = executeGradleCommands(getBuildFileName(), commands);
        // Copied before the exit code is checked, so the plugin log is kept even when the run
        // fails.
        printIntoLogGradlePluginLog(gradlePluginLog);

        if (result.getExitCode() != 0) {
            log.error(result.getErr());
            throw new RuntimeException(
                    String.format("Gradle execution failed. Exit code is %d.", result.getExitCode())
            );
        }
    }

    @Override
    protected String getDebrickedBackupLockFileName() {
        return "sc.gradle.debricked.lock";
    }

    @Override
    protected String getDebrickedLockFileName() {
        return "gradle.debricked.lock";
    }

    /**
     * Runs gradle --no-daemon --version to learn the version. A non-zero exit is only logged and
     * leaves ignoreCustomBuildFile false. An exception while running is logged with a hint about
     * where the executable is searched, then rethrown.
     */
    private void checkGradleVersion() throws Exception {
        List<String> commands = new ArrayList<String>();
        commands.add(gradleExecutable);
        commands.add("--no-daemon");
        commands.add("--version");
        log.info("Checking Gradle version:");
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[0]), isShowOutput());
        try {
            pr.setWorkDir(new File(getCurrentDir()));
            pr.setEnvironmentVariables(System.getenv());
            int exitCode = pr.execute();
            log.info("Gradle finished with exit code: " + exitCode);

            if (exitCode != 0) {
                log.info("Gradle error output:");
                log.info(pr.getStdErr());
                log.info("--------");
            } else {
                String stdout = pr.getStdOut();
                Matcher gradleVersionMatcher = gradleVersionPattern.matcher(stdout);
                if (gradleVersionMatcher.find() && gradleVersionMatcher.groupCount() > 0) {
                    String gradleFullVersion = gradleVersionMatcher.group(1);
                    log.info(String.format("Gradle version %s was found.", gradleFullVersion));

                    // The captured text goes through Version.getMajorMinorVersion and is compared
                    // with 8.0; for example 8.5 sets the flag and 7.6.1 clears it.
                    String gradleVersion = Version.getMajorMinorVersion(gradleFullVersion);
                    ignoreCustomBuildFile =
                            Version.compareVersions(gradleVersion, "8.0") >= 0;
                    // Only logs; the build file is actually dropped in executeGradleCommands.
                    if (getBuildFileName() != null && ignoreCustomBuildFile) {
                        log.info(String.format("Ignoring build file: %s because specifying custom build file location was removed in Gradle 8.0", getBuildFileName()));
                    }
                }
            }
        } catch (Exception ex) {
            String errorMsg = "ScanCentral client attempts to find a Gradle executable file in the build file folder, in the current folder, or in PATH.\n" +
                    "If you want to scan a Gradle subproject, start ScanCentral client from the folder that contains the Gradle executable.";
            log.error(errorMsg);
            throw ex;
        } finally {
            // Kills the Gradle process if it is still alive when the method leaves, so no child
            // process outlives an exception.
            if (pr.getProcess() != null && pr.getProcess().isAlive()) {
                pr.getProcess().destroy();
            }
        }
    }

    private void generateDebrickedDependenciesFile(Path tempProps) {
        if (tempProps != null) {
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream(tempProps.toFile())) {
                log.debug("Read project names and locations for Debricked integration from " + tempProps);
                properties.load(fis);
                log.debug("Loaded properties: " + properties.toString());
                for (String projectName : properties.stringPropertyNames()) {
                    String path = properties.getProperty(projectName);

                    List<String> dependenciesCommand = new ArrayList<>();

                    if (projectName.startsWith("/")) {
                        dependenciesCommand.add("dependencies");
                    } else {
                        dependenciesCommand.add(String.format(":%s:dependencies", projectName));
                    }

                    try {
                        ExecutionResult res = executeGradleCommands(getBuildFileName(), dependenciesCommand);

                        Path debrickedDependenciesFilePath = Paths.get(path, "gradle.debricked.lock");
                        File debrickedDependenciesFile = debrickedDependenciesFilePath.toFile();
                        debrickedDependenciesFile.deleteOnExit();
                        Files.write(debrickedDependenciesFilePath, res.getOut().getBytes());
                    } catch (Exception e) {
                        log.error(String.format("Error creating %s for Debricked integration for project %s", "gradle.debricked.lock", projectName), e);
                    }
                }
            } catch (IOException e) {
                log.error("Error reading properties with list of project for Debricked integration", e);
            }
        }
    }

    /**
     * The file name is the same one getDebrickedBackupLockFileName returns; the debrickedAllDeps
     * task is appended after the spec task in the same run.
     */
    private List<String> getDependenciesTaskCommand() {
        return List.of("-PdebrickedFileName=sc.gradle.debricked.lock", "debrickedAllDeps");
    }

    /**
     * Uses the user's build commands when getCustomBuildCommands returns any, otherwise the
     * defaults. Custom commands are logged joined by commas, for example [clean, build].
     */
    private List<String> getBuildProjectCommands() throws Exception {
        List<String> projectBuildCommands = getCustomBuildCommands();
        boolean useUserCustomizedBuildCommand = true;
        if (projectBuildCommands.isEmpty()) {
            projectBuildCommands = createDefaultGradleBuildTasks();
            useUserCustomizedBuildCommand = false;
            log.info("Start Gradle build with default commands.");
        }
        if (useUserCustomizedBuildCommand) {
            log.info(String.format("Start Gradle build with custom options: [%s]", projectBuildCommands.stream().reduce((a, b) -> a + ", " + b).orElse("")));
        }
        return projectBuildCommands;
    }

    /**
     * Read failures are only logged, so a missing or unreadable plugin log does not stop the scan.
     */
    private void printIntoLogGradlePluginLog(File gradlePluginLog) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(gradlePluginLog.getAbsolutePath()));
            log.info("Log from gradle plugin:");
            for (String line : lines) {
                log.info(line);
            }
        } catch (IOException ex) {
            log.info("Can't read gradle plugin log", ex);
        }
    }

    /**
     * Arguments come in this order: executable, then --build-file and the name (only when a name
     * is given and ignoreCustomBuildFile is false), then --no-daemon, then the caller's list. A
     * non-zero exit is logged and returned rather than thrown, so the caller decides what to do
     * with it.
     */
    private ExecutionResult executeGradleCommands(String buildFileName, List<String> customCommands) throws Exception {
        List<String> commands = new ArrayList<String>();
        commands.add(gradleExecutable);
        if (buildFileName != null && !ignoreCustomBuildFile) {
            commands.add("--build-file");
            commands.add(buildFileName);
        }
        commands.add("--no-daemon");
        commands.addAll(customCommands);
        log.info("Executing gradle plugin start:");
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[0]), isShowOutput());
        try {
            pr.setWorkDir(new File(getCurrentDir()));
            pr.setEnvironmentVariables(System.getenv());
            int exitCode = pr.execute();
            log.info("Gradle plugin execution finished with exit code: " + exitCode);
            if (exitCode != 0) {
                log.info("Gradle error output:");
                log.info(pr.getStdErr());
                log.info("--------");
            }

            return new ExecutionResult(exitCode, pr.getStdOut(), pr.getStdErr());
        } catch (Exception ex) {
            String errorMsg = "ScanCentral client attempts to find a Gradle executable file in the build file folder, in the current folder, or in PATH.\n" +
                    "If you want to scan a Gradle subproject, start ScanCentral client from the folder that contains the Gradle executable.";
            log.error(errorMsg);
            throw ex;
        } finally {
            if (pr.getProcess() != null && pr.getProcess().isAlive()) {
                pr.getProcess().destroy();
            }
        }
    }

    /**
     * Default build is assemble, plus testClasses when tests are included, and --continue so
     * Gradle goes on with other tasks after one fails.
     */
    private List<String> createDefaultGradleBuildTasks() throws Exception {
        List<String> tasks = new ArrayList<String>();
        tasks.add("assemble");
        if (isIncludeTests()) {
            tasks.add("testClasses");
        }

        tasks.add("--continue");
        return tasks;
    }

    /**
     * Builds a Gradle project property argument; for example
     * createProperty("fortify.cloudscan.include.java.test.sourceset", "true") gives
     * -Pfortify.cloudscan.include.java.test.sourceset=true. The value is neither quoted nor
     * escaped.
     */
    private String createProperty(String name, String value) {
        StringBuilder property = new StringBuilder()
                .append("-P")
                .append(name)
                .append('=')
                .append(value);
        return property.toString();
    }

    /**
     * With useSystemGradle the system command name is used directly. Otherwise the wrapper in the
     * current directory is used if it exists as a file, falling back to the system name.
     */
    private String getGradleExecutable(boolean useSystemGradle) {
        String gradleExec;
        if (useSystemGradle) {
            log.info("Using the system Gradle instead of a wrapper");
            gradleExec = getSystemGradleExec();
        } else {
            String wrapper = resolveGradleWrapper();
            if (FileUtil.isExistingFile(wrapper)) {
                log.info("Gradle wrapper is found");
                gradleExec = wrapper;
            } else {
                log.info("Gradle wrapper was not found. Using system Gradle instead.");
                gradleExec = getSystemGradleExec();
            }
        }

        return gradleExec;
    }

    /**
     * Absolute path of gradlew.bat on Windows, or gradlew elsewhere, inside the current directory;
     * the caller checks whether it exists.
     */
    private String resolveGradleWrapper() {
        String wrapperName = SystemUtil.isWindows() ? "gradlew.bat" : "gradlew";
        return new File(getCurrentDir(), wrapperName).getAbsolutePath();
    }

    /**
     * A bare command name, not a path.
     */
    private String getSystemGradleExec() {
        return SystemUtil.isWindows() ? "gradle.bat" : "gradle";
    }

    @Override
    protected List<String> getDebrickedFileNames() {
        return Collections.singletonList("gradle.debricked.lock");
    }

    /**
     * Covers both Groovy (.gradle) and Kotlin (.gradle.kts) build script extensions.
     */
    @Override
    protected List<String> getDebrickedExtensions() {
        return List.of("gradle", "gradle.kts");
    }
}
