/*
 * Collects everything the start chain gathers to submit one scan job; each command sets its part,
 * and the upload step reads the whole object. As a Spring component it is shared by every command
 * that injects it. Most values are boxed or object types, so null means "not set" as opposed to
 * false or zero. Only the SCA argument list exists from construction; every other field is null
 * until a command assigns it.
 */
package com.renriza.cloud.cli.bean;

import com.renriza.cloud.shared.JobType;
import com.renriza.cloud.shared.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Everything gathered by the start chain to submit one scan job; UploadCommand sends it.
 */
@Component
public class JobStartData {
	/**
	 * Final and created at construction, so it is never null and always starts empty. The same
	 * instance is handed out and modified in place.
	 */
	private final List<String> scaArgs = new ArrayList<>();
	private String username;
	private String email;
	private String scaVersion;
	private String pvId;
	private String projectName;
	private String projectVersion;
	/**
	 * Stays null until a command assigns it.
	 */
	private String uploadToken;
	private String buildId;
	private UUID poolUuid;
	private JobType jobType;
	private JobMode mode;
	/**
	 * Boxed, so it has three states: true, false and null when not yet decided.
	 */
	private Boolean dotNetRequired;
	private Boolean dotNetFrameworkWebProject;
	/**
	 * Null means no timeout was set by this client; zero is a distinct value.
	 */
	private Integer scanTimeout;
	private String fprNameOnSSC;
	/**
	 * Null when diagnosis was neither enabled nor disabled explicitly.
	 */
	private Boolean diagnosisEnabled;
	private OperatingSystem requiredOs;
	private Boolean isCobolProject;
	private Boolean disallowReplacement;
	/**
	 * Stays null until a command assigns the file.
	 */
	private File dataFile;
	private File jobZipFile;
	/**
	 * Unlike scaArgs, this list is null until set, and the setter stores the caller's list itself.
	 */
	private List<String> ruleFilenames;
	private List<String> filterFilenames;
	private String projectTemplateFilename;

	/**
	 * The SCA arguments of the job; the commands add to this list directly.
	 */
	public List<String> getScaArgs() {
		// Returns the live list, so additions by one command are visible to every later reader.
		return scaArgs;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getScaVersion() {
		return scaVersion;
	}

	public void setScaVersion(String scaVersion) {
		this.scaVersion = scaVersion;
	}

	public String getPvId() {
		return pvId;
	}

	public void setPvId(String pvId) {
		this.pvId = pvId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectVersion() {
		return projectVersion;
	}

	public void setProjectVersion(String projectVersion) {
		this.projectVersion = projectVersion;
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public void setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
	}

	public String getBuildId() {
		return buildId;
	}

	public void setBuildId(String buildId) {
		this.buildId = buildId;
	}

	public UUID getPoolUuid() {
		return poolUuid;
	}

	public void setPoolUuid(UUID poolUuid) {
		this.poolUuid = poolUuid;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public JobMode getMode() {
		return mode;
	}

	public void setMode(JobMode mode) {
		this.mode = mode;
	}

	/**
	 * Returns the Boxed value, which may be null; callers that use it in a condition must check
	 * for null first, or unboxing throws NullPointerException.
	 */
	public Boolean isDotNetRequired() {
		return dotNetRequired;
	}

	public void setDotNetRequired(Boolean dotNetRequired) {
		this.dotNetRequired = dotNetRequired;
	}

	public Boolean getDotNetFrameworkWebProject() {
		return dotNetFrameworkWebProject;
	}

	public void setDotNetFrameworkWebProject(Boolean dotNetFrameworkWebProject) {
		this.dotNetFrameworkWebProject = dotNetFrameworkWebProject;
	}

	public Integer getScanTimeout() {
		return scanTimeout;
	}

	public void setScanTimeout(Integer scanTimeout) {
		this.scanTimeout = scanTimeout;
	}

	public String getFprNameOnSSC() {
		return fprNameOnSSC;
	}

	public void setFprNameOnSSC(String fprNameOnSSC) {
		this.fprNameOnSSC = fprNameOnSSC;
	}

	public Boolean getDiagnosisEnabled() {
		return diagnosisEnabled;
	}

	public void setDiagnosisEnabled(Boolean diagnosisEnabled) {
		this.diagnosisEnabled = diagnosisEnabled;
	}

	public OperatingSystem getRequiredOs() {
		return requiredOs;
	}

	public void setRequiredOs(OperatingSystem requiredOs) {
		this.requiredOs = requiredOs;
	}

	public Boolean getIsCobolProject() {
		return isCobolProject;
	}

	public void setIsCobolProject(Boolean isCobolProject) {
		this.isCobolProject = isCobolProject;
	}

	public Boolean getDisallowReplacement() {
		return disallowReplacement;
	}

	public void setDisallowReplacement(Boolean disallowReplacement) {
		this.disallowReplacement = disallowReplacement;
	}

	public File getDataFile() {
		return dataFile;
	}

	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}

	public File getJobZipFile() {
		return jobZipFile;
	}

	public void setJobZipFile(File jobZipFile) {
		this.jobZipFile = jobZipFile;
	}

	public List<String> getRuleFilenames() {
		return ruleFilenames;
	}

	public void setRuleFilenames(List<String> ruleFilenames) {
		this.ruleFilenames = ruleFilenames;
	}

	public List<String> getFilterFilenames() {
		return filterFilenames;
	}

	public void setFilterFilenames(List<String> filterFilenames) {
		this.filterFilenames = filterFilenames;
	}

	public String getProjectTemplateFilename() {
		return projectTemplateFilename;
	}

	public void setProjectTemplateFilename(String projectTemplateFilename) {
		this.projectTemplateFilename = projectTemplateFilename;
	}
}
