package com.renriza.util;

/**
 * Well-known system property keys.
 */
public enum CommonPropertyKeys {
    /** Root folder of the installation (holds bin/ and Core/). */
    PK_FORTIFY_INST_ROOT("com.renriza.InstallRoot");

    public final String key;

    CommonPropertyKeys(String key) {
        this.key = key;
    }
}
