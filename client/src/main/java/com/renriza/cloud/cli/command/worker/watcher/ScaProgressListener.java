package com.renriza.cloud.cli.command.worker.watcher;

import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.exceptions.JobCanceledException;
import com.renriza.cloud.shared.bean.ScaProgressBean;

import java.util.List;

/**
 * Receives the analyzer executor's progress and job info, and answers whether the job was canceled.
 */
public interface ScaProgressListener {

	void sendScaProgress(ScaProgressBean scaProgressBean);

	void updateJobInfo(String buildId, List<String> scanArgs) throws ControllerResponseException;

	void throwIfJobCanceled() throws JobCanceledException;

	boolean isJobCanceled();
}
