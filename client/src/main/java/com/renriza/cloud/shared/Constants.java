package com.renriza.cloud.shared;

import java.util.concurrent.TimeUnit;

/**
 * Constants shared by the client and the worker.
 */
public final class Constants {

    /**
     * Minimum time in ms between two log lines for the same exception class (worker job polling).
     */
    public static final long LOG_EXCEPTION_INTERVAL = TimeUnit.MINUTES.toMillis(10);

    private Constants() {
    }
}
