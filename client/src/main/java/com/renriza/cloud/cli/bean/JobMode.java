package com.renriza.cloud.cli.bean;

/**
 * How a started job is finished: its FPR is sent to SSC, or the client waits and downloads it.
 */
public enum JobMode {
	SSC_UPLOAD,
	BLOCK
}
