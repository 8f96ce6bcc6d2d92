package com.renriza.cloud.cli.option;

public interface CliOption {

    String shortName();

    String longName();

    String description();

    boolean hasArg();

    boolean isArgRequired();

    String argName();

    boolean isHidden();

    /**
     * @return option string with only single dash. (Example: "-hidden")
     */
    default String asShortString() {
        return shortName() != null ? ("-" + shortName()) : null;
    }

    /**
     * @return option string with double dash. (Example: "--hidden")
     */
    default String asLongString() {
        return longName() != null ? ("--" + longName()) : null;
    }

    /**
     * Shows the short form, plus the long form in parentheses when there is one. Example: V gives
     * "-v (--version)", HIDDEN gives "-hidden".
     */
    default String asDisplayString() {
        if (longName() != null) {
            return String.format("-%s (--%s)", shortName(), longName());
        } else {
            return "-" + shortName();
        }
    }
}
