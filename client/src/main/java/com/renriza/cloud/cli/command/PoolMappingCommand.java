/*
 * Reads the optional pool UUID action option, parses it and stores it on the inherited job start
 * data, turning malformed text into a command error.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service(PoolMappingCommand.BEAN_NAME)
public class PoolMappingCommand extends AbstractClientCommand {

    public static final String BEAN_NAME = "poolMappingCommand";

    @Override
    public void execute() throws CommandException {
        // Without the option, this method leaves the pool UUID untouched.
        if (hasActionOption(StartActionCliOption.POOL_UUID)) {
            String poolUuidStr = getActionOptionValue(StartActionCliOption.POOL_UUID);
            try {
                // UUID.fromString rejects text not in hyphenated hex form with
                // IllegalArgumentException, whose message is appended below.
                UUID poolUuid = UUID.fromString(poolUuidStr);
                jobStartData.setPoolUuid(poolUuid);
            } catch (IllegalArgumentException e) {
                String message = "Invalid pool UUID specified: " + e.getMessage();
                throwCommandException(message);
            }
        }
    }
}
