/*
 * Turns the start action's package-file option into a File, and returns null when that option is
 * absent.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.option.StartActionCliOption;

import java.io.File;

import org.springframework.stereotype.Service;

@Service
public class GetProjectPackageCommand extends AbstractProjectPackageCommand {
    @Override
    protected File getProjectPackage() {
        if (hasActionOption(StartActionCliOption.PACKAGE_FILE)) {
            final String value = getActionOptionValue(StartActionCliOption.PACKAGE_FILE);
            // A package-file option given without a value is an error, not a null path.
            if (value == null) {
                throw new IllegalArgumentException("Package is not specified");
            }
            return new File(value);
        }
        return null;
    }
}
