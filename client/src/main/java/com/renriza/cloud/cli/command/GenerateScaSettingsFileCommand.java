/*
 * Writes the fortify-sca.settings file, which holds translation and scan arguments for a project
 * directory. The directory comes from the project-folder option, resolved against the working
 * directory, or from the working directory itself. If it does not exist, the user is offered its
 * parent. Arguments given as options make the run non-interactive, and otherwise they are read
 * from the console. An existing settings file is overwritten only after a console confirmation or
 * when the overwrite flag is given; other runs stop with exit status 0.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.ArgumentsActionCliOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.cloud.projectpackager.ScaArgsSettingsFileHandler;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GenerateScaSettingsFileCommand extends AbstractClientCommand {

	@Override
	public void execute() throws CommandException {
		super.execute();

		File projectDir = null;
		String currentDir = System.getProperty("user.dir");

		if (hasActionOption(ArgumentsActionCliOption.PROJECT_FOLDER)) {
			String value = getActionOptionValue(ArgumentsActionCliOption.PROJECT_FOLDER);
			if (value != null) {
				projectDir = new File(value);
				// A relative folder such as "app" is resolved under user.dir.
				if (!projectDir.isAbsolute() && currentDir != null) {
					projectDir = new File(currentDir, value);
				}
			}
		}

		if (projectDir == null && currentDir != null) {
			projectDir = new File(currentDir);
		}

		// if there is no project folder specified skip asking the question
		if (projectDir != null && !projectDir.isDirectory() && projectDir.getParentFile() != null) {
			// Without a console, for example when input is redirected, no question is asked and
			// the run goes on with the directory that does not exist.
			Console console = System.console();

			if (console != null) {
				System.out.println(
						String.format("[Warning] The specified folder doesn't exist. Do you want to create the settings file in %s? [y/n]",
								projectDir.getParentFile().getAbsolutePath()));
				String answer = console.readLine();
				// Only "y", trimmed and in any case, accepts. Any other answer, or end of input,
				// exits the JVM with status 0.
				if (answer != null && answer.trim().equalsIgnoreCase("y")) {
					projectDir = projectDir.getParentFile();
				} else {
					System.out.println(String.format("Creating of %s skipped", "fortify-sca.settings"));
					System.exit(0);
				}
			}
		}

		if (projectDir == null) {
			throw new IllegalArgumentException("Please specify an existing project directory.");
		}

		// The run is interactive only when neither translation nor scan arguments are given as
		// options.
		boolean interactiveMode = true;
		String[] tArgs = null;
		if (hasActionOption(ArgumentsActionCliOption.TRANS_ARGS)) {
			tArgs = getActionOptionValues(ArgumentsActionCliOption.TRANS_ARGS);
			interactiveMode = false;
		}

		String[] sArgs = null;
		if (hasActionOption(ArgumentsActionCliOption.SCAN_ARGS)) {
			sArgs = getActionOptionValues(ArgumentsActionCliOption.SCAN_ARGS);
			interactiveMode = false;
		}

		File settingsFile = new File(projectDir, "fortify-sca.settings");
		if (Files.exists(settingsFile.toPath())) {
			// The prompt is shown only in interactive mode without the overwrite flag. Without a
			// console it is skipped, and the file is overwritten.
			if (interactiveMode && !hasActionOption(ArgumentsActionCliOption.OVERWRITE)) {
				Console console = System.console();
				if (console != null) {
					System.out.println(String.format("[Warning] The %s file already exists. Do you want to overwrite the file? [y/n]",
							"fortify-sca.settings"));
					String answer = console.readLine();
					if (answer != null && answer.trim().equalsIgnoreCase("y")) {
						log.debug(String.format("Overwriting existing %s", "fortify-sca.settings"));
					} else {
						log.debug(String.format("Creating of %s skipped", "fortify-sca.settings"));
						System.out.println(String.format("Creating of %s skipped", "fortify-sca.settings"));
						System.exit(0);
					}
				}
			} else {
				// Reached in non-interactive mode or with the overwrite flag. Without the flag,
				// the run prints a hint and exits with status 0, leaving the file as it is.
				if (hasActionOption(ArgumentsActionCliOption.OVERWRITE)) {
					log.debug(String.format("Overwriting existing %s", "fortify-sca.settings"));
				} else {
					log.debug(String.format("A fortify-sca.settings file already exists in this location. If you want to overwrite the file, add the %s flag.",
									ArgumentsActionCliOption.OVERWRITE.shortName()));
					System.out.println(String.format("A fortify-sca.settings file already exists in this location. If you want to overwrite the file, add the %s flag.",
							ArgumentsActionCliOption.OVERWRITE.shortName()));

					System.exit(0);
				}
			}
		}

		System.out.println(String.format("Creating the %s file.", "fortify-sca.settings"));

		// In non-interactive mode, a type that was not supplied yields null: for example, giving
		// only scan arguments makes translationArgs null.
		List<String> translationArgs = parseArgs("translation", tArgs, interactiveMode);
		List<String> scanArgs = parseArgs("scan", sArgs, interactiveMode);

		ScaArgsSettingsFileHandler.ScaArguments props =
				new ScaArgsSettingsFileHandler.ScaArguments(translationArgs, scanArgs);
		try {
			ScaArgsSettingsFileHandler.writeScaAdditionalArgumentsToFile(settingsFile, props);
		} catch (IOException e) {
			throwCommandException("Error writing SCA arguments file", e);
		}
	}

	/**
	 * Interactive mode prompts at the console. Otherwise each supplied value is tokenized and the
	 * results are concatenated, and null is returned when none were supplied.
	 */
	private List<String> parseArgs(String argType, String[] args, boolean interactiveMode) {
		if (interactiveMode) {
			return parseArgs(argType);
		} else if (args != null) {
			List<String> allArgs = new ArrayList<>();
			for (String arg : args) {
				allArgs.addAll(OptionUtil.parse(arg));
			}
			return allArgs;
		}
		return null;
	}

	/**
	 * Returns null when there is no console or when the console reaches end of input.
	 */
	private List<String> parseArgs(String argType) {
		System.out.println(String.format("Please input %s command line arguments using space delimiter:", argType));

		Console console = System.console();
		if (console != null) {
			String scaCmdLine = console.readLine();
			if (scaCmdLine != null) {
				return OptionUtil.parse(scaCmdLine);
			}
		}
		return null;
	}
}
