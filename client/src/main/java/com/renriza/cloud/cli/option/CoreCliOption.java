/*
 * Defines the client's own command-line options as enum constants, each carrying its names, help
 * text, argument name and flags, and exposes them through the CliOption accessors so shared code
 * can format them uniformly. Whether an option takes an argument is not passed in but derived from
 * its argument name.
 */
package com.renriza.cloud.cli.option;

public enum CoreCliOption implements CliOption {

    @Deprecated
    VERSION("version", null, "* Deprecated: Use -v (--version) to get the product version *", null, false, false),
    /**
     * Displays as "-v (--version)", while VERSION, which has no long name, displays as "-version".
     */
    V("v", "version", "Get the product version", null, false, false),
    /**
     * Has an argument name but passes false for required, so its command argument is optional.
     */
    HELP("h", "help", "Get help for the selected <command>.\nType 'all' to see all command help", "command", false,
            false),
    /**
     * The only constant flagged as hidden.
     */
    HIDDEN("hidden", null, "Show hidden options", null, false, true),
    URL("url", null, "Specify the controller URL", "url", true, false),
    SSC_URL("sscurl", null, "Specify the SSC URL", "url", true, false),
    SSC_TOKEN("ssctoken", null, "Specify the encoded SSC authentication token. Acceptance of the decoded token is deprecated.", "token", true, false),
    DEBUG("debug", null, "Enable debug output in the log", null, false, false);

    private final String shortName;
    private final String longName;
    private final String description;
    private final String argName;
    private final boolean hasArg;
    private final boolean isArgRequired;
    private final boolean isHidden;

    /**
     * Parameter order differs from the field order: argName comes before the required flag, and
     * hasArg has no parameter of its own.
     */
    CoreCliOption(String shortName, String longName, String description, String argName, boolean isArgRequired, boolean isHidden) {
        this.shortName = shortName;
        this.longName = longName;
        this.description = description;
        this.argName = argName;
        this.hasArg = argName != null;
        // An argument counts as required only if one exists: URL yields true, HELP (argName
        // "command", false) yields false, and a true flag with a null argName would be turned into
        // false.
        this.isArgRequired = hasArg && isArgRequired;
        this.isHidden = isHidden;
    }

    @Override
    public String shortName() {
        return this.shortName;
    }

    @Override
    public String longName() {
        return this.longName;
    }

    @Override
    public String description() {
        return this.description;
    }

    @Override
    public boolean hasArg() {
        return this.hasArg;
    }

    @Override
    public String argName() {
        return this.argName;
    }

    @Override
    public boolean isArgRequired() {
        return this.isArgRequired;
    }

    @Override
    public boolean isHidden() {
        return this.isHidden;
    }
}
