package com.renriza.cloud.shared;

/**
 * State of a job on the Controller (also used for the SSC upload state). The name is sent on the wire.
 */
public enum JobState {
    PENDING,
    QUEUED,
    RUNNING,
    COMPLETED,
    CANCELED,
    TIMEOUT,
    FAILED,
    FAULTED;

    /**
     * @return true once the job can no longer change state (everything but PENDING, QUEUED and RUNNING)
     */
    public boolean isTerminal() {
        return this != PENDING && this != QUEUED && this != RUNNING;
    }
}
