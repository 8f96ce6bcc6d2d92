/*
 * Enumerates the license-management options of the SCA option set, every one of which is created
 * with ignore set to true. Only two take an argument, both typed TEXT; the rest are bare switches.
 * As in the other SCA enums, an argument is required whenever one is declared.
 */
package com.renriza.cloud.cli.option.sca;

import static com.renriza.cloud.cli.option.sca.ScaOption.ArgumentType.*;

public enum ScaLicenseOption implements ScaOption {
    // @formatter:off
    STORE_LICENSE_POOL_CREDENTIALS(null, "store-license-pool-credentials", "lim_server", TEXT, true),
    CLEAR_LICENSE_POOL_CREDENTIALS(null, "clear-license-pool-credentials", null, NONE, true),
    /**
     * The duration is taken as free text, so no path type is attached.
     */
    REQUEST_DETACHED_LEASE(null, "request-detached-lease", "duration", TEXT, true),
    RELEASE_DETACHED_LEASE(null, "release-detached-lease", null, NONE, true),
    CLEANUP_MANAGED_LICENSE(null, "cleanup-managed-license", null, NONE, true),
    CHECK_DETACHED_LEASE(null, "check-detached-lease", null, NONE, true),;
    // @formatter:on
    private final String shortName;
    private final String longName;
    private final String argName;
    private final boolean hasArg;
    private final ArgumentType argumentType;
    private final boolean ignore;

    /**
     * Defaults ignore to false, though every constant here passes true explicitly.
     */
    ScaLicenseOption(String shortName, String longName, String argName, ArgumentType argumentType) {
        this(shortName, longName, argName, argumentType, false);
    }

    ScaLicenseOption(String shortName, String longName, String argName, ArgumentType argumentType, boolean ignore) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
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
