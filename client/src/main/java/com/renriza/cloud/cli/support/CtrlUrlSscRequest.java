/*
 * Command-line entry point that takes an SSC URL and a token, asks FindUrlCommand for the
 * controller URL and prints it to stdout. Installation properties are initialized first. Fewer
 * than two arguments, or a web-service failure, ends the process with status 1.
 */
package com.renriza.cloud.cli.support;

import com.renriza.cloud.cli.command.FindUrlCommand;
import com.renriza.ws.client.FortifyWebServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtrlUrlSscRequest {
	public static void main(String[] args) {
		InstallationInitializer.init("scancentral");
		
		if (args.length < 2) {
			System.out.println("sscurl or ssctoken missed.");
			System.exit(1);
		}
		
		try {
			String sscUrl = args[0];
			String sscToken = args[1];	
			String ctrlUrl = FindUrlCommand.getCloudCtrlUrl(sscUrl, sscToken);
			System.out.println(ctrlUrl);
		} catch (FortifyWebServiceException e) {
			Log log = LogFactory.getLog(CtrlUrlSscRequest.class.getName());
			
			// Logs the underlying cause when there is one, otherwise the exception itself.
			if (e.getCause() != null) 
				log.error(e.getMessage(), e.getCause());
			else 
				log.error("Connection to SSC failed. ", e);
			
			System.err.println("Connection to SSC failed. " + e.getMessage());
			System.exit(1);
		}
	}

}
