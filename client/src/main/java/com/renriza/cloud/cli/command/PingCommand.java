/*
 * Checks that the controller is reachable by sending a GET with the common headers to its ping
 * endpoint, and prints that it is up when the call returns. A controller response exception is
 * turned into a message based on its cause: a refused connection, a wrong URL, failed
 * authentication, or any other returned status. Each message is raised through
 * throwCommandException.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.shared.bean.StringResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PingCommand extends AbstractClientCommand {
    @Override
    public void execute() throws CommandException {
        super.execute();

        System.out.println("Verifying controller URL...");
        // The /rest suffix is removed only so messages show the controller's root address. A URL
        // without that suffix is left unchanged.
        final String rootUrl = StringUtils.removeEnd(getUrl(), "/rest");

        boolean isSuccessful = false;
        try {

            final HttpEntity<?> entity = new HttpEntity<>(getCommonHeaders());
            final StringResponse stringResponse = callController("/v2/ping", HttpMethod.GET, entity, StringResponse.class);

            // Set only after callController returns, so the check at the end reports no response
            // otherwise.
            isSuccessful = true;

            log.debug("Controller response: " + stringResponse.getMessage());
            System.out.println("The Controller at " + rootUrl + " is UP");
        } catch (ControllerResponseException e) {
            String message;
            if (e.getCause() instanceof ResourceAccessException) {
                message = "The Controller at " + rootUrl
                        + " is unavailable and the connection was refused. Please verify that the Controller is running.";
            } else if (e.getCause() instanceof HttpClientErrorException.NotFound) {
                message = "No Controller was found at " + rootUrl
                        + ". Please verify that the specified URL is correct.";
            } else if (e.getCause() instanceof HttpClientErrorException.Unauthorized) {
                message = "Authentication failed for the Controller at " + rootUrl
                        + ". Please verify that the client_auth_token in client.properties"
                        + " file is valid.";
            } else {
                message = "The Controller at " + rootUrl + " returned " + e.getMessage() + ".";
            }

            throwCommandException(message, e);
        } catch (ClientFatalException e) {
            // A ClientFatalException during the call is reported as a failure to read the
            // authentication token.
            throwCommandException("Error reading authentication token", e);
        }

        if (!isSuccessful) {
            String message = "The Controller at " + rootUrl + " did not respond";
            throwCommandException(message);
        }
    }

}
