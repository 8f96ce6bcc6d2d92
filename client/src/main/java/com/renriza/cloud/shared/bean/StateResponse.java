/*
 * Carries a job's state along with the state and identifiers of its upload to SSC, extending
 * AbstractResponse. Every field is a plain property with no checks and no rules linking the
 * fields.
 */
package com.renriza.cloud.shared.bean;

import com.renriza.cloud.shared.JobState;

/**
 * State of a job, whether it has files to download, and the state of its upload to SSC.
 */
public class StateResponse extends AbstractResponse {

    /**
     * The same JobState type also serves as sscUploadState, so the job and its upload report their
     * states from one set of values.
     */
    private JobState state;
    /**
     * Being primitive, this reads false until set.
     */
    private boolean hasFiles;
    private JobState sscUploadState;
    /**
     * These Long fields stay null until set, so a response without upload details carries null
     * rather than 0.
     */
    private Long sscApplicationVersionId;
    private String sscApplicationName;
    private String sscApplicationVersionName;
    private Long sscArtifactId;
    /**
     * Unlike the two JobState fields, this is free text, and nothing here limits it to a fixed set
     * of values.
     */
    private String sscArtifactState;

    public JobState getState() {
        return state;
    }

    public void setState(JobState state) {
        this.state = state;
    }

    public boolean getHasFiles() {
        return hasFiles;
    }

    public void setHasFiles(boolean hasFiles) {
        this.hasFiles = hasFiles;
    }

    public JobState getSscUploadState() {
        return sscUploadState;
    }

    public void setSscUploadState(JobState sscUploadState) {
        this.sscUploadState = sscUploadState;
    }

    public Long getSscApplicationVersionId() {
        return sscApplicationVersionId;
    }

    public void setSscApplicationVersionId(Long sscApplicationVersionId) {
        this.sscApplicationVersionId = sscApplicationVersionId;
    }

    public String getSscApplicationName() {
        return sscApplicationName;
    }

    public void setSscApplicationName(String sscApplicationName) {
        this.sscApplicationName = sscApplicationName;
    }

    public String getSscApplicationVersionName() {
        return sscApplicationVersionName;
    }

    public void setSscApplicationVersionName(String sscApplicationVersionName) {
        this.sscApplicationVersionName = sscApplicationVersionName;
    }

    public Long getSscArtifactId() {
        return sscArtifactId;
    }

    public void setSscArtifactId(Long sscArtifactId) {
        this.sscArtifactId = sscArtifactId;
    }

    public String getSscArtifactState() {
        return sscArtifactState;
    }

    public void setSscArtifactState(String sscArtifactState) {
        this.sscArtifactState = sscArtifactState;
    }
}
