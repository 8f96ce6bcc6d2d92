/*
 * Waits for a job to finish by running the polling loop on one worker thread while the calling
 * thread waits with the optional block timeout. With the start action, the token already in
 * jobRetrieveData is used; otherwise it must be given as an option.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.StatusActionCliOption;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.stereotype.Service;

/**
 * Command that retrieves the status of an SCA job till the job completes, fails, is canceled or times out.
 */
@Service
public class BlockCommand extends AbstractBlockCommand {

    @Override
    public void execute() throws CommandException {
        super.execute();
        
        if (!isAction(CoreCliAction.START)) {
            final String token = getActionOptionValue(StatusActionCliOption.TOKEN);
            if (token == null) {
                throwCommandException("No token specified");
            }
            
            jobRetrieveData.setToken(token);
        }
        
        System.out.println("Waiting for job completion...");

        // Read before the thread starts, so a bad poll interval fails before any polling.
        final int interval = getPollInterval();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<Void> future = executor.submit(() -> {
            waitForJobCompleted(interval);
            printJobState();
            return null;
        });

        int timeout = getTimeout();
        startExecution(executor, future, timeout);
    }
}
