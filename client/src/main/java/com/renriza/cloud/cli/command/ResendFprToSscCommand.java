/*
 * Asks the controller to send a job's analysis results to SSC, using the job token from the upload
 * action's options. Success or failure is reported from the boolean the controller returns.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.option.UploadActionOption;
import com.renriza.cloud.shared.bean.BooleanResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class ResendFprToSscCommand extends AbstractClientCommand {
    @Override
    public void execute() throws CommandException {
        super.execute();

        final String token = getActionOptionValue(UploadActionOption.TOKEN);
        // A missing job token is reported before any request is sent.
        if (token == null) {
            throwCommandException(
                    "Specify the job token to use to send analysis results from the Controller to SSC.");
        }

        try {
            final HttpEntity<?> entity = new HttpEntity<>(getCommonHeaders());
            // The job token fills the {token} placeholder in the endpoint path.
            final BooleanResponse response = callController("/v2/job/{token}/sscupload", HttpMethod.GET,
                    entity, BooleanResponse.class, token);

            if (response.getBooleanValue()) {
                String message = "Successfully sent the FPR to SSC";
                log.info(message);
                System.out.println(message);
            } else {
                throwCommandException("Failed to send the FPR to SSC");
            }
        } catch (ClientFatalException | ControllerResponseException e) {
            throwCommandException("Error occurred while requesting the analysis results to be sent "
                    + "from the Controller to SSC.", e);
        }
    }
}
