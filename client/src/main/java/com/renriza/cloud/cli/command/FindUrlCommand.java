/*
 * Works out the Controller URL and stores it, with a "/rest" suffix, in the shared ArgHelper. A
 * URL given with -url takes precedence and also sets the direct-URL flag. Otherwise the URL is
 * looked up in SSC, but only when both the SSC URL and the SSC token are present. A missing or
 * blank result fails the chain.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.util.CloudCtrlUrlHelper;
import com.renriza.ws.client.FortifyWebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Finds the Controller URL, either given with -url or looked up in SSC with -sscurl and -ssctoken,
 * and stores its REST root (the URL plus "/rest") for the commands that follow.
 */
@Service
public class FindUrlCommand extends AbstractCommand {

	private static final String REST_PATH = "/rest";

	@Override
	public void execute() throws CommandException {
		super.execute();

		String ctrlUrl = null;
		// When -url is present, any SSC options are ignored.
		if (hasCoreOption(CoreCliOption.URL)) {
			ctrlUrl = getCoreOptionValue(CoreCliOption.URL);
			argHelper.setDirectCtrlUrl(true);
		} else if (hasCoreOption(CoreCliOption.SSC_URL) && hasCoreOption(CoreCliOption.SSC_TOKEN)) {
			try {
				ctrlUrl = getCloudCtrlUrl(getCoreOptionValue(CoreCliOption.SSC_URL), getCoreOptionValue(CoreCliOption.SSC_TOKEN));
			} catch (FortifyWebServiceException e) {
				// throwCommandException always throws, so a failed lookup never reaches the blank
				// check below.
				throwCommandException("Connection to SSC failed. " + e.getMessage(), e);
			}
		}

		// Also catches an SSC lookup that returned an empty or whitespace-only URL.
		if (StringUtils.isBlank(ctrlUrl)) {
			throwCommandException(String.format("The Controller URL is unknown. Specify %s, or %s with %s.",
					CoreCliOption.URL.asShortString(), CoreCliOption.SSC_URL.asShortString(), CoreCliOption.SSC_TOKEN.asShortString()));
		}
		argHelper.setUrl(StringUtils.appendIfMissing(StringUtils.stripEnd(ctrlUrl.trim(), "/"), REST_PATH));
		log.info("Controller URL: " + argHelper.getUrl());
	}

	public static String getCloudCtrlUrl(String sscUrl, String sscToken) throws FortifyWebServiceException {
		try {
			return CloudCtrlUrlHelper.getCloudCtrlUrl(sscUrl, sscToken);
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null" instead of failing; any
			// exception is wrapped and kept as the cause.
			throw new FortifyWebServiceException(String.valueOf(e.getMessage()), e);
		}
	}
}
