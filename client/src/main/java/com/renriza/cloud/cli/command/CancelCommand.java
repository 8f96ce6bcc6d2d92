/*
 * Cancels a job on the server by sending an HTTP DELETE to the job's token URL and prints the
 * outcome. In the cancel chain it runs after URL lookup, ping and a status check, and it reads the
 * job token from the status action option. A missing token is treated as a job that has already
 * completed.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.StatusActionCliOption;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service
public class CancelCommand extends AbstractClientCommand {

	@Override
	public void execute() throws CommandException {
		super.execute();
		
		String token = getActionOptionValue(StatusActionCliOption.TOKEN);
		
		// Without a token there is nothing to cancel, so this case is reported as an error and no
		// request is sent.
		if (token == null) {
			throwCommandException("The job was completed and cannot be cancelled");
		}

		try {
			HttpHeaders commonHeaders = getCommonHeaders();
			// The request callback copies the shared headers onto the DELETE request, the
			// extractor keeps only the status code, and the token fills the {token} URI variable.
			HttpStatusCode status = rest.execute(getUrl() + "/v2/job/{token}", HttpMethod.DELETE,
					request -> request.getHeaders().putAll(commonHeaders), ClientHttpResponse::getStatusCode, token);

			// A 205 Reset Content reply means the job had already finished; any other returned
			// status is reported as a successful cancel.
			if (HttpStatus.RESET_CONTENT.equals(status)) {
				System.out.println("Not canceling, job already finished.");
			} else {
				System.out.println("Successfully canceled job.");
			}
		} catch (HttpClientErrorException e) {
			// Builds a message such as "Unable to cancel job: Not Found (404)." from the error's
			// status code.
			String reasonPhrase = HttpStatus.valueOf(e.getStatusCode().value()).getReasonPhrase();
			throwCommandException(String.format("Unable to cancel job: %s (%d).", reasonPhrase, e.getStatusCode().value()), e);
		}catch (ClientFatalException e) {
			throwCommandException("Error reading authentication token", e);
		}
	}
	
}
