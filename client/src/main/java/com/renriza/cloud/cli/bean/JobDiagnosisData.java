/*
 * Holds the file references collected for one diagnosis run. As a Spring component it is shared
 * with every bean that injects it, so one command's setter values are visible to the others. Each
 * field stays null until set. The last two setters carry a "File" suffix that their getters lack.
 */
package com.renriza.cloud.cli.bean;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * The files collected for the debug info zip of one start run with diagnosis.
 */
@Component
public class JobDiagnosisData {
	private File clientLogFile;
	private File scanLogFile;
	private File sensorLogFile;
	private File dotnetLogFile;
	private File dotnetBinaryLog;
	private File binaryLogProjectImports;

	public File getClientLogFile() {
		return clientLogFile;
	}

	public void setClientLogFile(File clientLogFile) {
		this.clientLogFile = clientLogFile;
	}

	public File getScanLogFile() {
		return scanLogFile;
	}

	public void setScanLogFile(File scanLogFile) {
		this.scanLogFile = scanLogFile;
	}

	public File getSensorLogFile() {
		return sensorLogFile;
	}

	public void setSensorLogFile(File sensorLogFile) {
		this.sensorLogFile = sensorLogFile;
	}

	public File getDotnetLogFile() {
		return dotnetLogFile;
	}

	public void setDotnetLogFile(File dotnetLogFile) {
		this.dotnetLogFile = dotnetLogFile;
	}

	public File getDotnetBinaryLog() {
		return dotnetBinaryLog;
	}

	public void setDotnetBinaryLogFile(File dotnetBinaryLog) {
		this.dotnetBinaryLog = dotnetBinaryLog;
	}

	public File getBinaryLogProjectImports() {
		return binaryLogProjectImports;
	}

	public void setBinaryLogProjectImportsFile(File binaryLogProjectImports) {
		this.binaryLogProjectImports = binaryLogProjectImports;
	}
}
