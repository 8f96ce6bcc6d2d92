/*
 * Prints the product version string from VersionUtil to standard output, after the base class's
 * debug log line.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.shared.util.VersionUtil;

import org.springframework.stereotype.Service;

/**
 * Prints the product version.
 */
@Service
public class VersionCommand extends AbstractCommand {

	@Override
	public void execute() throws CommandException {
		super.execute();
		System.out.println(VersionUtil.getVersion());
	}
}
