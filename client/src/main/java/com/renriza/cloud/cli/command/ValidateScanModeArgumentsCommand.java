/*
 * Checks that the start action's scan-mode options form a consistent combination: build ID, MBS
 * file, scan flag, build tool, build file and package file. execute only reads which options are
 * present and passes the six flags to validateCommandLineOptions. Because that method is protected
 * and takes plain booleans, the rules can be driven directly. It first prints an informational
 * note for the default remote-translation mode, then walks the rules, keeps only the last conflict
 * found, and reports that one through throwCommandException.
 */
package com.renriza.cloud.cli.command;

import static com.renriza.cloud.cli.option.StartActionCliOption.BUILD_FILE;
import static com.renriza.cloud.cli.option.StartActionCliOption.BUILD_ID;
import static com.renriza.cloud.cli.option.StartActionCliOption.BUILD_TOOL;
import static com.renriza.cloud.cli.option.StartActionCliOption.MBS_FILE;
import static com.renriza.cloud.cli.option.StartActionCliOption.PACKAGE_FILE;
import static com.renriza.cloud.cli.option.StartActionCliOption.SCAN;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.util.StringUtil;

import java.io.PrintStream;

import org.springframework.stereotype.Service;

@Service
public class ValidateScanModeArgumentsCommand extends AbstractClientCommand {
    /**
     * Target for printMessage. It stays null until execute assigns System.out, so calling
     * validateCommandLineOptions directly prints nothing.
     */
    private PrintStream out;

    @Override
    public void execute() throws CommandException {
        super.execute();
        out = System.out;
        validateCommandLineOptions(hasActionOption(StartActionCliOption.BUILD_ID),
                hasActionOption(StartActionCliOption.MBS_FILE),
                hasActionOption(StartActionCliOption.SCAN),
                hasActionOption(StartActionCliOption.BUILD_TOOL),
                hasActionOption(StartActionCliOption.BUILD_FILE),
                hasActionOption(StartActionCliOption.PACKAGE_FILE));
    }

    protected void validateCommandLineOptions(boolean hasBuildIdOption, boolean hasMbsOption,
                                              boolean hasScanOption, boolean hasBuildToolOption,
                                              boolean hasBuildFileOption, boolean hasPackageOption)
            throws CommandException {
        String errorMessage = null;

        // No build ID, package, build tool or MBS option means remote translation with build tool
        // detection. This case only informs the user and never sets errorMessage.
        if (!hasBuildIdOption && !hasPackageOption && !hasBuildToolOption && !hasMbsOption) {
            String message = String.format("ScanCentral runs in remote translation mode with auto build tool detection."
                            + System.lineSeparator() + "To run MBS scan specify %s or %s with %s option,"
                            + System.lineSeparator() + "%s for remote translation of specific package,"
                            + System.lineSeparator() + "%s and/or %s to configure remote translation build integration.",
                    BUILD_ID.asDisplayString(), MBS_FILE.asDisplayString(), SCAN.asDisplayString(), PACKAGE_FILE.asDisplayString(),
                    BUILD_TOOL.asDisplayString(), BUILD_FILE.asDisplayString());
            // Line separators are replaced with spaces so the multi-line text is logged as one
            // line, and the text passes through StringUtil.sanitizeLog before logging.
            log.info(StringUtil.sanitizeLog(message.replace(System.lineSeparator(), " ")));
            printMessage(message);
        }

        // Each matching rule overwrites errorMessage, so the last match wins. For example, scan
        // with a build tool and a package but no build ID or MBS reports the "without" message,
        // not the build tool or package message.
        if (hasScanOption) {
            String message = "Cannot use %s with -scan option";
            if (hasBuildToolOption) {
                errorMessage = String.format(message, BUILD_TOOL.asDisplayString());
            }
            if (hasBuildFileOption) {
                errorMessage = String.format(message, BUILD_FILE.asDisplayString());
            }
            if (hasPackageOption) {
                errorMessage = String.format(message, PACKAGE_FILE.asDisplayString());
            }

            if (!hasMbsOption && !hasBuildIdOption) {
                errorMessage = String.format("Cannot use %s without %s or %s", SCAN.asDisplayString(),
                        BUILD_ID.asDisplayString(), MBS_FILE.asDisplayString());
            }
            // Scan accepts a build ID or an MBS file, but not both.
            if (hasMbsOption && hasBuildIdOption) {
                errorMessage = String.format("Either %s or %s must be used with %s", BUILD_ID.asDisplayString(),
                        MBS_FILE.asDisplayString(), SCAN.asDisplayString());
            }
        } else {
            // Without scan, a package file cannot be combined with a build tool or a build file.
            if (hasPackageOption && (hasBuildToolOption || hasBuildFileOption)) {
                errorMessage = String.format("Can not use %s or %s with %s option",
                        BUILD_TOOL.asDisplayString(), BUILD_FILE.asDisplayString(), PACKAGE_FILE.asDisplayString());
            }

            // Without scan, a build ID or MBS file always sets an error. One message is used when
            // no package, build tool or build file is given, and another when any of them is.
            if (hasMbsOption || hasBuildIdOption) {
                if (!hasPackageOption && !hasBuildToolOption && !hasBuildFileOption) {
                    errorMessage = String.format("%s or %s must be used with %s", BUILD_ID.asDisplayString(),
                            MBS_FILE.asDisplayString(), SCAN.asDisplayString());
                } else {
                    errorMessage = String.format("Can not use %s, %s, or %s with %s or %s option",
                            BUILD_FILE.asDisplayString(),
                            BUILD_TOOL.asDisplayString(), PACKAGE_FILE.asDisplayString(), BUILD_ID.asDisplayString(),
                            MBS_FILE.asDisplayString());
                }
            }
        }

        // Only a non-empty message is reported, so the informational note above never leads to a
        // CommandException.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            throwCommandException(errorMessage);
        }
    }

    /**
     * The null check lets this method be called before execute assigns out.
     */
    protected void printMessage(String message) {
        if (out != null) {
            out.println(message);
        }
    }
}
