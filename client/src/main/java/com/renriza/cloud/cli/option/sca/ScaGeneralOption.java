/*
 * Enumerates a set of SCA options with their single-dash names, argument names and argument types.
 * Five constants are created with ignore set to true, and the rest get false through the
 * four-argument constructor. Because isArgRequired mirrors hasArg, every option that names an
 * argument requires it.
 */
package com.renriza.cloud.cli.option.sca;

import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.*;

public enum ScaGeneralOption implements ScaOption {
    // @formatter:off
    AUTOHEAP(null, "autoheap", null, NONE),
    /**
     * Has both names, so ScaOption displays it as "-b (-build-id)" and asShortString gives "-b".
     */
    BUILD_ID("b", "build-id", "build_id", TEXT, true),
    CLOBBER_LOG(null, "clobber-log", null, NONE, true),
    DEBUG(null, "debug", null, NONE),
    DEBUG_MEM(null, "debug-mem", null, NONE),
    DEBUG_VERBOSE(null, "debug-verbose", null, NONE),
    EXIT_CODE_LEVEL(null, "exit-code-level", "level", TEXT),
    /**
     * File-path arguments tied to the SCA run itself use SCA_RELATED_FILE_PATH, here and for the
     * pid file and project root.
     */
    LOGFILE(null, "logfile", "file", SCA_RELATED_FILE_PATH, true),
    MACHINE_OUTPUT(null, "machine-output", null, NONE),
    PID_FILE(null, "pid-file", "path", SCA_RELATED_FILE_PATH, true),
    PROJECT_ROOT(null, "project-root", "directory", SCA_RELATED_FILE_PATH, true),
    QUIET(null, "quiet", null, NONE),
    VERSION("v", "version", null, NONE),
    VERBOSE(null, "verbose", null, NONE),
    /**
     * The long name is a number, giving "-64" on the command line.
     */
    USE_64BIT(null, "64", null, NONE),
    BUILD_LABEL(null, "build-label", "label", TEXT),
    BUILD_PROJECT(null, "build-project", "project", TEXT),
    BUILD_VERSION(null, "build-version", "version", TEXT),;
    // @formatter:on
    private final String shortName;
    private final String longName;
    private final String argName;
    private final boolean hasArg;
    private final ArgumentType argumentType;
    private final boolean ignore;

    /**
     * Defaults ignore to false for the constants that pass only four values.
     */
    ScaGeneralOption(String shortName, String longName, String argName, ArgumentType argumentType) {
        this(shortName, longName, argName, argumentType, false);
    }

    ScaGeneralOption(String shortName, String longName, String argName, ArgumentType argumentType, boolean ignore) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
        // Any non-null argName, including "build_id" or "label", turns on hasArg and thereby
        // isArgRequired.
        this.hasArg = argName != null;
        this.argumentType = argumentType;
        this.ignore = ignore;
    }

    @Override
    public String shortName() {
        return shortName;
    }

    @Override
    public String longName() {
        return longName;
    }

    @Override
    public boolean hasArg() {
        return this.hasArg;
    }

    @Override
    public boolean isArgRequired() {
        return hasArg;
    }

    @Override
    public String argName() {
        return argName;
    }

    @Override
    public ArgumentType getArgumentType() {
        return this.argumentType;
    }

    @Override
    public boolean ignore() {
        return this.ignore;
    }
}
