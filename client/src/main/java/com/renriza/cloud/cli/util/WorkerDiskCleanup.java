package com.renriza.cloud.cli.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the folders of finished jobs (marked by done.txt) of the sensor once they are older
 * than a maximum age. It holds the lock that analyzer runs hold, so it never deletes while a job
 * runs.
 */
public class WorkerDiskCleanup {
	private static final Log log = LogFactory.getLog(WorkerDiskCleanup.class);

	private static final String DONE_MARKER = "done.txt";

	private final Lock lock;

	/**
	 * @param scaPath the analyzer; the cleanup deletes only job folders and does not run it
	 * @param lock the lock that analyzer runs hold
	 */
	public WorkerDiskCleanup(String scaPath, Lock lock) {
		this.lock = lock;
	}

	/**
	 * Starts a daemon thread that cleans jobsDir now and then every intervalMs.
	 *
	 * @param maxAgeMs a job folder is deleted when its done.txt is older than this
	 */
	public void launchScheduledDiskCleanup(File jobsDir, Long maxAgeMs, Long intervalMs) {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "worker-disk-cleanup");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(() -> {
			try {
				cleanup(jobsDir, maxAgeMs);
			} catch (RuntimeException e) {
				// An exception would end the scheduled runs.
				log.error("Disk cleanup failed", e);
			}
		}, 0, intervalMs, TimeUnit.MILLISECONDS);
	}

	private void cleanup(File jobsDir, long maxAgeMs) {
		File[] jobDirs = jobsDir.listFiles(File::isDirectory);
		if (jobDirs == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - maxAgeMs;
		lock.lock();
		try {
			for (File jobDir : jobDirs) {
				File marker = new File(jobDir, DONE_MARKER);
				if (marker.isFile() && marker.lastModified() < oldest) {
					try {
						FileUtils.deleteDirectory(jobDir);
						log.info("Deleted old job folder " + jobDir);
					} catch (IOException e) {
						log.warn("Cannot delete old job folder " + jobDir, e);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}
}
