/*
 * Parses the pool UUID options of the start and worker actions after the base command's own
 * execute step. Only the start action's value is stored in jobStartData. The worker value is
 * parsed only so that a malformed UUID gets reported through throwCommandException.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.option.WorkerActionCliOption;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ValidatePoolUuidCommand extends AbstractClientCommand {
    @Override
    public void execute() throws CommandException {
        super.execute();
        if (hasActionOption(StartActionCliOption.POOL_UUID)) {
            jobStartData.setPoolUuid(validatedUuid(getActionOptionValue(StartActionCliOption.POOL_UUID)));
        }
        if (hasActionOption(WorkerActionCliOption.POOL_UUID)) {
            validatedUuid(getActionOptionValue(WorkerActionCliOption.POOL_UUID));
        }
    }

    /**
     * Returns null when the option has no value. A string that UUID.fromString rejects yields a
     * message that includes the parser's own exception text.
     */
    private UUID validatedUuid(String poolUuidStr) throws CommandException {
        if (poolUuidStr != null) {
            try {
                return UUID.fromString(poolUuidStr);
            } catch (IllegalArgumentException e) {
                String message = "Invalid pool UUID specified: " + e.getMessage();
                throwCommandException(message);
            }
        }
        return null;
    }
}
