/*
 * Rebuilds the job's SCA argument list in jobStartData in a fixed order: the arguments typed after
 * the scan option, then the job's rule, filter and project template files, then the options from
 * the SCA scan command line, and finally a length check. File options given by the user are
 * dropped from both sources, so file settings reach the list only through addFileArgs. Every step
 * appends to the list from jobStartData.getScaArgs(), so execute must call them in this order.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.cli.option.sca.ScaScanOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.cloud.cli.util.ScaArgParser;
import com.renriza.util.StringUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.Option;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RestructureScaArgsCommand extends AbstractClientCommand {
	private static final String SCAN_OPT = StartActionCliOption.SCAN.asShortString();

	@Override
	public void execute() throws CommandException {
		super.execute();
		log.debug("Restructuring SCA arguments");
		System.out.println("Restructuring SCA arguments..."); 
		// User file options are removed before the job's file arguments are appended, and the
		// length check runs last so that it sees every appended argument.
		removeScaFileArgs();
		addFileArgs();
		addScaScanArgs();
		checkScaArgsLength();
		if (log.isDebugEnabled()) {
			List<String> scaArgs = jobStartData.getScaArgs();
			StringBuilder buf = new StringBuilder();
			buf.append("SCA args:  ").append(String.join(" ", scaArgs));
			log.debug(buf.toString());
		}
	}

	/**
	 * Copies the tokens after the scan option into the SCA list, drops rule, filter and project
	 * template options, and records their names for a notice. Nothing is added when the scan
	 * option is absent. When the scan option is the last token, only the option itself is added.
	 */
	private void removeScaFileArgs() {
		List<String> scaArgs = jobStartData.getScaArgs();
		Set<String> removedScaArgs = new LinkedHashSet<>();
		int indexOfScanOption = getActionArgs().indexOf(StartActionCliOption.SCAN.asShortString());
		if ( indexOfScanOption > -1 ) {
			scaArgs.add(getActionArgs().get(indexOfScanOption));
			if ( indexOfScanOption + 1 < getActionArgs().size() ) {
				// subList is a view, so removing the delimiter below also removes it from the list
				// that getActionArgs() returned.
				List<String> argList = getActionArgs().subList(indexOfScanOption + 1, getActionArgs().size());
				// Remove first occurrence of "--"
				int delimiterIndex = argList.indexOf("--");
				if ( delimiterIndex > -1 ) {
					argList.remove(delimiterIndex);
				}
				ScaArgParser parser = new ScaArgParser();
				parser.parse(ScaScanOption.values(), argList);
				
				scaArgs.addAll(parser.getJvmOptions());
				for (Option option : parser.getCommandLine().getOptions()) {
					ScaOption scaOption = OptionUtil.findScaOption(ScaScanOption.values(), option);
					if ( scaOption != null ) {
						if ( isFileOption(scaOption) ) {
							// The LinkedHashSet keeps the first-seen order and reports a repeated
							// file option only once.
							removedScaArgs.add(scaOption.asLongString());
						} else {
							scaArgs.add(scaOption.asLongString());
							if ( scaOption.hasArg() ) {
								// All values of one option become a single token, so values a and
								// b give "a b".
								scaArgs.add(String.join(" ", option.getValues()));
							}
						}
					}
				}
				scaArgs.addAll(parser.getScaProperties());
			}
		}
		if ( !removedScaArgs.isEmpty() ) {
			String message = String.format("Removed SCA args (specified after %s and ignored by ScanCentral): %s", SCAN_OPT,
					StringUtil.sanitizeLog(StringUtil.join(removedScaArgs," ")));
			log.info(message);
			System.out.println(message);
		}
	}

	private void addFileArgs() {
		addFileArgs(jobStartData.getScaArgs(),
				jobStartData.getRuleFilenames(),
				jobStartData.getFilterFilenames(),
				jobStartData.getProjectTemplateFilename()
		);
	}

	private void addScaScanArgs() {
		if ( getScaScanCommandLine() != null ) {
			jobStartData.getScaArgs().addAll(getScaScanJvmOptions());
			for (Option option : getScaScanCommandLine().getOptions()) {
				ScaOption scaOption = OptionUtil.findScaOption(ScaScanOption.values(), option);
				// isFileOption returns false for null, so options with no ScaScanOption match are
				// kept here, whereas removeScaFileArgs skips them.
				if ( !isFileOption(scaOption) ) {
					jobStartData.getScaArgs().add("-" + option.getLongOpt());
					if (option.hasArg()) {
						jobStartData.getScaArgs().add(String.join(" ", option.getValues()));
					}
				}
			}
			// Drops any property whose text contains one of the three file property names.
			jobStartData.getScaArgs().addAll(getScaScanProperties().stream()
					.filter(p -> !containsFileProperty(p))
					.collect(Collectors.toList()));
		}
	}
	
	private static final boolean isFileOption(ScaOption opt) {
		return opt==ScaScanOption.RULES || opt==ScaScanOption.FILTER || opt==ScaScanOption.PROJECT_TEMPLATE;
	}

	private static final boolean containsFileProperty(String str) {
		return str.contains("com.renriza.sca.RulesFile")
				|| str.contains("com.renriza.sca.FilterFile")
				|| str.contains("com.renriza.sca.ProjectTemplate");
	}

	private void checkScaArgsLength() throws CommandException {
		// The arguments are measured joined by single spaces: a, bb and c give "a bb c", length 6.
		// A length of 4000 passes and 4001 fails.
		int length = StringUtils.join(jobStartData.getScaArgs(), " ").length();
		if (length > 4000) {
			String message = "Maximum length (4000) for SCA arguments exceeded: " + length + ". Please check the arguments.";
			System.err.println(message);
			throwCommandException(message);
		}
	}
}
