package com.renriza.cloud.shared;

/**
 * Kind of job artifact kept by the Controller. The name is sent on the wire.
 */
public enum FileType {
    FPR,
    LOG,
    SENSOR_LOG,
    JOB
}
