/*
 * Turns on diagnosis in jobStartData after the base diagnosis command runs, then logs the core and
 * action arguments at debug level.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;

import org.springframework.stereotype.Service;

@Service
public class EnableDiagnosisCommand extends AbstractDiagnosisCommand {

    @Override
    public void execute() throws CommandException {
        super.execute();

        jobStartData.setDiagnosisEnabled(true);

        log.debug("Core args: " + getCoreArgs());
        log.debug("Action args: " + getActionArgs());
    }
}
