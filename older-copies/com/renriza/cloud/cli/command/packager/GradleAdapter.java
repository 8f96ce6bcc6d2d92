/*
 * Produces the specification by running Gradle twice in the working directory. The first run
 * builds with assemble, plus testClasses when tests are included, and a failure there only warns.
 * The second run applies an init script from the resources directory and runs its spec task,
 * passing the spec path, the test flag and a temporary log file as -P properties. The plugin's log
 * is copied into this log, and a non-zero exit from the second run throws.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.util.FileUtil;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GradleAdapter extends BuildSystemAdapter {

    public GradleAdapter(String specFilePath, boolean showOutput, String buildFileName, boolean includeTests) {
        super(specFilePath, showOutput, buildFileName, includeTests);
    }


    @Override
    public void generateSpecification() throws Exception {
        List<String> prepareProjectCommands = createGradleBuildTasks();

        // A failed build is not fatal: output is logged and the spec task still runs on whatever
        // the build produced.
        ExecutionResult prepareResult = executeGradleCommands(getBuildFileName(), prepareProjectCommands);
        if (prepareResult.getExitCode()!=0) {
            System.err.println("An error occurred building the project. Scan results may be incorrect. Please make sure the project is compilable. See log for details.");
            if (prepareResult.getErr().length()>0) {
                log.warn(prepareResult.getErr());
            }
            if (prepareResult.getOut().length()>0) {
                log.warn(prepareResult.getOut());
            }
            System.out.println("Scan will continue using collected data...");
        }

        String resourceDir = CloudscanPathUtil.getCloudscanResourcesDir();

        List<String> commands = new ArrayList<>();
        commands.add("--init-script");
        commands.add(resourceDir + File.separator + "cloudscan-init.gradle");
        commands.add("spec");

        commands.add(createProperty("fortify.cloudscan.spec.file", getSpecFilePath()));

        if (isIncludeTests()) {
            commands.add(createProperty("fortify.cloudscan.include.java.test.sourceset", "true"));
        }
        // The temporary log is read back after the spec run whatever its exit code, and is deleted
        // when the JVM exits.
        File gradlePluginLog = File.createTempFile("cloudscan.gradle", ".log");
        gradlePluginLog.deleteOnExit();
        commands.add(createProperty("fortify.cloudscan.log.file", gradlePluginLog.getAbsolutePath()));

        ExecutionResult result = executeGradleCommands(getBuildFileName(), commands);
        printIntoLogGradlePluginLog(gradlePluginLog);
        if (result.getExitCode() != 0) {
            log.error(result.getErr());
            throw new RuntimeException(String.format("Gradle execution failed. Exit code is %d.",
                    result.getExitCode()));
        }
    }

    private void printIntoLogGradlePluginLog(File gradlePluginLog) {
        try{
            List<String> lines = Files.readAllLines(Paths.get(gradlePluginLog.getAbsolutePath()));
            log.info("Log from gradle plugin:");
            for (String line : lines) {
                log.info(line);
            }
        } catch (IOException ex){
            log.info("Can't read gradle plugin log", ex);
        }
    }

    /**
     * Builds the command as executable, an optional --build-file, --no-daemon, then the custom
     * arguments, for example "gradlew --build-file app.gradle --no-daemon assemble --continue". An
     * exception from execute is logged with a hint about where the executable is looked for and
     * then rethrown. The finally block kills a process still alive on any exit path.
     */
    private ExecutionResult executeGradleCommands(String buildFileName, List<String> customCommands)
            throws Exception {
        String gradleExecutablePath = getGradleExecutable();
        List<String> commands = new ArrayList<>();
        commands.add(gradleExecutablePath);
        if (buildFileName != null) {
            commands.add("--build-file");
            commands.add(buildFileName);
        }
        commands.add("--no-daemon");
        commands.addAll(customCommands);
        log.info("Executing gradle plugin start:");

        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[]{}), isShowOutput());
        try {
            String currentDir = System.getProperty("user.dir");
            pr.setWorkDir(new File(currentDir));
            int exitCode = pr.execute();
            log.info("gradle plugin execution finished with exit code: " + exitCode);
            if (exitCode != 0) {
                log.info("Gradle error output:");
                log.info(pr.getStdErr());
                log.info("--------");
            }
            return new ExecutionResult(exitCode, pr.getStdOut(), pr.getStdErr());
        } catch (Exception ex) {
            String errorMsg = "Cloudscan attempts to find gradle executable file in build file folder, in the current folder, or in path.\n" +
                    "If you want to scan gradle subproject, please start cloudscan from the folder containing gradle executable.";
            log.error(errorMsg);
            throw ex;
        } finally {
            if (pr.getProcess() != null && pr.getProcess().isAlive()) {
                pr.getProcess().destroy();
            }
        }
    }

    private List<String> createGradleBuildTasks() throws Exception {
        List<String> tasks = new ArrayList<>();
        tasks.add("assemble");
        if (isIncludeTests()) {
            tasks.add("testClasses");
        }
        // --continue makes Gradle keep running independent tasks after one fails, so as much as
        // possible gets built.
        tasks.add("--continue");
        if (tasks.isEmpty()) {
            logAndThrowException("No gradle tasks are specified.");
        }
        return tasks;
    }

    /**
     * Joins a name and value into one Gradle project property argument, for example "-Pa.b=/tmp/x"
     * for name a.b and value /tmp/x; no quoting is added because each element is passed to the
     * process as a separate argument.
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
     * The wrapper script in the working directory is preferred; otherwise the bare gradle name is
     * returned for the system to resolve on PATH.
     */
    private String getGradleExecutable() {
        String currentDir = System.getProperty("user.dir");
        String gradleExecName = SystemUtil.isWindows() ? "gradlew.bat" : "gradlew";
        File gradleExecutable = new File(currentDir, gradleExecName);
        if (FileUtil.isExistingFile(gradleExecutable)) {
            return gradleExecutable.getAbsolutePath();
        }else{
            return SystemUtil.isWindows() ? "gradle.bat" : "gradle";
        }
    }
}
