/*
 * Blocks the status action until a job, found by token, has finished either the scan alone or also
 * the SSC upload and artifact processing. The waiting runs as one task on a single-thread
 * executor, which startExecution runs with the configured timeout. Each wait loop polls the job
 * state and sleeps between polls. A loop stops when the inherited timeoutOccurred flag is set or
 * the awaited state is reached. Canceled, failed or unknown states end in a CommandException.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StatusActionCliOption;
import com.renriza.cloud.shared.JobState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.stereotype.Service;

@Service
public class StatusBlockCommand
    extends AbstractBlockCommand
{
    private static final String BLOCK_UNTIL_SCAN = "scan";
    private static final String BLOCK_UNTIL_SSC = "sscproc";

    @Override
    public void execute()
        throws CommandException
    {
        super.execute();

        if ( !hasActionOption(StatusActionCliOption.BLOCK_UNTIL) )
        {
            // Without the block-until option this command does nothing.
            return;
        }
        
        String token = getActionOptionValue(StatusActionCliOption.TOKEN);
        if ( token == null )
            throwCommandException("No token specified");
        
        jobRetrieveData.setToken(token);
        
        String blockUntil = getActionOptionValue(StatusActionCliOption.BLOCK_UNTIL);
        // Only the exact strings scan and sscproc are accepted.
        if ( !BLOCK_UNTIL_SCAN.equals(blockUntil) && !BLOCK_UNTIL_SSC.equals(blockUntil) )
        {
            String message = String.format("Invalid value is specified for the %s option", 
                                           StatusActionCliOption.BLOCK_UNTIL.asDisplayString());
            throwCommandException(message);
        }
        
        // The state is fetched once up front so that a missing SSC upload request is reported
        // before any waiting starts.
        fetchJobState();
        
        // A null upload state means the job has no SSC upload, so with sscproc there would be
        // nothing to wait for.
        if ( blockUntil.equals(BLOCK_UNTIL_SSC) && jobRetrieveData.getSscUploadState() == null )
        {
            String message = String.format("%s is specified for %s, but there was no request to upload the " +
                                           "scan results to SSC", blockUntil, StatusActionCliOption.BLOCK_UNTIL
                                           .asDisplayString());
            throwCommandException(message);
        }

        System.out.println("Waiting for jobs to complete...");
        int interval = getPollInterval();
        
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // For sscproc the task waits for the scan, then the upload, then artifact processing, in
        // that order. It prints the state only at the end.
        Future<Void> future = executor.submit( () -> {
            waitForJobCompleted(interval);
            if ( blockUntil.equals(BLOCK_UNTIL_SCAN) )
            {
                printJobState();
            }
            else
            {
                waitForUploadCompleted(interval);
                waitForArtifactProcessCompleted(interval);
                printJobState();
            }
            return null; 
        });
        
        int timeout = getTimeout();
        
        startExecution(executor, future, timeout);
    }
    
    private void waitForUploadCompleted(int interval)
        throws CommandException
    {
        // Polls until the upload state is completed. Any state other than completable or completed
        // stops with a CommandException.
        while ( !timeoutOccurred )
        {
            fetchJobState();
            
            JobState state = jobRetrieveData.getSscUploadState();
            log.debug("SSC upload state is:  " + state);
            
            if ( isCompletable(state) )
            {
                sleep(interval);
            }
            else if ( isCompleted(state) )
            {
                break;
            }
            else if ( isCanceled(state) )
            {
                throwCommandException("Scan results upload to SSC was canceled");
            }
            else if ( errorOccurred(state) )
            {
                throwCommandException("Error occurred while uploading scan results to SSC");
            }
            else
            {
                throwCommandException("Found unexpected state: " + state);
            }
        }
    }
    
    private void waitForArtifactProcessCompleted(int interval)
        throws CommandException
    {
        // Polls the SSC artifact state until PROCESS_COMPLETE. Scheduled and processing states
        // keep waiting; REQUIRE_AUTH and any other value stop with a CommandException.
        while ( !timeoutOccurred )
        {
            fetchJobState();
            
            String artifactState = jobRetrieveData.getSscArtifactState();
            if ( artifactState == null )
            {
                // No artifact state available yet; wait and poll again
                sleep(interval);
                continue;
            }
            log.debug("SSC artifact state is: " + artifactState);
            
            boolean completed = false;
            switch ( artifactState )
            {
            // Not completed
            case "SCHED_PROCESSING":
            case "PROCESSING":
                sleep(interval);
                break;
            // Completed
            case "PROCESS_COMPLETE": 
                completed = true; //will break after the switch
                break;
            // Error
            case "REQUIRE_AUTH":
                throwCommandException("The artifact must be approved for processing in SSC");
                break;
            // Error
            default:
                throwCommandException(String.format("SSC failed to process the artifact: %s", artifactState));
                break;
            }
            // A break inside the switch only leaves the switch, so this flag is what ends the
            // while loop.
            if (completed) {
                break;
            }
        }
    }
}
