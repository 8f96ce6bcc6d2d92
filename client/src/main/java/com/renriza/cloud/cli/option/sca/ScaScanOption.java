/*
 * Defines a fixed set of command-line options as enum constants and exposes each one's short name,
 * long name, argument placeholder, argument type and ignore flag through the ScaOption accessors.
 * The constants at the top copy all of their metadata from constants of ScaDirective,
 * ScaGeneralOption and ScaLicenseOption, so those shared options are defined once and reused here.
 * The remaining constants are declared inline. Callers read an option only through the accessor
 * methods, which return fields fixed when the constant is created.
 */
package com.renriza.cloud.cli.option.sca;

import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.SCA_RELATED_FILE_PATH;
import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.TEXT;

public enum ScaScanOption implements ScaOption {
    /**
     * Each constant built from another ScaOption reads that option's accessors once, when this
     * enum's constants are created, and stores the results, so its metadata matches the source
     * constant at that moment.
     */
    HELP(ScaDirective.HELP),
    QUESTION(ScaDirective.QUESTION),
    CLEAN(ScaDirective.CLEAN),
    CLEAN_NST_CACHE(ScaDirective.CLEAN_NST_CACHE),
    SHOW_RUNTIME_PROPS(ScaDirective.SHOW_RUNTIME_PROPS),
    LIST_OPTS(ScaDirective.LIST_OPTS),
    MAKE_MOBILE(ScaDirective.MAKE_MOBILE),
    VALIDATE_RULES(ScaDirective.VALIDATE_RULES),
    SHOW_FILES(ScaDirective.SHOW_FILES),
    SHOW_BUILD_IDS(ScaDirective.SHOW_BUILD_IDS),
    SHOW_BINARIES(ScaDirective.SHOW_BINARIES),
    SHOW_BUILD_TREE(ScaDirective.SHOW_BUILD_TREE),
    SHOW_BUILD_WARNING(ScaDirective.SHOW_BUILD_WARNING),
    SHOW_BUILD_LOC(ScaDirective.SHOW_BUILD_LOC),
    AUTOHEAP(ScaGeneralOption.AUTOHEAP),
    BUILD_ID(ScaGeneralOption.BUILD_ID),
    CLOBBER_LOG(ScaGeneralOption.CLOBBER_LOG),
    DEBUG(ScaGeneralOption.DEBUG),
    DEBUG_MEM(ScaGeneralOption.DEBUG_MEM),
    DEBUG_VERBOSE(ScaGeneralOption.DEBUG_VERBOSE),
    EXIT_CODE_LEVEL(ScaGeneralOption.EXIT_CODE_LEVEL),
    LOGFILE(ScaGeneralOption.LOGFILE),
    MACHINE_OUTPUT(ScaGeneralOption.MACHINE_OUTPUT),
    PID_FILE(ScaGeneralOption.PID_FILE),
    PROJECT_ROOT(ScaGeneralOption.PROJECT_ROOT),
    QUIET(ScaGeneralOption.QUIET),
    VERBOSE(ScaGeneralOption.VERBOSE),
    VERSION(ScaGeneralOption.VERSION),
    USE_64BIT(ScaGeneralOption.USE_64BIT),
    BUILD_LABEL(ScaGeneralOption.BUILD_LABEL),
    BUILD_PROJECT(ScaGeneralOption.BUILD_PROJECT),
    BUILD_VERSION(ScaGeneralOption.BUILD_VERSION),
    STORE_LICENSE_POOL_CREDENTIALS(ScaLicenseOption.STORE_LICENSE_POOL_CREDENTIALS),
    CLEAR_LICENSE_POOL_CREDENTIALS(ScaLicenseOption.CLEAR_LICENSE_POOL_CREDENTIALS),
    REQUEST_DETACHED_LEASE(ScaLicenseOption.REQUEST_DETACHED_LEASE),
    RELEASE_DETACHED_LEASE(ScaLicenseOption.RELEASE_DETACHED_LEASE),
    CLEANUP_MANAGED_LICENSE(ScaLicenseOption.CLEANUP_MANAGED_LICENSE),
    CHECK_DETACHED_LEASE(ScaLicenseOption.CHECK_DETACHED_LEASE),
    /**
     * Inline constants pass null as the short name when the option has only a long form, and null
     * as argName when it takes no value; SCAN uses the five-argument form, so it gets hasArg false
     * and ignore true.
     */
    SCAN(null, "scan", null, ArgumentType.NONE, true),
    /**
     * Worked example: "bin", "binary-name", placeholder "binary" and TEXT give hasArg true, so
     * isArgRequired is also true, and the four-argument constructor sets ignore to false.
     */
    BINARY_NAME("bin", "binary-name", "binary", TEXT),
    ANALYZERS(null, "analyzers", "analyzers", TEXT),
    DISABLE_ANALYZER(null, "disable-analyzer", "analyzer", TEXT),
    DISABLE_DEFAULT_RULE_TYPE(null, "disable-default-rule-type", "type", TEXT),
    DISABLE_FUNPTR_ANALYSIS(null, "disable-funptr-analysis", null, ArgumentType.NONE),
    ENABLE_ANALYZER(null, "enable-analyzer", "analyzers", TEXT),
    INCLUDE_MODULES(null, "include-modules", "build_ids", TEXT, true),
    INCREMENTAL_BASE(null, "incremental-base", null, ArgumentType.NONE, true),
    INCREMENTAL(null, "incremental", null, ArgumentType.NONE, true),
    LEGACY_JSP_DATAFLOW(null, "legacy-jsp-dataflow", null, ArgumentType.NONE),
    MODULAR_DEBUG(null, "modular-debug", null, ArgumentType.NONE, true),
    SINGLE_THREAD(null, "mt", null, ArgumentType.NONE),
    NO_DEFAULT_ISSUE_RULES(null, "no-default-issue-rules", null, ArgumentType.NONE),
    NO_DEFAULT_RULES(null, "no-default-rules", null, ArgumentType.NONE),
    NO_DEFAULT_SINK_RULES(null, "no-default-sink-rules", null, ArgumentType.NONE),
    NO_DEFAULT_SOURCE_RULES(null, "no-default-source-rules", null, ArgumentType.NONE),
    SCAN_PRECISION("p", "scan-precision", "level", TEXT),
    QUICK(null, "quick", null, ArgumentType.NONE),
    RULES(null, "rules", "file | dir", SCA_RELATED_FILE_PATH),
    SCAN_MODULE(null, "scan-module", null, ArgumentType.NONE, true),
    VALIDATE(null, "validate", null, ArgumentType.NONE),
    SCAN_POLICY("sc", "scan-policy", "policy", TEXT),
    DISABLE_BUILD_OPITONS_IN_SCASESSION(null, "disable-build-options-in-scasession", null, ArgumentType.NONE, true),
    DISABLE_FILTER(null, "disable-filtering", null, ArgumentType.NONE),
    DISABLE_BUILD_OPITONS(null, "disable-build-options", null, ArgumentType.NONE, true),
    FILTER(null, "filter", "file", SCA_RELATED_FILE_PATH),
    DISABLE_METATABLE(null, "disable-metatable", null, ArgumentType.NONE),
    DISABLE_SOURCE_BUNDLING(null, "disable-source-bundling", null, ArgumentType.NONE),
    FVDL_NO_DESCRIPTIONS(null, "fvdl-no-descriptions", null, ArgumentType.NONE),
    FVDL_NO_ENGINEDATA(null, "fvdl-no-enginedata", null, ArgumentType.NONE),
    FVDL_NO_PROGDATA(null, "fvdl-no-progdata", null, ArgumentType.NONE),
    FVDL_NO_SNIPPETS(null, "fvdl-no-snippets", null, ArgumentType.NONE),
    BUILD_MIGRATION_MAP(null, "build-migration-map", "file", SCA_RELATED_FILE_PATH, true),
    APPEND(null, "append", null, ArgumentType.NONE, true),
    PROJECT_TEMPLATE(null, "project-template", "file", SCA_RELATED_FILE_PATH),
    FORMAT(null, "format", "format", TEXT, true),
    RESULT_AS_AVAILABLE(null, "results-as-available", null, ArgumentType.NONE, true),
    OUTPUT_FILE("f", "output-file", "file", SCA_RELATED_FILE_PATH, true),
    SOURCE_ARCHIVE(null, "source-archive", "file", SCA_RELATED_FILE_PATH, true),
    ;

    private final String shortName;
    private final String longName;
    private final String argName;
    /**
     * For inline constants this is computed from argName rather than passed in, so the two cannot
     * disagree; copied constants take it from the source option's hasArg() instead.
     */
    private final boolean hasArg;
    private final ArgumentType argumentType;
    /**
     * False unless a constant passes true as the fifth constructor argument or copies a source
     * option whose ignore() returns true.
     */
    private final boolean ignore;

    /**
     * Delegates with ignore set to false, so a constant declared with four arguments never reports
     * ignore true.
     */
    ScaScanOption(String shortName, String longName, String argName, ArgumentType argumentType) {
        this(shortName, longName, argName, argumentType, false);
    }

    /**
     * A non-null argName, even an empty one, makes hasArg true; a null argName makes it false
     * whatever argumentType is, e.g. DISABLE_FUNPTR_ANALYSIS with NONE.
     */
    ScaScanOption(String shortName, String longName, String argName, ArgumentType argumentType, boolean ignore) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
        this.hasArg = argName != null;
        this.argumentType = argumentType;
        this.ignore = ignore;
    }

    /**
     * Copies every field, including hasArg, straight from the given option instead of deriving
     * hasArg from argName as the inline constructor does.
     */
    ScaScanOption(ScaOption option) {
        this.shortName = option.shortName();
        this.longName = option.longName();
        this.argName = option.argName();
        this.hasArg = option.hasArg();
        this.argumentType = option.getArgumentType();
        this.ignore = option.ignore();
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
        return hasArg;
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
        return argumentType;
    }

    @Override
    public boolean ignore() {
        return ignore;
    }
}
