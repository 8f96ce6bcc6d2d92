/*
 * Exports a build session for a given build ID into a temporary .mbs file by running the SCA
 * executable, and records the build ID and that file in jobStartData. execute checks the build ID
 * and the optional project root, creates the temp file and builds the argument list. It then calls
 * runProcess and finally requires containsValidFile to accept the result. runProcess treats exit
 * code 0 as success and echoes any stderr; any other exit code prints stderr and fails the
 * command.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.shared.validation.AbstractValidator;
import com.renriza.cloud.shared.validation.BuildIdValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ExportMbsCommand extends AbstractMbsCommand {

	private static final String MBS_PREFIX = "mbs";
	private static final String MBS_EXT = ".mbs";

	@Override
	public void execute() throws CommandException {
		super.execute();

		String buildId = getActionOptionValue(StartActionCliOption.BUILD_ID);

		// Validate the build ID before passing it to SCA
		if (StringUtils.isBlank(buildId)) {
			throwCommandException("No build ID specified. Specify a build ID for session export.");
		}
		else {
			AbstractValidator validator = new BuildIdValidator(buildId);

			validator.validate();

			if (!validator.isValid()) {
				throwCommandException(String.format("Specified build ID contains invalid characters: %s", BuildIdValidator.invalidCharacters()));
			}
		}

		String projectRoot = getActionOptionValue(StartActionCliOption.PROJECT_ROOT);
		// The project root is optional. When it is absent, no -project-root argument is added to
		// the command.
		File projectRootDir = projectRoot != null ? new File(projectRoot) : null;
		if (projectRootDir != null && !projectRootDir.isDirectory()) {
			throwCommandException("Project root doesn't exist or isn't a directory.");
		}

		System.out.println("Exporting MBS...");

		File mbsFile = null;

		try {
			// The file is created in the default temp directory with a name such as mbs123.mbs,
			// and it is removed when the JVM exits.
			mbsFile = File.createTempFile(MBS_PREFIX, MBS_EXT);
			mbsFile.deleteOnExit();
		} catch (IOException e) {
			throwCommandException("Error creating temporary mobile build session file", e);
		}

		// jobStartData points at the file before the export runs, and SCA fills the file
		// afterwards.
		jobStartData.setBuildId(buildId);
		jobStartData.setDataFile(mbsFile);

		String mbsFilename = mbsFile.getPath();

		// With build ID b1 and root /src, the arguments are the SCA path, -b b1, -project-root
		// /src, -export-build-session, then the temp file path.
		List<String> cmds = new ArrayList<>(Arrays.asList(getScaExecutablePath(), "-b", buildId));
		if (projectRoot != null) {
			cmds.addAll(Arrays.asList("-project-root", projectRoot));
		}
		cmds.addAll(Arrays.asList("-export-build-session", mbsFilename));

		runProcess(cmds);

		// A zero exit code is not enough; the exported file must also pass containsValidFile.
		if (!containsValidFile(mbsFile)) {
			throwCommandException("The generated MBS file does not contain an NST file");
		}
	}

	protected void runProcess(List<String> cmds) throws CommandException {
		try {
			ProcessRunner runner = new ProcessRunner(cmds.toArray(new String[0]));

			int exitValue = runner.execute();

			if (exitValue == 0) {
				String stdOut = runner.getStdOut();

				log.debug("Exported mobile build session.");
				log.trace("Stdout:\n" + stdOut);

				// Stderr is printed even on success, so SCA warnings reach the user.
				if (runner.hasStdErr()) {
					System.err.println(runner.getStdErr());
				}
			} else {
				// On a non-zero exit, stderr is logged and printed before the command fails.
				String stdErr = runner.getStdErr();

				log.error(stdErr);

				String message = "Error occurred while exporting mobile build session.";

				System.err.println(message + "\n" + stdErr);

				throwCommandException("Export of mobile build session failed");
			}
		} catch (IOException e) {
			throwCommandException("Error running SCA to export mobile build session", e);
		}
	}
}
