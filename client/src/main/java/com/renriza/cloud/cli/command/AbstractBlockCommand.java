/*
 * Polls a job's status on a worker thread until the job finishes, with an optional client-side
 * time limit on the wait. A subclass submits waitForJobCompleted to an executor and passes the
 * Future to startExecution, which waits on it and turns timeouts and task failures into
 * CommandException. The timeoutOccurred flag links the two threads: startExecution sets it when
 * the wait expires, and the polling loop stops once it sees it.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CliOption;
import com.renriza.cloud.cli.option.StatusActionCliOption;
import com.renriza.cloud.shared.JobState;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class of the block commands.
 */
public abstract class AbstractBlockCommand extends AbstractStatusCommand {
    /**
     * Default seconds between status checks when the poll-interval option is absent. It must stay
     * within the 10 to 60 range that getPollInterval enforces on user input.
     */
    protected final int DEFAULT_INTERVAL = 20;
    /**
     * Timeout value that means wait without limit; getTimeout also returns it when the
     * block-timeout option is absent.
     */
    protected final int NO_TIMEOUT = 0;
    
    /**
     * Written by startExecution on the waiting thread and read by the polling loop on the worker
     * thread, so the loop ends after a client-side timeout.
     */
    protected boolean timeoutOccurred = false;
    
    protected void startExecution(ExecutorService executor, Future<?> future, int timeout) throws CommandException {
        log.debug(String.format("Call startExecution - timeout: %d min", timeout));
        try {
            if (timeout == NO_TIMEOUT) {
                future.get();
            } else {
                future.get(timeout, TimeUnit.MINUTES);
            }
        } catch (TimeoutException e) {
            // The flag is set before cancel(true) interrupts the worker, because sleep swallows
            // that interrupt and only this flag then ends the while loop.
            timeoutOccurred = true;
            future.cancel(true);
            throwCommandException("Timeout occurred on client during results retrieval block", e);
        } catch (ExecutionException | InterruptedException e) {
            // Reached when the polled task threw, such as a CommandException for a canceled or
            // failed job; the last fetched state is shown first.
            printJobState();
            throwCommandException(e.getCause().getMessage());
        } finally {
            // Runs on every path, so the worker thread does not outlive this call.
            executor.shutdownNow();
        }
    }
    
    protected void startExecution(ExecutorService executor, Future<?> future) throws CommandException {
        startExecution(executor, future, NO_TIMEOUT);
    }
    
    /**
     * Checks the job status. While the job is still pending, queued or running, waits for a while then checks again.
     * 
     * @param interval seconds between checks
     * @throws CommandException
     */
    protected void waitForJobCompleted(int interval) throws CommandException {
        // Each pass refreshes jobRetrieveData from the Controller; only PENDING, QUEUED and
        // RUNNING lead to another pass, COMPLETED leaves the loop, and any other state is
        // reported.
        while (!timeoutOccurred) {
            fetchJobState();
            final JobState state = jobRetrieveData.getState();
            log.debug("Job state is:  " + state);
            
            if (isCompletable(state)) {
                sleep(interval);
            } else if (isCompleted(state)) {
                break;
            } else if (isCanceled(state)) {
                throwCommandException("The job was cancelled");
            } else if (timeoutOccurred(state)) {
                throwCommandException("Timeout occurred on sensor while executing SCA");
            } else if (errorOccurred(state)) {
                throwCommandException("Error occurred while executing SCA");
            } else {
                throwCommandException("Found unexpected state: " + state);
            }
        }
    }
    
    /**
     * Waits for a while before the job status is checked again
     */
    protected void sleep(int seconds) {
        try {
            log.debug("Re-checking status in " + seconds + " s");
            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
        } catch (InterruptedException e) {
            // An interrupt here, as from future.cancel, is only logged; the loop condition decides
            // whether polling goes on.
            log.info("", e);
        }
    }
    
    protected boolean isCompleted(JobState state) {
        return state == JobState.COMPLETED;
    }

    protected boolean isCanceled(JobState state) {
        return state == JobState.CANCELED;
    }

    protected boolean timeoutOccurred(JobState state) {
        return state == JobState.TIMEOUT;
    }

    protected boolean errorOccurred(JobState state) {
        return state == JobState.FAILED || state == JobState.FAULTED;
    }

    protected boolean isCompletable(JobState state) {
        return state == JobState.PENDING || state == JobState.QUEUED || state == JobState.RUNNING;
    }
    
    protected int getTimeout() throws CommandException {
        // Accepts 0 to 10080 minutes; 0 or an absent option means no timeout.
        return getOptionValueOrDefault(StatusActionCliOption.BLOCK_TIMEOUT, NO_TIMEOUT, 0, 10080);
    }
    protected int getPollInterval() throws CommandException {
        // Accepts 10 to 60 seconds; for example 5 is rejected, and an absent option yields 20.
        return getOptionValueOrDefault(StatusActionCliOption.POLL_INTERVAL, DEFAULT_INTERVAL, 10, 60);
    }

    private int getOptionValueOrDefault(CliOption option, int defaultValue, int min, int max) throws CommandException {
        // Blank or absent input returns the default without a range check; for the poll interval,
        // "abc" is reported as invalid and "75" as outside 10 to 60.
        String value = getActionOptionValue(option);
        if (StringUtils.isNotBlank(value)){
            try {
                int intValue = Integer.parseInt(value);
                if (intValue < min || intValue > max) {
                    throwCommandException(String.format("Specified value %s for %s is outside of the valid range of %s to %s.", intValue, option.asDisplayString(), min, max));
                }
                return intValue;
            } catch (NumberFormatException ex) {
                throwCommandException(String.format("Value specified for %s is invalid. The valid range is from %s to %s.", option.asDisplayString(), min, max), ex);
            }
        }
        return defaultValue;
    }
}
