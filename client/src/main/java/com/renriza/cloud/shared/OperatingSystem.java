package com.renriza.cloud.shared;

/**
 * Operating system a job requires of the sensor. The name is sent on the wire.
 */
public enum OperatingSystem {
    LINUX,
    WINDOWS
}
