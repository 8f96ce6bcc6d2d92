/*
 * Asks a server's REST API for the controller URL. It builds the endpoint from the given base URL,
 * can route the request through an HTTP proxy with credentials, sends the token in an
 * Authorization header and reads the answer out of the JSON reply. The two-argument overload
 * passes no proxy settings. When a proxy authenticator is created, it is installed as the JVM-wide
 * default Authenticator and remains in place after the call returns.
 */
package com.renriza.cloud.cli.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renriza.cloud.cli.command.FindUrlCommand;
import com.renriza.cloud.shared.util.TokenUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudCtrlUrlHelper {

	private static final Log log = LogFactory.getLog(FindUrlCommand.class);
	
	private static final String API_URI_PREFIX = "/api/v1";
	private static final String ENDPOINT = "/configuration/cloud.ctrl.url";
	
	public static String getCloudCtrlUrl(String sscUrl, String sscToken) throws Exception {
		return getCloudCtrlUrl(sscUrl, sscToken, null, null, null, null);
	}

	/**
	 * A blank URL or token throws IllegalArgumentException before any network access.
	 */
	public static String getCloudCtrlUrl(String sscUrl, String sscToken, String sscProxyHost, String sscProxyPort, String sscProxyUser, String sscProxyPassword) throws Exception {
		// Rejects the call when the URL or the token is blank.
		if (StringUtils.isBlank(sscUrl) || StringUtils.isBlank(sscToken)) {
			IllegalArgumentException e = new IllegalArgumentException("Incorrect SSC URL or token provided");
			log.debug(e.getMessage(), e); 
			throw e;
		}
		
		// Trailing slashes are stripped first, so "…/ssc/" and "…/ssc" both become
		// "…/ssc/api/v1/configuration/cloud.ctrl.url".
		String apiUrl = StringUtils.stripEnd(sscUrl, "/") + API_URI_PREFIX + ENDPOINT;
		try {
			// A non-numeric port makes Integer.parseInt throw NumberFormatException, which the
			// generic catch logs and rethrows.
			final Proxy sscProxy = initSscProxy(sscProxyHost, sscProxyPort);
			// Credentials are installed only when a proxy is in use; initSscProxyAuthenticator
			// returns null unless it has a user and a password.
			if ( sscProxy != null ) {
				Optional.ofNullable(initSscProxyAuthenticator(sscProxyUser, sscProxyPassword)).ifPresent(Authenticator::setDefault);
			}
		
			URL url = new URL(apiUrl);
			HttpURLConnection connection = sscProxy != null ? (HttpURLConnection) url.openConnection(sscProxy) : (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("accept", "application/json");
			// The token goes through TokenUtil.encodeIfDecoded before it is placed after the
			// scheme word in the header.
			connection.setRequestProperty("Authorization",  "FortifyToken " + TokenUtil.encodeIfDecoded(sscToken));
			// getInputStream throws IOException for HTTP status 400 and above. The reply must be
			// an object holding data.value, and textValue gives null when that value is not a JSON
			// string.
			try (InputStream responseStream = connection.getInputStream()) {
			    ObjectMapper mapper = new ObjectMapper();
			    JsonNode jsonNode = mapper.readValue(responseStream, JsonNode.class);
			    return jsonNode.get("data").get("value").textValue();
			}
		} catch (UnsupportedEncodingException ex) {
			log.debug("", ex);
			throw new Exception(ex.getMessage());
		} catch (Exception ex) {
			log.debug("", ex);
			throw ex;
		}
	}
	
	private static Proxy initSscProxy(String sscProxyHost, String sscProxyPort) {
		// Both host and port must be non-blank for a proxy; for example, host "proxy" with port
		// "3128" yields an HTTP proxy at proxy:3128.
		if(StringUtils.isNotBlank(sscProxyHost) && StringUtils.isNotBlank(sscProxyPort)) {
			log.debug("Init SSC proxy: " + sscProxyHost + ":" + sscProxyPort);
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sscProxyHost, Integer.parseInt(sscProxyPort)));
		} else { 
			return null;
		}
	}
	
	private static Authenticator initSscProxyAuthenticator(String sscProxyUser, String sscProxyPassword) {
		// The password may be empty but not null; a new char array is built on every
		// authentication request.
		if(StringUtils.isNotBlank(sscProxyUser) && sscProxyPassword != null) {
			log.debug("Init SSC proxy credentials.");
			return new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(sscProxyUser, sscProxyPassword.toCharArray());
				}
			};
		}
		return null;
	}

}
