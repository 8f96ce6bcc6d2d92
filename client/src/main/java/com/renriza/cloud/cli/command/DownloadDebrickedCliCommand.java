package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.command.debricked.DebrickedDownloadUtil;
import com.renriza.cloud.cli.command.debricked.DebrickedPathUtil;
import com.renriza.cloud.cli.command.packager.debricked.DebrickedException;
import com.renriza.cloud.cli.command.worker.ZipExtractor;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.PackageActionCliOption;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.util.SystemUtil;
import com.renriza.cloud.shared.util.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The command to download and install/update Debricked CLI.
 * This command performs the following actions:
 * 1. Determine the current install status of Debricked CLI. It checks to see if the executable file exists
 *    at the configured location and retrieves the installed version of the executable file by running 'debricked -v'
 *    command.
 * 2. Retrieve the latest Debricked version information from GitHub.
 * 3. Determine if we need to download the latest Debricked CLI (i.e. latest > installed version)
 * 4. Downloads the latest Debricked CLI.
 * 5. Validates the integrity of the downloaded Debricked CLI.
 * 6. Cleans up the older version of the Debricked CLI.
 * 7. Installs Debricked CLI.
 */
@Service
public class DownloadDebrickedCliCommand extends AbstractClientCommand {

    /**
     * Never null; the constructor rejects null so every installation path lookup has a source.
     */
    private final DebrickedPathUtil debrickedPathUtil;

    /**
     * Root URL of the Debricked release site; unset means the public URLs.
     */
    @Value("${debricked_release_url:#{null}}")
    private String debrickedReleaseUrl;

    public DownloadDebrickedCliCommand(DebrickedPathUtil debrickedPathUtil) {
        if (debrickedPathUtil == null) {
            throw new IllegalArgumentException("debrickedPathUtil cannot be null");
        }

        this.debrickedPathUtil = debrickedPathUtil;
    }

    @Override
    public void execute() throws CommandException {
        super.execute();

        // Read before the try block so the catch can decide whether a failure is fatal, depending
        // on whether a usable install existed.
        Version installedVersion = getInstalledDebrickedVersion();
        try {
            DebrickedDownloadUtil debrickedDownloader = new DebrickedDownloadUtil(debrickedReleaseUrl);

            if (updateRequired(installedVersion, debrickedDownloader)) {
                File debrickedZip = debrickedDownloader.downloadDebrickedCli();
                // remove the archive file when the JVM exits
                debrickedZip.deleteOnExit();

                debrickedDownloader.verify(debrickedZip);

                // This deletes the whole installation directory, so from here on no working
                // install remains. That is why installedVersion is cleared just below.
                cleanUpDebrickedInstallation();

                // ensure installedVersion is null so that in the event of an error during installation,
                // an "Error installing Debricked CLI" message is displayed
                installedVersion = null;
                installDebrickedCli(debrickedZip);
            }
        } catch (DebrickedException e) {
            // Null here means no executable was found, its version could not be read, or cleanup
            // already removed it.
            if (installedVersion == null) {
                // if we couldn't get the installed version (i.e. installation doesn't exist or there was an error
                // parsing the version) then it is likely that there was a problem with the installation so we should
                // stop with an error message
                throw new CommandException("Error installing Debricked CLI.", e);
            } else {
                // we were able to retrieve the installed version but there was a problem downloading
                // a newer version so we log the error and continue
                printAndLogError("Error downloading the new Debricked CLI version. Continuing with the currently installed version.");
            }
        }
    }

    /**
     * Returns false without contacting GitHub when the skip-update option is given. An IOException
     * from the version lookup is wrapped so execute() can decide between failing and continuing.
     */
    private boolean updateRequired(Version installedVersion, DebrickedDownloadUtil debrickedDownloader) throws DebrickedException {
        if (!skipDownload()) {
            try {
                return debrickedDownloader.hasAvailableUpdate(installedVersion);
            } catch (IOException e) {
                throw new DebrickedException("Error retrieving latest Debricked CLI version from GitHub.", e);
            }
        } else {
            printAndLogInfo("Skipped the check and install of a new Debricked CLI version is skipped.");
            return false;
        }
    }

    /**
     * Returns null when the executable is missing or its version cannot be read. Null makes any
     * download failure fatal in execute().
     */
    private Version getInstalledDebrickedVersion() {
        // if the executable exists and an exception is thrown during the version check, then we assume that
        // the installed version is invalid and therefore needs to be updated
        String debrickedExe = SystemUtil.isWindows() ? "debricked.exe" : "debricked";
        Version installedVersion = null;
        File debrickedExeFile = getInstallationLocation().resolve(debrickedExe).toFile();
        if (debrickedExeFile.exists()) {
            installedVersion = getDebrickedVersion(debrickedExeFile.getAbsolutePath());
        } else {
            printAndLogInfo("No installed Debricked CLI was found.");
        }

        return installedVersion;
    }

    /**
     * The version is taken from the third space-separated token of "-v" stdout. For example,
     * output "a b 1.2.3" yields parts[2] = "1.2.3". Every failure returns null rather than
     * throwing.
     */
    private Version getDebrickedVersion(String debrickedExe) {
        ProcessRunner processRunner = new ProcessRunner(new String[] {debrickedExe, "-v"}, false);

        try {
            int exitCode = processRunner.execute();
            if (exitCode != 0) {
                // output is unexpected, assume invalid install
                return null;
            }

            String out = processRunner.getStdOut().trim();
            String[] parts = out.split(" ");
            // Fewer than three tokens means there is no third token to parse.
            if (parts.length <= 2) {
                // output is unexpected, assume invalid install
                return null;
            }

            try {
                Version installedVersion = new Version(parts[2]);
                printAndLogInfo(String.format("Debricked CLI %s is found.", installedVersion.toMajorMinorPatchVersionString()));

                return installedVersion;
            } catch (IllegalArgumentException e) {
                // output is unexpected, assume invalid install
                printAndLogError("Error parsing Debricked CLI version. The latest version will be downloaded.", e);
                return null;
            }
        } catch (IOException e) {
            // error retrieving version, assume invalid install
            printAndLogError("Error retrieving Debricked CLI version. The latest version will be downloaded.", e);
            return null;
        }
    }

    private boolean skipDownload() {
        return argHelper.hasActionOption(PackageActionCliOption.SKIP_DEBRICKED_UPDATE);
    }

    private Path getInstallationLocation() {
        return debrickedPathUtil.getDebrickedCliDir();
    }

    /**
     * Extracts the archive into the installation directory. Extraction errors surface as
     * DebrickedException, which execute() treats as fatal because installedVersion is null by
     * then.
     */
    private void installDebrickedCli(File debrickedZip) throws DebrickedException {
        try {
            printAndLogInfo("Installing Debricked CLI...");

            File installationLocation = getInstallationLocation().toFile();
            ZipExtractor.extractTarZip(debrickedZip, installationLocation);

            printAndLogInfo("Debricked CLI is installed at " + getInstallationLocation());

            if (!SystemUtil.isWindows()) {
                // do not set the executable permission for Windows, the exe file is always executable
                applyExecutablePermissions(installationLocation);
            }
        } catch (IOException e) {
            throw new DebrickedException("Error extracting the Debricked CLI", e);
        }
    }

    /**
     * Only the file named "debricked" is checked. setExecutable(true, true) grants execute to the
     * owner only. A false result is fatal because the CLI could not be run.
     */
    private void applyExecutablePermissions(File installationLocation) throws DebrickedException {
        File debrickedExe = new File(installationLocation, "debricked");
        if (!debrickedExe.canExecute()) {
            boolean executable = debrickedExe.setExecutable(true, true);
            if (!executable) {
                throw new DebrickedException("Error while setting execute permission for the Debricked executable file. Debricked CLI cannot be executed.");
            }
            // changing the executable permissions was successful
            log.info("Executable permissions for Debricked CLI are successfully set.");
        } else {
            log.debug("Debricked CLI has executable permissions.");
        }
    }

    private void cleanUpDebrickedInstallation() throws DebrickedException {
        try {
            printAndLogInfo("Cleanup the existing Debricked CLI installation.");
            FileUtils.deleteDirectory(getInstallationLocation().toFile());
        } catch (IOException e) {
            throw new DebrickedException("Error cleaning up the Debricked CLI installation location", e);
        }
    }

    private void printAndLogInfo(String message) {
        System.out.println(message);
        log.info(message);
    }

    private void printAndLogError(String message) {
        System.err.println(message);
        log.error(message);
    }

    /**
     * The stack trace goes only to the log; stderr gets the plain message.
     */
    private void printAndLogError(String message, Throwable t) {
        System.err.println(message);
        log.error(message, t);
    }
}
