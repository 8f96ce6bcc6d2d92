package com.renriza.cloud.cli.command.worker.watcher;

/**
 * Tells the analyzer executor whether the process is shutting down.
 */
public interface ShutdownListener {

	void setShutdownInProgress();

	boolean isShutdownInProgress();
}
