/*
 * Decodes the worker authorization token with the inherited decodeSecret. Any decoding exception
 * becomes a RuntimeException, and a null result means the token is not configured, so callers get
 * either a non-null string or an unchecked exception.
 */
package com.renriza.cloud.cli.support;

import com.renriza.integration.pwtool.AbstractSecretDecoder;

public class AuthTokenDecoder extends AbstractSecretDecoder {

	public AuthTokenDecoder(String filename) {
		super(filename);
	}

	public String decodeAuthToken(String authToken) {
		String decodedToken;
		try {
			decodedToken = decodeSecret(authToken);
		} catch (Exception e) {
			throw new RuntimeException("Unable to decode worker authorization token", e);
		}
		if (decodedToken == null) {
			throw new RuntimeException("Worker authorization token is not configured");
		}
		return decodedToken;
	}

}
