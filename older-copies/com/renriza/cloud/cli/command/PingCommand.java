/*
 * Asks the controller at the configured URL plus "/ping" whether it is up, prints the outcome, and
 * makes the command fail when it is not.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.shared.bean.AbstractResponse;
import com.renriza.cloud.shared.bean.Response;
import com.renriza.cloud.shared.bean.StringResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service
public class PingCommand extends AbstractCommand {
    public static final String BEAN_NAME = "pingCommand";

    @Override
    public void execute() throws Exception {
        super.execute();

        System.out.println("Verifying controller URL...");

        // Used only in printed messages; the request still goes to the full URL. For example,
        // "host/rest" is shown as "host".
        String rootUrl = StringUtils.removeEnd(getUrl(), "/rest");
        boolean isSuccessful = false;
        try {
            Response response = rest.getForObject(getUrl() + "/ping", AbstractResponse.class);
            // Only a StringResponse counts as success; null or any other response type falls
            // through to the failure branch.
            if (response != null && response instanceof StringResponse) {
                isSuccessful = true;
                StringResponse stringResponse = (StringResponse) response;
                log.debug("Server responded:  " + stringResponse.getMessage());
                System.out.println("Controller at " + rootUrl + " is UP");
            }
        } catch (RestClientException e) {
            // treated the same as !isSuccessful
            log.error("", e);
        }
        // Reached after a null response, a non-string response or a caught RestClientException.
        if (!isSuccessful) {
            String message = "Controller at " + rootUrl + " did not respond";
            System.err.println(message);
            logAndThrowException(message);
        }
    }

}
