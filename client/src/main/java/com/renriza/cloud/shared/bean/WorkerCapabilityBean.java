/*
 * Plain holder for a worker's host description: analyzer version, machine names, processor count,
 * memory, operating system and start time. Each field is a getter and setter pair with no checks.
 */
package com.renriza.cloud.shared.bean;

import java.util.Date;

/**
 * Description of a worker (sensor) sent with its hello, shutdown check and job requests.
 */
public class WorkerCapabilityBean {

    private String scaVersion;
    private String vmName;
    private String hostName;
    /**
     * Being an int, this reads 0 until set.
     */
    private int availableProcessors;
    /** Bytes. */
    private long totalPhysicalMemory;
    private String osName;
    private String osVersion;
    private String osArchitecture;
    private Date startTime;

    public String getScaVersion() {
        return scaVersion;
    }

    public void setScaVersion(String scaVersion) {
        this.scaVersion = scaVersion;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public void setAvailableProcessors(int availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    public long getTotalPhysicalMemory() {
        return totalPhysicalMemory;
    }

    /**
     * A value such as 16 GiB, which is 17179869184 bytes, is beyond int's range and needs the
     * long.
     */
    public void setTotalPhysicalMemory(long totalPhysicalMemory) {
        this.totalPhysicalMemory = totalPhysicalMemory;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsArchitecture() {
        return osArchitecture;
    }

    public void setOsArchitecture(String osArchitecture) {
        this.osArchitecture = osArchitecture;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * The setter keeps the given Date object itself and the getter returns that same object, so a
     * caller that later changes the Date also changes this bean's value.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
