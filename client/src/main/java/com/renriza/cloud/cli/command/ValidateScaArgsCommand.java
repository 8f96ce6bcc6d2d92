/*
 * Checks and parses the translation and scan argument strings that are passed on to the analyzer.
 * For each option present, its values are joined and re-split by OptionUtil, then handed to the
 * shared ScaArgParser together with the enum of allowed options. The parser's command line, JVM
 * options and properties are then stored through the matching setters. A parse error becomes a
 * CommandException naming the option, while an unsupported option combination only prints a notice
 * and skips parsing.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.PackageActionCliOption;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.option.sca.ScaScanOption;
import com.renriza.cloud.cli.option.sca.ScaTranslationOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.cloud.cli.util.ScaArgParser;

import org.springframework.stereotype.Service;

@Service
public class ValidateScaArgsCommand extends AbstractCommand {
    /**
     * One parser instance serves both the translation pass and the scan pass. Its getters are
     * therefore read right after each parse call, before the parser is used again.
     */
    public final ScaArgParser scaArgParser = new ScaArgParser();

    @Override
    public void execute() throws CommandException {
        super.execute();

        if (hasActionOption(StartActionCliOption.TRANS_ARGS)) {
            // With a package file, the translation arguments are skipped with a printed note
            // rather than rejected, because the package may carry its own translation options.
            if (isAction(CoreCliAction.START) && hasActionOption(StartActionCliOption.PACKAGE_FILE)) {
                System.out.println(String.format("The %s option is not supported if %s command runs with the %s option.",
                        StartActionCliOption.TRANS_ARGS.asDisplayString(), CoreCliAction.START.shortName(),
                        StartActionCliOption.PACKAGE_FILE.asDisplayString()));
                System.out.println("The specified package may include translation options, so ScanCentral cannot determine which translation options to use.");
            } else {
                String[] transArgs = splitOptionValues(getActionOptionValues(StartActionCliOption.TRANS_ARGS));
                try {
                    scaArgParser.parse(ScaTranslationOption.values(), transArgs);
                    setScaTransCommandline(scaArgParser.getCommandLine());
                    setScaTransJvmOptions(scaArgParser.getJvmOptions());
                    setScaTransProperties(scaArgParser.getScaProperties());
                } catch (IllegalArgumentException e) {
                    throwCommandException(createScaOptionErrorMessage(StartActionCliOption.TRANS_ARGS, e));
                }
            }
        }

        if (hasActionOption(StartActionCliOption.SCAN_ARGS)) {
            // Under the package action, scan arguments are never parsed; the user is only pointed
            // to the start action.
            if (isAction(CoreCliAction.PACKAGE)) {
                System.out.println(String.format("Use the %s command to specify the %s option.",
                        CoreCliAction.START.shortName(), PackageActionCliOption.SCAN_ARGS.asDisplayString()));
            } else {
                String[] scanArgs = splitOptionValues(getActionOptionValues(StartActionCliOption.SCAN_ARGS));
                try {
                    scaArgParser.parse(ScaScanOption.values(), scanArgs);
                    setScaScanCommandline(scaArgParser.getCommandLine());
                    setScaScanJvmOptions(scaArgParser.getJvmOptions());
                    setScaScanProperties(scaArgParser.getScaProperties());
                } catch (IllegalArgumentException e) {
                    throwCommandException(createScaOptionErrorMessage(StartActionCliOption.SCAN_ARGS, e));
                }
            }
        }
    }

    /**
     * All values are joined with single spaces first, so several occurrences of the option and
     * multi-word values are re-tokenized as one argument list. For example, the values "-Xmx2G"
     * and "-quick -debug" become "-Xmx2G -quick -debug" before OptionUtil.parse splits them.
     */
    private String[] splitOptionValues(String[] optionValues) {
        return OptionUtil.parse(String.join(" ", optionValues)).toArray(new String[0]);
    }

    /**
     * The message embeds the parser's exception text and the option's display name, followed on a
     * new line by a pointer to the full list of accepted options.
     */
    private String createScaOptionErrorMessage(StartActionCliOption scaOption, Exception e) {
        String optionName = scaOption.asDisplayString();
        return String.format("An Error '%s' occurred as a result of the invalid %s argument."
                + System.lineSeparator() + "For a complete list of accepted Static Code Analyzer options, "
                + "see the Fortify ScanCentral SAST Installation, Configuration, and Usage Guide.", e.getMessage(), optionName);
    }
}
