/*
 * Holds what is known about one queried job: its token, the last fetched state and the names of
 * its result files. As a Spring component it is shared between the commands that inject it, so a
 * command that fetches job status writes the state here for later commands to read. For example,
 * the worker's state query stores both the state and the files flag. Object fields stay null until
 * a command sets them.
 */
package com.renriza.cloud.cli.bean;

import com.renriza.cloud.shared.JobState;

import org.springframework.stereotype.Component;

/**
 * The job being queried: its token, the state last fetched from the Controller and the files to
 * download.
 */
@Component
public class JobRetrieveData {
	private String token;
	/**
	 * Null until the first state query.
	 */
	private JobState state;
	/**
	 * Defaults to false, so a job counts as having no files until a response says otherwise.
	 */
	private boolean hasFiles;
	/**
	 * Kept apart from state, so the job state and the state of its SSC upload can differ.
	 */
	private JobState sscUploadState;
	/**
	 * Boxed, so null means no SSC application version is known; unboxing it without a check throws
	 * NullPointerException.
	 */
	private Long sscApplicationVersionId;
	private String sscApplicationName;
	private String sscApplicationVersionName;
	/**
	 * Also boxed; null means no artifact id was returned.
	 */
	private Long sscArtifactId;
	private String sscArtifactState;
	private String fprFilename;
	private String logFilename;
	private String sensorLogFilename;
	private String jobFilename;
	/**
	 * A primitive that defaults to false until set.
	 */
	private boolean overwritable;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public JobState getState() {
		return state;
	}

	public void setState(JobState state) {
		this.state = state;
	}

	public boolean hasFiles() {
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

	public String getFprFilename() {
		return fprFilename;
	}

	public void setFprFilename(String fprFilename) {
		this.fprFilename = fprFilename;
	}

	public String getLogFilename() {
		return logFilename;
	}

	public void setLogFilename(String logFilename) {
		this.logFilename = logFilename;
	}

	public String getSensorLogFilename() {
		return sensorLogFilename;
	}

	public void setSensorLogFilename(String sensorLogFilename) {
		this.sensorLogFilename = sensorLogFilename;
	}

	public String getJobFilename() {
		return jobFilename;
	}

	public void setJobFilename(String jobFilename) {
		this.jobFilename = jobFilename;
	}

	public boolean isOverwritable() {
		return overwritable;
	}

	public void setOverwritable(boolean overwritable) {
		this.overwritable = overwritable;
	}
}
