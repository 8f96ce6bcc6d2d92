/*
 * Reads the worker scan timeout option, requires it to parse as an int greater than zero, and
 * stores it in jobStartData. Non-numeric text, values too large for an int, and values of zero or
 * less are all reported with the same message. For example, "30" is stored as 30, while "0", "abc"
 * and "9999999999" are reported.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.WorkerActionCliOption;

import org.springframework.stereotype.Service;

@Service
public class ValidateScanTimeoutCommand extends AbstractClientCommand {

    @Override
    public void execute() throws CommandException {
        super.execute();
        if (hasActionOption(WorkerActionCliOption.SCAN_TIMEOUT)) {
            try {
                int scanTimeout = Integer.parseInt(getActionOptionValue(WorkerActionCliOption.SCAN_TIMEOUT));
                if (scanTimeout <= 0) {
                   throwCommandException(errorMessage());
                }
                jobStartData.setScanTimeout(scanTimeout);
            } catch (NumberFormatException ex) {
                throwCommandException(errorMessage());
            }
        }
    }

    /**
     * Builds the message from the option's display name, so it matches how the option is shown to
     * the user.
     */
    private static String errorMessage() {
        String errorMessage = "The argument for %s must be positive integer.";
        return String.format(errorMessage, WorkerActionCliOption.SCAN_TIMEOUT.asDisplayString());
    }
}
