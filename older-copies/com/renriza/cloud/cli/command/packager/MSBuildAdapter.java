/*
 * Creates the specification on Windows only, through three process runs in the working directory.
 * nuget restore runs first and is skipped if it cannot start. The system msbuild.exe then restores
 * and rebuilds the solution, logging errors to a temp file, and its failure only warns. A bundled
 * MSBuild from findMSBuildPath then builds with CS_ARG_FILE_DIR set to a temp directory. Each
 * argument file written there is passed, oldest first, to DotNetProjectGenerator to update the
 * spec, and a failed run or an empty directory throws.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.spec.properties.dotnet.DotNetProjectGenerator;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSBuildAdapter extends BuildSystemAdapter {

  public MSBuildAdapter(String specBuildFilePath, boolean showOutput, String solutionFileName) {
    super(specBuildFilePath, showOutput, solutionFileName, true);
  }

  public long getThreadTimeout() {
    return 10000;
  }

  @Override
  public void generateSpecification() throws Exception {
    if (!SystemUtil.isWindows()) {
      System.out.println("MSBuild integration is supported for Windows only.");
      logAndThrowException("MSBuild integration is supported for Windows only.");
    }
    String customMSBuildPath = findMSBuildPath();
    String currentDir = System.getProperty("user.dir");
    // This flag stays true unless nuget actually started; it later adds a NuGet hint to the build
    // warning.
    boolean nugetNotFound = true;
    try {
      ProcessRunner nugetRunner = new ProcessRunner(new String[]{"nuget", "restore"}, isShowOutput());
      nugetRunner.setWorkDir(new File(currentDir));
      nugetRunner.setEnvironmentVariables(System.getenv());
      // A missing nuget shows up as an IOException, which the catch below reports as a skipped
      // restore.
      nugetRunner.setAllowLoggingOnIOException(false);
      int nugetExitCode = nugetRunner.execute();
      nugetNotFound = false;
      log.info("NuGet execution finished with exit code: " + nugetExitCode);
      if (nugetExitCode != 0) {
        log.info("NuGet error output:");
        log.info(nugetRunner.getStdErr());
        log.info("--------");
      }
    } catch (IOException e) {
      log.info("NuGet not found. NuGet restore skipped.");
      log.debug(e);
    }
    File errorLog = File.createTempFile("cs.msbuild", "error.log");
    errorLog.deleteOnExit();
    ProcessRunner msBuildRunner = new ProcessRunner(new String[]{"msbuild.exe", getBuildFileName(), "-t:Restore",
        "-t:Rebuild", "/fileLogger1", "/fileloggerparameters1:errorsOnly;logfile=" + errorLog.getAbsolutePath()},
        isShowOutput());
    msBuildRunner.setWorkDir(new File(currentDir));
    msBuildRunner.setEnvironmentVariables(System.getenv());
    int exitCode = msBuildRunner.execute();
    log.info("MSBuild execution finished with exit code: " + exitCode);
    // A non-zero exit logs the error file contents, if readable and non-empty, and prints a
    // warning; processing continues.
    if (exitCode != 0) {
      try {
        List<String> lines = Files.readAllLines(errorLog.toPath());
        if (!lines.isEmpty()) {
          log.info("MSBuild error output:");
          log.info(String.join("\n", lines));
          log.info("--------");
        }
      } catch (IOException e) {
        log.info("MSBuild error log is unavailable at " + errorLog.getAbsolutePath());
      }
      String warning = "MSBuild execution failed. Scan results might be incomplete. See log for details.";
      if (nugetNotFound) {
        warning += " If MSBuild build fails due to unresolved dependencies try to specify NuGet executable on the PATH " +
            "or try to resolve them manually using Visual Studio NuGet Manager.";
      }
      System.out.println("Warning: " + warning);
      log.warn(warning);
    }

    // The SSDT folder beside the bundled MSBuild.exe is passed as SQLDBExtensionsRefPath, for
    // example .../lib/cloudscan/MSBuild/MSBuild.exe gives .../lib/cloudscan/MSBuild/SSDT.
    String sqlExtPath = new File(customMSBuildPath).getParent();
    String sqlExtOption = String.format("/p:SQLDBExtensionsRefPath=%s", Paths.get(sqlExtPath, "SSDT"));
    String[] customMSBuildCommands = {
        customMSBuildPath,
        "/t:Build",
        "/verbosity:quiet",
        "/p:PlatformToolset=v141",
        "/nologo",
        "/consoleloggerparameters:Summary;",
        sqlExtOption,
        getBuildFileName()
    };
    ProcessRunner runner = new ProcessRunner(customMSBuildCommands, isShowOutput());
    Path dirPath = Files.createTempDirectory("cs_msbuild_args");
    dirPath.toFile().deleteOnExit();
    // The environment is copied so CS_ARG_FILE_DIR can be added for the child process only.
    Map<String, String> env = new HashMap<>(System.getenv());
    env.put("CS_ARG_FILE_DIR", dirPath.toFile().getAbsolutePath());
    runner.setEnvironmentVariables(env);
    log.info("Start Fortify MSBuild integration");
    int runnerExitCode = runner.execute();
    log.info("Cloud Scan MSBuild execution finished with exit code: " + runnerExitCode);
    if (runnerExitCode != 0) {
      log.info("Cloud Scan MSBuild output:");
      log.info(runner.getStdOut());
      log.info("--------");
      logAndThrowException("Cloud Scan MSBuild execution failed.");
    }
    String solutionFileName = getBuildFileName();
    // The solution directory is the parent of the solution path, resolved against the working
    // directory when relative; src/App.sln gives <working dir>/src.
    File solutionDir = Paths.get(solutionFileName).isAbsolute() ?
        new File(solutionFileName).getParentFile() :
        new File(currentDir, solutionFileName).getParentFile();
    DotNetProjectGenerator generator = new DotNetProjectGenerator(solutionDir);

    // A null listing, meaning the directory is unreadable, is an error, and so is an empty one:
    // no project wrote an argument file.
    File[] argFiles = dirPath.toFile().listFiles();
    if (argFiles != null && argFiles.length > 0) {
      //sort by last modified date
      Arrays.sort(argFiles, Comparator.comparingLong(File::lastModified));
      for (File argFile : argFiles) {
        generator.updateSpec(getSpecFilePath(), argFile.getAbsolutePath());
      }
    } else {
      System.out.println("Error: No DotNet projects found for scan.");
      logAndThrowException("No DotNet projects found for scan.");
    }
  }

  /**
   * Checks the lib/cloudscan location under the core directory, then the private-bin/sca one; if
   * both are missing it prints an error and throws with both paths listed.
   */
  private String findMSBuildPath() throws Exception {
    String cloudscanMSBuildLocation = CloudscanPathUtil.getCoreDir() + "/lib/cloudscan/MSBuild/MSBuild.exe";
    String scaPrivateBinMSBuildLocation = CloudscanPathUtil.getCoreDir() + "/private-bin/sca/MSBuild/MSBuild.exe";
    String msBuildLocation = cloudscanMSBuildLocation;
    if (!new File(msBuildLocation).exists()) {
      msBuildLocation = scaPrivateBinMSBuildLocation;
      if (!new File(msBuildLocation).exists()) {
        System.out.println("Error starting MSBuild integration.");
        logAndThrowException("MSBuild is not found at:\n" +
            cloudscanMSBuildLocation + '\n' + scaPrivateBinMSBuildLocation);
      }
    }
    return msBuildLocation;
  }
}
