/*
 * Enumerates the .NET translation options of the SCA option set. Each constant pairs a single-dash
 * long name with an argument name and an ArgumentType that classifies the argument as plain text,
 * a source path or root, or a dependency path. Every constant uses the four-argument constructor,
 * so ignore is false throughout, and any constant with a non-null argument name requires its
 * argument. The static find method maps a generic ScaOption back to this enum when it is one of
 * these constants.
 */
package com.renriza.cloud.cli.option.sca;

import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.*;

import java.util.Arrays;

public enum ScaDotNetTranslatorOption implements ScaOption {
    // @formatter:off
    ASPNETCORE(null, "aspnetcore", null, NONE),
    CS_ROOT(null, "cs-root", "namespace", TEXT),
    CS_EXTERNS_ALIAS(null, "cs-extern-alias", "", TEXT),
    DOTNET_ASSEMBLY_NAME(null, "dotnet-assembly-name", "name", TEXT),
    DOTNET_CODEBEHIND(null, "dotnet-codebehind", "", SOURCE_PATH),
    DOTNET_CORE_VERSION(null, "dotnet-core-version", "version", TEXT),
    DOTNET_CRYPTO_KEY_FILE(null, "dotnet-crypto-key-file", "file", DEPENDENCY_PATH),
    DOTNET_DELAY_SIGN(null, "dotnet-delay-sign", "true|false", TEXT),
    /**
     * Library and output locations are typed DEPENDENCY_PATH, unlike SOURCE_PATH entries such as
     * the shared files.
     */
    LIBDIRS(null, "libdirs", "dirs", DEPENDENCY_PATH),
    LIBDIRS_ONLY(null, "libdirs-only", null, NONE),
    DOTNET_OUTPUT_DIR(null, "dotnet-output-dir", "dirs", DEPENDENCY_PATH),
    DOTNET_PREPROC_SYMBOLS(null, "dotnet-preproc-symbols", "symbols", TEXT),
    DOTNET_PROJECT_NAME(null, "dotnet-project-name", "name", TEXT),
    DOTNET_PUBLIC_SIGN(null, "dotnet-public-sign", "true|false", TEXT),
    DOTNET_SHARED_FILES(null, "dotnet-shared-files", "files", SOURCE_PATH),
    DOTNET_STD_VERSION(null, "dotnet-std-version", "version", TEXT),
    DOTNET_VERSION(null, "dotnet-version", "version", TEXT),
    DOTNET_APPLIBS(null, "dotnet-applibs", "libs", DEPENDENCY_PATH),
    /**
     * The only SOURCE_ROOT constant in this enum.
     */
    DOTNETWEBROOT(null, "dotnetwebroot", "root", SOURCE_ROOT),
    MULTIPLE_MSBUILD_TARGETS(null, "multiple-msbuild-targets", "targets", TEXT),
    NUGET_CACHE_DIR(null, "nuget-cache-dir", "dir", DEPENDENCY_PATH),
    USE_FRAMEWORK_ASPNET_TRANSLATOR(null, "use-framework-aspnet-translator", null, NONE),
    VB_COMPILE_OPTIONS(null, "vb-compile-options", "options", TEXT),
    VB_IMPORTS(null, "vb-imports", "imports", SOURCE_PATH),
    VB_MYTYPE(null, "vb-mytype", "types", TEXT),
    VB_ROOT(null, "vb-root", "namespace", TEXT),
    XAMARIN(null, "xamarin", "android|ios", TEXT),
    XAMARIN_ANDROID_VERSION(null, "xamarin-android-version", "version", TEXT),
    XAMARIN_IOS_VERSION(null, "xamarin-ios-version", "version", TEXT),;
    // @formatter:on
    private final String shortName;
    private final String longName;
    private final String argName;
    private final boolean hasArg;
    private final ArgumentType argumentType;
    private final boolean ignore;

    ScaDotNetTranslatorOption(String shortName, String longName, String argName, ArgumentType argumentType) {
        this(shortName, longName, argName, argumentType, false);
    }

    ScaDotNetTranslatorOption(String shortName, String longName, String argName, ArgumentType argumentType, boolean ignore) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
        // Presence of an argument is decided solely by argName being non-null, regardless of its
        // text.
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

    public static ScaDotNetTranslatorOption find(ScaOption option) {
        // Scans values() linearly and, since enum equality is identity, returns the given option
        // itself when it is one of these constants; options from other ScaOption enums, and null,
        // yield null.
        return Arrays.stream(ScaDotNetTranslatorOption.values())
                .filter(v -> v.equals(option))
                .findFirst()
                .orElse(null);
    }
}
