/*
 * Defines a second fixed set of command-line options as enum constants, each carrying the short
 * name, long name, argument placeholder, argument type and ignore flag that the ScaOption
 * accessors return. The first group of constants copies its metadata from ScaDirective,
 * ScaGeneralOption and ScaLicenseOption constants, giving this set the same shared options as the
 * other option enum. The rest are declared inline, and their path-valued arguments are tagged as
 * SOURCE_PATH, SOURCE_ROOT or DEPENDENCY_PATH rather than plain TEXT. Every field is fixed when a
 * constant is built and is only read through the accessors.
 */
package com.renriza.cloud.cli.option.sca;

import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.DEPENDENCY_PATH;
import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.SOURCE_PATH;
import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.SOURCE_ROOT;
import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.TEXT;

public enum ScaTranslationOption implements ScaOption {
    /**
     * These constants mirror the shared block of the other option enum; each copies all six values
     * from the referenced constant once, during creation of this enum's constants.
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
     * From here on the constants are declared inline: a null first argument means there is no
     * short form, and a null argName means the option takes no value and has hasArg false.
     */
    DISABLE_LANGUAGE(null, "disable-language", "languages", TEXT),
    ENABLE_LANGUAGE(null, "enable-language", "languages", TEXT),
    /**
     * Its argument is typed SOURCE_PATH, separating paths to the code itself from DEPENDENCY_PATH
     * values such as CLASSPATH and from the SOURCE_ROOT type used by SOURCE_BASE_DIR.
     */
    EXCLUDE(null, "exclude", "file_specifiers", SOURCE_PATH),
    ENCODING(null, "encoding", "encoding_name", TEXT),
    NOEXTENSION_TYPE(null, "noextension-type", "file_type", TEXT),
    SHOW_UNRESOLVED_SYMBOLS(null, "show-unresolved-symbols", null, ArgumentType.NONE),
    ABAP_INCLUDES(null, "abap-includes", "directory", DEPENDENCY_PATH),
    APEX(null, "apex", null, ArgumentType.NONE),
    APEX_SOBJECT_PATH(null, "apex-sobject-path", "path", DEPENDENCY_PATH),
    APEX_VERSION(null, "apex-version", "version", TEXT),
    COPYDIRS(null, "copydirs", "dirs", SOURCE_PATH),
    DIALECT(null, "dialect", "dialect", TEXT),
    CHECKER_DIRECTIVES(null, "checker-directives", "string", TEXT),
    SOURCE_BASE_DIR(null, "source-base-dir", "directory", SOURCE_ROOT),
    GOPATH(null, "gopath", "dir", DEPENDENCY_PATH),
    /**
     * Worked example: argName "dir" makes hasArg and isArgRequired true, DEPENDENCY_PATH is the
     * argument type, and the fifth argument makes ignore() return true, unlike GOPATH just above,
     * which uses the four-argument form and gets false.
     */
    GOROOT(null, "goroot", "dir", DEPENDENCY_PATH, true),
    GOPROXY(null, "goproxy", "url", TEXT),
    GOTAGS(null, "gotags", "tags", TEXT),
    BOOTCLASSPATH(null, "bootclasspath", "paths", DEPENDENCY_PATH, true),
    /**
     * Has both a short form "cp" and a long form "classpath", and the placeholder "dirs" makes the
     * value mandatory.
     */
    CLASSPATH("cp", "classpath", "dirs", DEPENDENCY_PATH),
    EXTDIRS(null, "extdirs", "dirs", DEPENDENCY_PATH),
    SOURCEPATH(null, "sourcepath", "dirs", SOURCE_PATH),
    /**
     * The short name "jdk" and the long name "source" differ from each other, so a lookup by
     * either name reaches this one constant.
     */
    JDK("jdk", "source", "version", TEXT),
    SOURCE_JAR(null, "source-jars", "jars", DEPENDENCY_PATH),
    CUSTOM_JDK_DIR(null, "custom-jdk-dir", "directory", DEPENDENCY_PATH, true),
    APPSERVER(null, "appserver", "name", TEXT),
    APPSERVER_HOME(null, "appserver-home", "path", DEPENDENCY_PATH),
    APPSERVER_VERSION(null, "appserver-version", "version", TEXT),
    JSP_AS_TOP_LEVEL(null, "jsp-as-top-level", null, ArgumentType.NONE),
    DOCUMENT_ROOT(null, "document-root", "directory", DEPENDENCY_PATH),
    GENERATED_SOURCES(null, "generated-sources", "directory", DEPENDENCY_PATH, true),
    DISABLE_JAVA_KOTLIN_INTEROP(null, "disable-java-kotlin-interop", null, ArgumentType.NONE),
    JVM_DEFAULT(null, "jvm-default", "mode", TEXT),
    PHP_SOURCE_ROOT(null, "php-source-root", "path", SOURCE_ROOT),
    PHP_VERSION(null, "php-version", "version", TEXT),
    DJANGO_DISABLE_AUTODISCOVER(null, "django-disable-autodiscover", null, ArgumentType.NONE),
    DJANGO_TEMPLATE_DIRS(null, "django-template-dirs", "dirs", DEPENDENCY_PATH),
    PYTHON_NO_AUTO_ROOT_CALCULATION(null, "python-no-auto-root-calculation", null, ArgumentType.NONE),
    PYTHON_NO_FILE_FUNC_OPTIMIZATION(null, "python-no-file-function-optimization", null, ArgumentType.NONE),
    PYTHON_PATH(null, "python-path", "dir", DEPENDENCY_PATH),
    PYTHON_VERSION(null, "python-version", "version", TEXT),
    PYTHON_WARNINGS_SUPPRESSION(null, "python-warnings-suppression", null, ArgumentType.NONE),
    SHOW_PYTHON_RESOLUTION(null, "show-python-resolution", null, ArgumentType.NONE),
    RUBYGEM_PATH(null, "rubygem-path", "dirs", DEPENDENCY_PATH),
    RUBY_PATH(null, "ruby-path", "dirs", DEPENDENCY_PATH),
    RUBY_ON_RAILS(null, "ruby-on-rails", null, ArgumentType.NONE),
    SQL_LANGUAGE(null, "sql-language", "language", TEXT),
    IAC_ENTRY_POINT(null, "iac-entry-point", "path", SOURCE_PATH),
    ;

    private final String shortName;
    private final String longName;
    private final String argName;
    /**
     * Derived from argName in the inline constructor but copied as-is in the delegating one, so
     * for shared options it follows whatever the source option reports.
     */
    private final boolean hasArg;
    private final ArgumentType argumentType;
    /**
     * Stays false unless the constant passes true as its fifth argument or copies a source option
     * whose ignore() is true.
     */
    private final boolean ignore;

    /**
     * Fixes ignore to false for every constant declared with four arguments.
     */
    ScaTranslationOption(String shortName, String longName, String argName, ArgumentType argumentType) {
        this(shortName, longName, argName, argumentType, false);
    }

    /**
     * hasArg depends only on whether argName is null, never on argumentType; APEX, with null and
     * NONE, ends up with hasArg false and ignore false.
     */
    ScaTranslationOption(String shortName, String longName, String argName, ArgumentType argumentType, boolean ignore) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
        this.hasArg = argName != null;
        this.argumentType = argumentType;
        this.ignore = ignore;
    }

    /**
     * Takes each field from the given option's accessors, including hasArg and ignore, without
     * re-deriving anything.
     */
    ScaTranslationOption(ScaOption option) {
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
