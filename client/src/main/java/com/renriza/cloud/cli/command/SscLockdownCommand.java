/*
 * Asks the Controller whether SSC lockdown mode is on and, only if it is, checks the start
 * action's options against its rules. The checks run in order: no direct Controller URL, an
 * application version ID or a full name pair, no manual pool ID, and the upload-to-SSC option
 * present. Token and Controller errors from the query are rethrown as CommandExceptions.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.shared.bean.BooleanResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class SscLockdownCommand extends AbstractClientCommand {
	/**
	 * These three fields are filled only by verifyCommandOptions, so all stay null when lockdown
	 * is off. appVersionId also stays null when only names are given.
	 */
	private String appName;
	private String appVersionName;
	private Long appVersionId;

	@Override
	public void execute() throws CommandException {
		super.execute();

		try {
			if (isLockedDown()) {
				verifyCommandOptions();
			}
		} catch (ClientFatalException e) {
			throwCommandException("Error reading authentication token", e);
		} catch (ControllerResponseException e) {
			throwCommandException("Controller responded with error", e);
		}
	}

	protected boolean isLockedDown() throws ClientFatalException, ControllerResponseException {
		HttpEntity<?> entity = new HttpEntity<Object>(getCommonHeaders());

		// A GET with only the common headers; the boolean in the reply decides whether
		// verification runs.
		BooleanResponse response = callController("/v4/info/ssc/lockdown", HttpMethod.GET, entity, BooleanResponse.class);
		boolean isLockedDown = response.getBooleanValue();
		log.info("SSC lockdown mode is " + (isLockedDown ? "enabled" : "disabled"));
		return isLockedDown;
	}

	private void verifyCommandOptions() throws CommandException {

		if (argHelper.isDirectCtrlUrl()) {
			String message = "SSC lockdown mode enabled; please use " + CoreCliOption.SSC_URL.asShortString()
					+ " and " + CoreCliOption.SSC_TOKEN.asShortString();
			throwCommandException(message);
		}

		String appVersionIdStr = getActionOptionValue(StartActionCliOption.APPVER_ID);
		appName = getActionOptionValue(StartActionCliOption.APP_NAME);
		appVersionName = getActionOptionValue(StartActionCliOption.APPVER_NAME);

		boolean hasAppVersionId = appVersionIdStr != null;
		// A name pair counts only when both names are given, so one name alone with no ID fails
		// the check below.
		boolean hasAppNamePair = appName != null && appVersionName != null;

		if (!hasAppVersionId && !hasAppNamePair) {
			String message = "SSC lockdown mode enabled.  Please provide application & version names pair or an application version ID.";
			throwCommandException(message);
		}

		if (hasAppVersionId) {
			appVersionId = checkPvIdStrForLong(appVersionIdStr);
		}

		if (hasActionOption(StartActionCliOption.POOL_UUID)) {
			throwCommandException("SSC lockdown mode is enabled. Pool ID cannot be specified manually. Job will be submitted to pool provided by SSC");
		}

		if (!hasActionOption(StartActionCliOption.UPLOAD_TO_SSC)) {
			String message = String.format("SSC lockdown mode is enabled. Only scans that would be uploaded to SSC are allowed. %s option is required.",
					StartActionCliOption.UPLOAD_TO_SSC.asDisplayString());
			throwCommandException(message);
		}
	}
}
