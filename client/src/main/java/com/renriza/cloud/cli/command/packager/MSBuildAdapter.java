package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.shared.util.Version;
import com.renriza.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class MSBuildAdapter extends AbstractDotnetAdapter {

    private static final String MSBUILD_EXE = "msbuild.exe";
    private final Version msbuildVersion;

    public MSBuildAdapter(String specBuildFilePath, boolean showOutput, String solutionFileName,
                             boolean skipBuild, List<String> customUserBuildCommand,
                             boolean openSourceScan, String currentDir, File msbuildLog) {
        super(specBuildFilePath, showOutput, solutionFileName,
              skipBuild, customUserBuildCommand, openSourceScan, currentDir, msbuildLog);
        // Runs after super; getExecutable returns a constant, so the probe needs no other state.
        msbuildVersion = getMsBuildVersion();
    }

    @Override
    protected void checkPlatform() throws Exception {
        // On non-Windows hosts the message is printed to the console and also passed to
        // logAndThrowException.
        if (!SystemUtil.isWindows()) {
            System.out.println("MSBuild integration is supported for Windows only.");
            logAndThrowException("MSBuild integration is supported for Windows only.");
        }
    }

    @Override
    protected String getCleanSwitch() {
        return "/t:Clean";
    }

    @Override
    protected List<String> getDefaultBuildCommands() {
        // Rebuild rather than Build; -restore is added only when the detected version is 15.0 or
        // later.
        return isRestoreOptionSupported() ?
                Arrays.asList("/t:Rebuild", "-restore") : List.of("/t:Rebuild");
    }

    @Override
    protected void additionalArgProcessing(String lcArg, List<String> args) {
        //no-op
    }

    @Override
    protected boolean isEmittingGeneratedFilesSupported() {
        return msbuildVersion.compareTo(new Version("16.8")) >= 0;
    }

    /**
     * Only the first output line is read, trimmed and parsed; for example a first line of 17.4.1
     * becomes Version 17.4.1. A non-zero exit, empty output or any exception is logged as a
     * warning and leads to the fallback below, so construction does not fail here. No work
     * directory is set for this run.
     */
    private Version getMsBuildVersion() {
        Version msbuildVersion = null;
        ProcessRunner processRunner = new ProcessRunner(new String[]{getExecutable(), "-ver", "-nologo"}, true);
        try {
            int exitCode = processRunner.execute();
            if (exitCode == 0) {
                try (StringReader stringReader = new StringReader(processRunner.getStdOut());
                     BufferedReader lineReader = new BufferedReader(stringReader)) {
                    Optional<String> line = lineReader.lines().findFirst();
                    if (line.isPresent()) {
                        msbuildVersion = new Version(line.get().trim());
                    } else {
                        log.warn("The MSBuild version command returned no output");
                    }
                }
            } else {
                log.warn("MSBuild version command execution finished with exit code " + exitCode);
            }
        } catch (Exception e) {
            log.warn("MSBuild version command invocation finished with an exception", e);
        }

        if (msbuildVersion == null) {
            // Fall back to a default version when it could not be determined
            msbuildVersion = new Version("16.6.0.0");
        }

        return msbuildVersion;
    }

    @Override
    protected String getExecutable() {
        return MSBUILD_EXE;
    }

    @Override
    protected String getPluginDir() {
        return "Framework";
    }

    @Override
    protected boolean isBinaryLogAvailable() {
        return msbuildVersion.compareTo(new Version("15.3")) >= 0;
    }

    private boolean isRestoreOptionSupported() {
        return msbuildVersion.compareTo(new Version("15.0")) >= 0;
    }
}
