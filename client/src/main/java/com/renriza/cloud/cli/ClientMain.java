/*
 * Parses the command line in two stages and runs the resulting command chain. Global options are
 * parsed up to the first non-option token, which becomes the action, and the remaining tokens are
 * parsed against that action's own options. A Spring context is then built from this package plus
 * an optional settings file, and ArgHelper receives both parsed command lines. Every command
 * returned by CommandFactory runs in order. The first CommandException prints its message, runs
 * the factory's diagnosis commands and yields exit code 1.
 */
package com.renriza.cloud.cli;

import com.renriza.cloud.cli.command.Command;
import com.renriza.cloud.cli.command.CommandFactory;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CliOption;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.support.InstallationInitializer;
import com.renriza.cloud.cli.util.ArgHelper;
import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.cloud.cli.util.LoggerUtil;
import com.renriza.cloud.cli.util.OptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Starts the client: global options, then the action, then the action's options. Runs the chain
 * that CommandFactory builds for the action.
 */
public class ClientMain {

	/**
	 * Used both to prepare the installation and in every "-h" hint printed on error.
	 */
	private static final String CLI_NAME = "scancentral";

	public static void main(String... args) {
		System.exit(run(args));
	}

	/**
	 * Runs one command line and returns the exit code, without exiting the JVM.
	 */
	public static int run(String... args) {
		// Runs before any parsing, so it happens even when the command line turns out to be
		// invalid.
		InstallationInitializer.init(CLI_NAME);

		CommandLine coreCmdLine;
		CommandLine actionCmdLine;
		try {
			// Parsing stops at the action word; everything after it belongs to the action.
			coreCmdLine = new DefaultParser().parse(OptionUtil.createOptions(CoreCliOption.values(), true), args, true);
			// With stopAtNonOption set, the first unparsed token and everything after it land
			// here, so the first element is the action.
			List<String> rest = coreCmdLine.getArgList();
			// A command line with only global options leaves the action null, which later prints
			// "No command was specified."
			String action = rest.isEmpty() ? null : rest.get(0);
			// An action word with no match gets an empty option set, so all of its tokens survive
			// as plain arguments.
			CliOption[] actionOptions = Arrays.stream(CoreCliAction.values()).filter(a -> a.shortName().equals(action))
					.map(CoreCliAction::options).findFirst().orElse(new CliOption[0]);
			// Unknown tokens are kept as arguments, so UnrecognizedArgumentCommand can report them.
			String[] actionArgs = action == null || coreCmdLine.hasOption(CoreCliOption.HELP.shortName())
					|| coreCmdLine.hasOption(CoreCliOption.V.shortName()) || coreCmdLine.hasOption(CoreCliOption.VERSION.shortName())
					? new String[0] : rest.subList(1, rest.size()).toArray(new String[0]);
			// Also runs with an empty array when help or version was asked for, so actionCmdLine
			// is never null.
			actionCmdLine = new DefaultParser().parse(OptionUtil.createOptions(actionOptions, true), actionArgs, true);

			// Set before the Spring context starts, so context startup already logs at debug
			// level.
			if (coreCmdLine.hasOption(CoreCliOption.DEBUG.shortName())) {
				LoggerUtil.setDebugLogLevel(true);
			}
			// The global arguments are the prefix of args before the action. For example, "-url u
			// start -bt mvn" leaves rest as [start, -bt, mvn], so 5 - 3 = 2 and the prefix is
			// [-url, u].
			List<String> coreArgs = new ArrayList<>(Arrays.asList(args).subList(0, args.length - rest.size()));
			return run(coreArgs, new ArrayList<>(Arrays.asList(actionArgs)), action, coreCmdLine, actionCmdLine);
		} catch (ParseException e) {
			System.err.println("Error parsing command line options: " + e.getMessage());
			System.err.println("Type '" + CLI_NAME + " -h' to show the command-line help.");
			return 1;
		}
	}

	private static int run(List<String> coreArgs, List<String> actionArgs, String action, CommandLine coreCmdLine,
			CommandLine actionCmdLine) {
		// Try-with-resources closes the context on every return path, including errors.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The worker reads worker.properties; every other action reads client.properties.
			String settings = CoreCliAction.WORKER.shortName().equals(action) ? "worker.properties" : "client.properties";
			// The file is optional; when it is missing, only the environment's default property
			// sources are used.
			File settingsFile = new File(CloudscanPathUtil.getConfigDir(), settings);
			if (settingsFile.isFile()) {
				// addLast gives the file the lowest precedence, so system properties and
				// environment variables with the same key win.
				context.getEnvironment().getPropertySources().addLast(new ResourcePropertySource(settingsFile.toURI().toString()));
			}
			// Scanning must happen before refresh; otherwise no commands or helpers exist as
			// beans.
			context.scan(ClientMain.class.getPackageName());
			context.refresh();

			// ArgHelper must be filled before any command runs, because commands read every option
			// through it.
			context.getBean(ArgHelper.class).initialize(coreArgs, actionArgs, action, coreCmdLine, actionCmdLine);
			CommandFactory factory = context.getBean(CommandFactory.class);
			// findCommands chooses the chain by this action, so the action is set first.
			factory.setAction(action);

			List<Command> commands = factory.findCommands();
			if (commands.isEmpty()) {
				System.err.println(action == null ? "No command was specified." : "Unknown command: '" + action + "'.");
				System.err.println("Type '" + CLI_NAME + " -h' to show the command-line help.");
				return 1;
			}
			for (int i = 0; i < commands.size(); i++) {
				try {
					commands.get(i).execute();
				} catch (CommandException e) {
					System.err.println(e.getMessage());
					// The failed index is passed so the factory can choose diagnosis commands for
					// that point in the chain; later commands are not run.
					runDiagnosis(factory, commands, i);
					return 1;
				}
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			LogFactory.getLog(ClientMain.class).error("Unexpected error", e);
			System.err.println("Unexpected error occurred: " + e.getMessage());
			return 1;
		}
	}

	/**
	 * A diagnosis failure is only printed, so every diagnosis command is attempted and the exit
	 * code stays 1.
	 */
	private static void runDiagnosis(CommandFactory factory, List<Command> commands, int failedIndex) {
		for (Command command : factory.findDiagCommands(commands, failedIndex)) {
			try {
				command.execute();
			} catch (CommandException e) {
				System.err.println(e.getMessage());
			}
		}
	}
}
