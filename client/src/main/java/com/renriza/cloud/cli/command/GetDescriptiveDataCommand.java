/*
 * Copies the start action's email option and the operating-system user name into jobStartData, and
 * warns that no status emails follow when no email is given.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;

import org.springframework.stereotype.Service;

@Service
public class GetDescriptiveDataCommand extends AbstractClientCommand {

	@Override
	public void execute() throws CommandException {
		super.execute();

		String email = getActionOptionValue(StartActionCliOption.EMAIL);
		if (email == null) {
			System.out.println("No email address detected. No status emails will be sent for this job.");
		}

		// Uses "unknown" when the user.name property is not set.
		String username = System.getProperty("user.name", "unknown");

		jobStartData.setEmail(email);
		jobStartData.setUsername(username);
	}
}
