/*
 * Downloads a finished job's result artifacts to the local paths held in jobRetrieveData. execute
 * first checks that the job is in a terminal state and still has files, then calls download for
 * each name that is set, in the order FPR, log, sensor log, job file. download checks the local
 * path and then calls callDownload, which sends a GET to /v2/job/{token}/{fileType} and has
 * FileResponseExtractor write the body into the file. A directory or an existing file skips only
 * that one artifact, while an authentication or HTTP client error ends the command.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.shared.FileType;
import com.renriza.cloud.shared.JobState;
import com.renriza.cloud.shared.support.FileRequestCallback;
import com.renriza.cloud.shared.support.FileResponseExtractor;

import java.io.File;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Command for retrieving the job results. The provided job token
 * is used to get the different results files and save them
 * in the given locations.
 */
@Service
public class DownloadCommand extends AbstractRetrieveCommand {

    @Override
    public void execute() throws CommandException {
        super.execute();

        // This runs before any read of jobRetrieveData, so the state, file names and overwrite
        // setting are read only after it.
        setRetrievalOptions();

        JobState state = jobRetrieveData.getState();

        String errorMessage = null;
        // The state is checked before file presence, so a running job reports its state rather
        // than missing files. A terminal job without files gets the expiry message.
        if (!state.isTerminal()) {
            errorMessage = String.format("Unable to download the results file. The job is in the %s state and downloadable artifacts are not available.", state);
        } else if (!jobRetrieveData.hasFiles()) {
            errorMessage = "Unable to download the results file. Job files do not exist (probably expired).";
        }

        if (errorMessage != null) {
            throwCommandException(errorMessage);
        }

        String fprFilename = jobRetrieveData.getFprFilename();
        // A null name skips that artifact silently, and the same holds for each file below.
        if (fprFilename != null) {
            // An FPR is only downloaded for completed jobs
            if (state == JobState.COMPLETED) {
                // Only COMPLETED fetches the FPR. Other terminal states print a warning here but
                // still go on to the logs and the job file.
                download(fprFilename, FileType.FPR);
            } else {
                String message = "No FPR was produced by this job; skipping download.";
                System.err.println(message);
                log.warn(message);
            }
        }

        String logFilename = jobRetrieveData.getLogFilename();
        if (logFilename != null) {
            download(logFilename, FileType.LOG);
        }
        String sensorLogFilename = jobRetrieveData.getSensorLogFilename();
        if (sensorLogFilename != null) {
            download(sensorLogFilename, FileType.SENSOR_LOG);
        }
       String jobFilename = jobRetrieveData.getJobFilename();
        if (jobFilename != null) {
            download(jobFilename, FileType.JOB);
        }
    }

    private void download(String filename, FileType fileType) throws CommandException {
        log.debug("Downloading " + fileType + " file to " + filename);

        File f = new File(filename);
        // A directory at the target path can't be written as a file, so only this artifact is
        // skipped and execute moves on to the next one.
        if (f.isDirectory()) {
            // Only the download of this file is skipped; the command goes on with the other files
            String message = "File name " + filename + " is a directory, not a file; skipping download.";
            System.err.println(message);
            log.warn(message);

            return;
        }

        if (f.isFile()) {
            // Do not overwrite the output file without the --overwrite flag
            if (!jobRetrieveData.isOverwritable()) {
                String message = String.format("File %s already exists and %s is not set; skipping download.", filename, StartActionCliOption.OVERWRITE.asShortString());
                System.err.println(message);
                log.warn(message);

                return;
            }

            log.debug("Overwriting " + filename);
            // The old file is deleted before the request, so its content is gone even if the
            // download then fails.
            f.delete();
        }

        try {
            callDownload(fileType, f);
        } catch (ClientFatalException e) {
            // Runtime exceptions other than HttpClientErrorException are not caught here and
            // propagate unchanged.
            throwCommandException("Error loading authentication token", e);
        } catch (HttpClientErrorException e) {
           throwCommandException("Error occurred during file download.", e);
        }

        // The size is read from disk after the extractor has written the file, so it reflects what
        // was actually saved.
        String message = "Downloaded " + f.length() + " bytes to file " + f.toString();
        System.out.println(message);
        log.info(message);
    }

    protected void callDownload(FileType fileType, File f) throws ClientFatalException {
        // The template variables are filled by position: the job token first, then the file type.
        rest.execute(
                getUrl() + "/v2/job/{token}/{fileType}",
                HttpMethod.GET,
                new FileRequestCallback(getCommonHeaders()),
                new FileResponseExtractor(f),
                jobRetrieveData.getToken(),
                fileType);
    }
}
