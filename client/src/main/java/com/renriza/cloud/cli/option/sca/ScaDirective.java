/*
 * Lists standalone directives of the SCA option set, each a switch with no argument, addressed
 * mostly by long name and written with a single dash. Every constant is built with ignore set to
 * true. The enum only supplies per-constant data behind ScaOption, whose defaults give each
 * directive a null description and a visible, non-hidden status.
 */
package com.renriza.cloud.cli.option.sca;

import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.*;

public enum ScaDirective implements ScaOption {
    // @formatter:off
    HELP("h", "help", null, NONE, true),
    /**
     * Its long name is a bare symbol, so ScaOption renders it as "-?".
     */
    QUESTION(null, "?", null, NONE, true),
    CLEAN(null, "clean", null, NONE, true),
    CLEAN_NST_CACHE(null, "clean-nst-cache", null, NONE, true),
    SHOW_RUNTIME_PROPS(null, "show-runtime-properties", null, NONE, true),
    LIST_OPTS(null, "list-options", null, NONE, true),
    MAKE_MOBILE(null, "make-mobile", null, NONE, true),
    VALIDATE_RULES(null, "validate-rules", null, NONE, true),
    SHOW_FILES(null, "show-files", null, NONE, true),
    SHOW_BUILD_IDS(null, "show-build-ids", null, NONE, true),
    SHOW_BINARIES(null, "show-binaries", null, NONE, true),
    SHOW_BUILD_TREE(null, "show-build-tree", null, NONE, true),
    SHOW_BUILD_WARNING(null,"show-build-warnings",null, NONE, true),
    SHOW_BUILD_LOC(null,"show-loc",null, NONE, true),

    ;
    // @formatter:on
    private final String shortName;
    private final String longName;
    private final String argName;
    private final boolean hasArg;
    private final ArgumentType argumentType;
    private final boolean ignore;

    /**
     * The shorter form defaults ignore to false; every constant here uses the five-argument form
     * with true instead.
     */
    ScaDirective(String shortName, String longName, String argName, ArgumentType argumentType) {
        this(shortName, longName, argName, argumentType, false);
    }

    ScaDirective(String shortName, String longName, String argName, ArgumentType argumentType, boolean ignore) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
        // No constant here has an argument name, so hasArg is false for all of them.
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
        // Any argument is treated as mandatory, so with no arguments declared this is always false
        // here.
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
