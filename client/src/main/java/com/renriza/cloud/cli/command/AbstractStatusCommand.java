/*
 * Fetches a job's state from the Controller and prints it. fetchJobState asks for the status of
 * the job whose token is in the shared jobRetrieveData and copies the reply's fields into that
 * bean; printJobState only reads the bean, so it shows whatever the last fetch stored.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.shared.JobState;
import com.renriza.cloud.shared.bean.StateResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * Base class of commands that provide status information.
 */
public abstract class AbstractStatusCommand extends AbstractClientCommand {
    
    /**
     * Builds one line per value that is present, with line separators only between lines; IDs of 0
     * count as absent. If nothing is set, an empty line is printed and logged.
     */
    protected void printJobState() {
        StringBuilder buf = new StringBuilder();
        if (jobRetrieveData.getState() != null) {
            buf.append("Job status: ").append(jobRetrieveData.getState());
        }

        final JobState sscUploadState = jobRetrieveData.getSscUploadState();
        if (sscUploadState != null) {
            if (!buf.isEmpty()) {
                buf.append(System.lineSeparator());
            }
            buf.append("SSC upload status: ").append(sscUploadState);
        }

        final Long sscApplicationVersionId = jobRetrieveData.getSscApplicationVersionId();
        if (sscApplicationVersionId != null && sscApplicationVersionId != 0) {
            if (!buf.isEmpty()) {
                buf.append(System.lineSeparator());
            }
            buf.append("SSC application version ID: ").append(sscApplicationVersionId);
        }

        final String sscApplicationName = jobRetrieveData.getSscApplicationName();
        if (StringUtils.isNotBlank(sscApplicationName)) {
            if (!buf.isEmpty()) {
                buf.append(System.lineSeparator());
            }
            buf.append("SSC application name: ").append(sscApplicationName);
        }

        final String sscApplicationVersionName = jobRetrieveData.getSscApplicationVersionName();
        if (StringUtils.isNotBlank(sscApplicationVersionName)) {
            if (!buf.isEmpty()) {
                buf.append(System.lineSeparator());
            }
            buf.append("SSC application version name: ").append(sscApplicationVersionName);
        }

        final Long sscArtifactId = jobRetrieveData.getSscArtifactId();
        if (sscArtifactId != null && sscArtifactId != 0) {
            if (!buf.isEmpty()) {
                buf.append(System.lineSeparator());
            }
            buf.append("SSC artifact ID: ").append(sscArtifactId);
        }

        final String sscArtifactState = jobRetrieveData.getSscArtifactState();
        // Unlike the names above, a whitespace-only artifact status is still printed, because this
        // check is for emptiness rather than blankness.
        if (StringUtils.isNotEmpty(sscArtifactState)) {
            if (!buf.isEmpty()) {
                buf.append(System.lineSeparator());
            }
            buf.append("SSC artifact status: ").append(sscArtifactState);
        }
        
        final String message = buf.toString();
        System.out.println(message);
        log.info(message);
    }
    
    /**
     * Gets the job's state
     * 
     * @throws CommandException
     */
    protected void fetchJobState() throws CommandException {
        try {
            final HttpEntity<?> entity = new HttpEntity<Object>(getCommonHeaders());
            // The token fills the {token} path variable, and the request carries the auth header
            // from getCommonHeaders.
            final StateResponse response = callController("/v4/job/{token}/status", HttpMethod.GET, entity, StateResponse.class, jobRetrieveData.getToken());
            // All eight fields come from this one reply, so printJobState shows a single
            // consistent snapshot.
            jobRetrieveData.setState(response.getState());
            jobRetrieveData.setHasFiles(response.getHasFiles());
            jobRetrieveData.setSscUploadState(response.getSscUploadState());
            jobRetrieveData.setSscApplicationVersionId(response.getSscApplicationVersionId());
            jobRetrieveData.setSscApplicationName(response.getSscApplicationName());
            jobRetrieveData.setSscApplicationVersionName(response.getSscApplicationVersionName());
            jobRetrieveData.setSscArtifactId(response.getSscArtifactId());
            jobRetrieveData.setSscArtifactState(response.getSscArtifactState());
        } catch (ClientFatalException e) {
            throwCommandException("Error occurred while reading authentication token", e);
        } catch (ControllerResponseException e) {
            throwCommandException("Error occurred while retrieving the job state from the Controller", e);
        }
    }
}
