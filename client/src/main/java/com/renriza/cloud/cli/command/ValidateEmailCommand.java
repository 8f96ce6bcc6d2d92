/*
 * Checks the start action's email option, when given, with EmailValidator, and fails with a format
 * message if the value is not a single well-formed address.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.shared.validation.EmailValidator;

import org.springframework.stereotype.Service;

@Service
public class ValidateEmailCommand extends AbstractCommand {

    @Override
    public void execute() throws CommandException {
        super.execute();

        // Without the email option nothing is checked, so the option stays optional.
        if (hasActionOption(StartActionCliOption.EMAIL)) {
            String emailAddress = getActionOptionValue(StartActionCliOption.EMAIL);
            EmailValidator validator = new EmailValidator(emailAddress);
            validator.validate();
            if ( !validator.isValid() )
            {
                throwCommandException("Malformed email address. Expected a single email in the format username@host.domain");
            }
        }
    }
}
