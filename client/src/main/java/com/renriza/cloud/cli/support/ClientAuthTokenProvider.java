/*
 * Resolves the client authentication token once and caches it in the clientAuthToken field. It
 * first reads the client_auth_token system property, then falls back to config/client.properties
 * under the core directory, which also supplies the optional key file name. When that properties
 * file does not exist, an empty token is used and a default file is written. The resulting token
 * is then passed through AuthTokenDecoder. Load or decode failures are reported to the log and
 * stderr and raised as ClientFatalException.
 */
package com.renriza.cloud.cli.support;

import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.util.FileUtil;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * ClientAuthTokenProvider returns client_auth_token.  
 * Firstly it tries to initialize it from System. If not found, tries from client.properties 
 */
@Component
public class ClientAuthTokenProvider {
	public static final String CLIENT_AUTH_TOKEN = "client_auth_token";
	public static final String PWTOOL_KEYS_FILE = "pwtool_keys_file";
	
	private String clientAuthToken;
	// empty key file name is passed on to AuthTokenDecoder as is
	private String pwtoolKeyFileName = "";
	
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * Returns client authentication token, initializing and decoding it on first call.
	 * 
	 * @throws ClientFatalException
	 */
	public String getClientAuthToken() throws ClientFatalException {
		// Once a value has been assigned, later calls return it directly without reading the
		// property or the file again.
		if(clientAuthToken == null) {
			System.out.println("Initializing client authorization token...");
			
			clientAuthToken = System.getProperty(CLIENT_AUTH_TOKEN);
			
			if(clientAuthToken== null) {
				Properties props = new Properties();
				// load from client.properties file
				File clientPropertiesFile = new File(FileUtil.path(CloudscanPathUtil.getCoreDir(), "config", "client.properties"));
				if(clientPropertiesFile.exists()) {
					try {
						SystemUtil.loadPropertiesFromFile(props, clientPropertiesFile, true);				
						// A missing key yields an empty string rather than null, so the decode
						// step below still runs with some value.
						clientAuthToken = props.getProperty(CLIENT_AUTH_TOKEN, "");
						pwtoolKeyFileName = props.getProperty(PWTOOL_KEYS_FILE, "");
					}
					catch(IOException e) {
						log.error(e);
						throw clientFatalException("Problem with loading client.properties file", e);
					}
					
				}
				else {
					clientAuthToken = "";
					log.info("Apply empty client authentication token as client.properties doesn't exist.");
					
					try {
						DefaultPropertyFileGenerator.createPropertyFile(clientPropertiesFile, CLIENT_AUTH_TOKEN);
						log.info("Default client.properties file is created at " + clientPropertiesFile.getAbsolutePath());
					}
					catch (IOException e) {
						log.warn("Cannot create default client.properties file.", e);
					}
					
				}
			}
			
			if(clientAuthToken!= null) {
				// have to decode it first
				try { 
					// Trimming drops surrounding whitespace from a file name read from the
					// properties file; when the token came from the system property, the name
					// stays as the empty default.
					AuthTokenDecoder tokenDecoder = new AuthTokenDecoder(pwtoolKeyFileName.trim());
					clientAuthToken = tokenDecoder.decodeAuthToken(clientAuthToken);
				}
				catch(Exception e) {
					throw clientFatalException("Problem with client.properties file - either not found or its properties not set correctly", e);
				}
			}
		}		
	
		return clientAuthToken;
		
	}
	
	/**
	 * Builds the exception instead of throwing it, so callers write throw
	 * clientFatalException(...). The full message, including the cause's text, goes to the log and
	 * stderr, while the exception carries only msg.
	 */
	private ClientFatalException clientFatalException(String msg, Exception e) {
		String fullMsg = msg + ": " + e.getMessage(); 
		log.debug("", e);
		log.error(fullMsg);
		System.err.println(fullMsg);
		return new ClientFatalException(msg, e);
	}
}
