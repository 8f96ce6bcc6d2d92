/*
 * Fetches a job's scan log and sensor log into new temporary files and records each file in
 * jobDiagnosisData. Each file is created, marked for deletion on JVM exit and stored before its
 * download, so the data holds the file even if the download fails. download only logs errors, so a
 * failed scan log download doesn't stop the sensor log download. Only a failure to create a temp
 * file ends the command. The request uses the token from jobRetrieveData.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.shared.FileType;
import com.renriza.cloud.shared.support.FileRequestCallback;
import com.renriza.cloud.shared.support.FileResponseExtractor;

import java.io.File;
import java.io.IOException;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service
public class DownloadDebugLogCommand extends AbstractDiagnosisCommand {

    @Override
    public void execute() throws CommandException {
        super.execute();

        try {
            File logFile = File.createTempFile("scancentral", ".log");
            logFile.deleteOnExit();
            jobDiagnosisData.setScanLogFile(logFile);
            // The file is read back from jobDiagnosisData, which is the one just set.
            download(jobDiagnosisData.getScanLogFile(), FileType.LOG);

            File sensorLogFile = File.createTempFile("scancentral", ".log");
            sensorLogFile.deleteOnExit();
            jobDiagnosisData.setSensorLogFile(sensorLogFile);
            download(jobDiagnosisData.getSensorLogFile(), FileType.SENSOR_LOG);
        } catch (IOException e) {
            throwCommandException(e.getMessage());
        }
    }

    /**
     * Every Exception is caught and logged, so a download failure never reaches execute.
     */
    private void download(File file, FileType fileType) {
        try {
            callDownload(fileType, file);
        } catch (ClientFatalException e) {
            log.error("Error loading authentication token", e);
        } catch (HttpClientErrorException e) {
            log.error("Error occurred during file download.", e);
        } catch (Exception e) {
            log.error("Unexpected error occurred", e);
        }
    }

    /**
     * This sends the same GET request as DownloadCommand, writing the response into the given
     * file.
     */
    protected void callDownload(FileType fileType, File file) throws ClientFatalException {
        rest.execute(
                getUrl() + "/v2/job/{token}/{fileType}",
                HttpMethod.GET,
                new FileRequestCallback(getCommonHeaders()),
                new FileResponseExtractor(file),
                jobRetrieveData.getToken(),
                fileType);
    }
}
