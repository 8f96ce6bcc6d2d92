package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.util.ArgHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Builds the command chain of the action given on the command line; the commands are Spring beans.
 */
public abstract class AbstractCommandFactory {

	protected final Log log = LogFactory.getLog(getClass());

	@Autowired
	protected ArgHelper argHelper;

	@Autowired
	private ApplicationContext context;

	/**
	 * The action word of the command line, e.g. "start"; null when none was given.
	 */
	protected String action;

	public abstract List<Command> findCommands();

	public abstract List<Command> findDiagCommands(List<Command> commands, int failedCommandIndex);

	public void setAction(String action) {
		this.action = action;
	}

	protected void add(List<Command> chain, Class<? extends Command> commandClass) {
		chain.add(context.getBean(commandClass));
	}
}
