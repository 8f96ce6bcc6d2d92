/*
 * Prints command-line help to standard output: a usage line, the global options, then a section
 * chosen by the help option's value. That section is a list of all commands with descriptions, the
 * options of every command, or the options of one named command. Descriptions are gathered into a
 * map on each run and padded to the longest command name so the list lines up. Extra text for each
 * command comes from a properties resource loaded once in the constructor, and is printed after
 * that command's options.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CliAction;
import com.renriza.cloud.cli.option.CliOption;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.springframework.stereotype.Service;

@Service
public class HelpCommand extends AbstractCommand {

    private static final String PROPERTIES_FILENAME = "helpText.properties";
    private static final int LEFT_PADDING = 2;
    private static final int RIGHT_PADDING = 4;
    private static final String ALL_COMMANDS = "all";

    private final Properties properties = new Properties();

    private Map<String, String> actionDescriptionMap;
    private int maxActionNameLength = 0;

    public HelpCommand() {
        // If the resource is missing, the properties stay empty and no extra text is shown. A read
        // failure is only logged.
        try (InputStream inStream = HelpCommand.class.getClassLoader().getResourceAsStream(PROPERTIES_FILENAME)) {
            if (inStream != null) {
                properties.load(inStream);
            }
        } catch (IOException e) {
            log.error("", e);
        }
    }

    @Override
    public void execute() throws CommandException {
        super.execute();

        final CliOption[] cliOptions = CoreCliOption.values();
        final CliAction[] cliActions = CoreCliAction.values();

        // Must run before any getActionDescription call, since that method reads both the map and
        // the padding width filled here.
        mapActionDescriptions(cliActions);

        final HelpFormatter formatter = new HelpFormatter();
        formatter.setLeftPadding(LEFT_PADDING);
        final PrintWriter writer = new PrintWriter(System.out);

        StringBuilder buf = new StringBuilder();
        buf.append("usage: ").append("scancentral").append(" [global options] command [command options]");
        writer.println(buf.toString());
        writer.flush();

        // Hidden options are listed only when the hidden core option is given.
        final boolean isHiddenAllowed = hasCoreOption(CoreCliOption.HIDDEN);
        final Options coreOptions = OptionUtil.createOptions(cliOptions, isHiddenAllowed);
        // A null value shows the command list. The literal value all shows every command's
        // options. Any other value is treated as one command's short name.
        final String helpAction = getCoreOptionValue(CoreCliOption.HELP);

        // Print global options
        printOptions(formatter, writer, null, "Global options:", coreOptions);

        // Print help for action(s)
        if (helpAction == null) {
            writer.println("\nCommands:");
            for (CliAction action : cliActions) {
                writer.println(getActionDescription(action.shortName()));
            }
            writer.flush();
        } else if (helpAction.equals(ALL_COMMANDS)) {
            for (CliAction action : cliActions) {
                final String actionName = action.shortName();
                final Options options = OptionUtil.createOptions(action.options(), isHiddenAllowed);
                final String header = getActionDescription(actionName);

                printOptions(formatter, writer, actionName, header, options);
            }
        } else {
            Options options = null;
            // The first action whose short name matches exactly supplies the options. No match
            // leaves options null.
            for (CliAction action : cliActions) {

                if (action.shortName().equals(helpAction)) {
                    options = OptionUtil.createOptions(action.options(), isHiddenAllowed);
                    break;
                }
            }

            String header = getActionDescription(helpAction);

            if (options != null) {
                printOptions(formatter, writer, helpAction, header, options);
            } else {
                // An unknown command is logged and printed to standard error without raising an
                // exception, so the global options have already been printed.
                buf = new StringBuilder();
                buf.append("Unable to find help for command '").append(helpAction).append("'.");
                log.error(buf.toString());
                buf.append(" Type '").append("-help")
                        .append("' to show the command-line help.");
                System.err.println(buf.toString());
            }
        }
    }

    private void mapActionDescriptions(CliAction[] actions) {
        actionDescriptionMap = new HashMap<String, String>();

        if (actions != null) {
            for (CliAction action : actions) {
                final String shortName = action.shortName();
                actionDescriptionMap.put(shortName, action.description());

                // Keeps the longest short name's length; for example, names of lengths 4, 8 and 6
                // leave it at 8.
                if (shortName.length() > maxActionNameLength) {
                    maxActionNameLength = shortName.length();
                }
            }
        }
    }

    private String getActionDescription(String actionName) {
        StringBuilder buf = new StringBuilder();
        // The padding width is the longest name plus RIGHT_PADDING, so with a longest name of 8
        // the width passed is 12. A name not in the map makes the appended description the text
        // null.
        buf.append(StringUtil.padRight(actionName, " ", maxActionNameLength + RIGHT_PADDING));
        buf.append(actionDescriptionMap.get(actionName));
        return buf.toString();
    }

    private void printOptions(HelpFormatter formatter, PrintWriter writer, String action, String header,
            Options options) {
        writer.println("\n" + header);
        writer.println("----------------------------------------");

        // A command with no options prints a placeholder instead of an empty table.
        if (!options.getOptions().isEmpty()) {
            formatter.printOptions(writer, formatter.getWidth(), options, formatter.getLeftPadding(),
                    formatter.getDescPadding());
            writer.flush();
        } else {
            writer.println("  (no command options)");
        }

        // Print any extra help associated with the action.
        if (action != null) {
            // Extra help is looked up by the command's short name. The global section passes a
            // null action and so gets none.
            String extraHelp = (String) properties.get(action);

            if (extraHelp != null) {
                StringBuilder buf = new StringBuilder();
                buf.append("\n").append(extraHelp).append("\n");
                writer.println(buf.toString());
            }
        }
        writer.flush();
    }

}
