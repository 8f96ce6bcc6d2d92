package com.renriza.cloud.shared;

/**
 * SCAN_JOB scans an exported build session (session.mbs); TRANSLATION_AND_SCAN_JOB translates and
 * scans a source package (translation.zip). The name is sent on the wire.
 */
public enum JobType {
    SCAN_JOB,
    TRANSLATION_AND_SCAN_JOB
}
