/*
 * Builds a WorkerCapabilityBean snapshot from the JobStartData given at construction, the JVM's
 * runtime and operating-system management beans, and the local host name. Each call to
 * createWorkerCapabilityBean makes a new bean stamped with the current time. A host name or
 * physical memory size that cannot be read is logged and replaced by a fallback or left unset, so
 * building the bean does not throw.
 */
package com.renriza.cloud.cli.command.worker.capability;

import com.renriza.cloud.cli.bean.JobStartData;
import com.renriza.cloud.shared.bean.WorkerCapabilityBean;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Describes this sensor for the Controller: analyzer version, JVM, host, processors, memory, OS and
 * start time.
 */
public class WorkerCapabilityBeanFactory {

	private static final Log log = LogFactory.getLog(WorkerCapabilityBeanFactory.class);

	private final JobStartData jobStartData;

	/**
	 * The analyzer path is part of the caller's signature; the version was already read from it
	 * into jobStartData by ScaVersionCommand.
	 */
	public WorkerCapabilityBeanFactory(JobStartData jobStartData, String scaPath) {
		this.jobStartData = jobStartData;
	}

	public WorkerCapabilityBean createWorkerCapabilityBean() {
		WorkerCapabilityBean bean = new WorkerCapabilityBean();
		bean.setScaVersion(jobStartData.getScaVersion());
		bean.setVmName(ManagementFactory.getRuntimeMXBean().getName());
		bean.setHostName(getHostName());

		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		bean.setAvailableProcessors(os.getAvailableProcessors());
		// Total memory size is available only on the com.sun.management extension of the bean; on
		// other JVMs the physical-memory field keeps the bean's default.
		if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
			bean.setTotalPhysicalMemory(sunOs.getTotalMemorySize());
		} else {
			log.warn("Cannot determine physical memory size: OperatingSystemMXBean does not implement needed interface");
		}
		bean.setOsName(os.getName());
		bean.setOsVersion(os.getVersion());
		bean.setOsArchitecture(os.getArch());
		// The start time is the moment this bean is built, not when the JVM started.
		bean.setStartTime(new Date());
		return bean;
	}

	private static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.warn("Cannot determine the host name", e);
			// Lookup failure yields the literal "unknown" so the bean always has a host name.
			return "unknown";
		}
	}
}
