/*
 * Carries one job offer from the Controller to a worker. Every field is a reference type, so a
 * value missing from the reply stays null instead of taking a default.
 */
package com.renriza.cloud.shared.bean;

import com.renriza.cloud.shared.JobType;

/**
 * Reply to a worker's job request. A null job token means there is no job.
 * Note the JSON property "jobtype" (lower-case t), from getJobtype().
 */
public class JobInfoResponse extends AbstractResponse {

    private String jobToken;
    /**
     * Sent as the JobType constant name, such as TRANSLATION_AND_SCAN_JOB for a source package.
     */
    private JobType jobtype;
    /**
     * Boxed, so a reply without the flag gives null; unboxing it without a null check throws.
     */
    private Boolean diagnosisEnabled;
    private String jobArgs;
    /** Minutes. */
    private Integer scanTimeout;
    /** Minutes. */
    private Integer globalScanTimeout;
    private String limLicense;

    public String getJobToken() {
        return jobToken;
    }

    public void setJobToken(String jobToken) {
        this.jobToken = jobToken;
    }

    public JobType getJobtype() {
        return jobtype;
    }

    public void setJobtype(JobType jobtype) {
        this.jobtype = jobtype;
    }

    public Boolean getDiagnosisEnabled() {
        return diagnosisEnabled;
    }

    public void setDiagnosisEnabled(Boolean diagnosisEnabled) {
        this.diagnosisEnabled = diagnosisEnabled;
    }

    public String getJobArgs() {
        return jobArgs;
    }

    public void setJobArgs(String jobArgs) {
        this.jobArgs = jobArgs;
    }

    /**
     * Null when the reply sets no timeout, so unboxing it directly would throw a
     * NullPointerException.
     */
    public Integer getScanTimeout() {
        return scanTimeout;
    }

    public void setScanTimeout(Integer scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    /**
     * Also null when unset; check it before unboxing, like getScanTimeout.
     */
    public Integer getGlobalScanTimeout() {
        return globalScanTimeout;
    }

    public void setGlobalScanTimeout(Integer globalScanTimeout) {
        this.globalScanTimeout = globalScanTimeout;
    }

    public String getLimLicense() {
        return limLicense;
    }

    public void setLimLicense(String limLicense) {
        this.limLicense = limLicense;
    }
}
