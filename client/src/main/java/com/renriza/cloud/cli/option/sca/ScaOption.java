/*
 * Extends CliOption with an argument type and an ignore flag, and switches SCA options to
 * single-dash long forms with defaults for description and hiding.
 */
package com.renriza.cloud.cli.option.sca;

import com.renriza.cloud.cli.option.CliOption;

public interface ScaOption extends CliOption {

    enum ArgumentType {
        NONE,
        TEXT,
        DEPENDENCY_PATH,
        SOURCE_PATH,
        SOURCE_ROOT,
        SCA_RELATED_FILE_PATH,
        ;
    }

    ArgumentType getArgumentType();

    boolean ignore();

    default String description() {
        return null;
    }

    default boolean isHidden() {
        return false;
    }

    @Override
    default String asLongString() {
        return longName() != null ? "-" + longName() : null;
    }

    @Override
    default String asDisplayString() {
        if (shortName() != null) {
            // Both names get one dash: short "v" and long "version" give "-v (-version)".
            return String.format("-%s (-%s)", shortName(), longName());
        } else {
            return "-" + longName();
        }
    }
}
