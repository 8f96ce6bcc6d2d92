package com.renriza.cloud.cli.jmx;

import com.renriza.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmxScaConnector {
	private static final Log log = LogFactory.getLog(JmxScaConnector.class);
	
	/**
	 * Connects by the host/port URL; a failure is rethrown. (The Java-8-only fallback that found
	 * the local SCA process by PID was removed: it needed a JDK class that later Java lacks.)
	 */
	public static JMXConnector openJmxConnection(String jmxHost, String jmxPort, String jmxUserName,String jmxPassword,Log logger) throws JmxCommunicationException {
		try {
			return openJmxConnectionByUrl(jmxHost, jmxPort, jmxUserName, jmxPassword, logger);
		} catch (JmxCommunicationException e) {
			throw e;
		}
	}
	
	private static JMXConnector openJmxConnectionByUrl(String jmxHost, String jmxPort, String jmxUserName,String jmxPassword,Log logger) throws JmxCommunicationException {
		String serviceUrl = "service:jmx:rmi:///jndi/rmi://" + jmxHost + ":" + jmxPort + "/jmxrmi";
		
		try {
			JMXServiceURL url = new JMXServiceURL(serviceUrl);
			
			// Prepare the user credentials
			Map environment = null;
			// If a user name is provided, we'll configure the credentials
			if (!StringUtil.isEmpty(jmxUserName) && jmxPassword != null) {
				// Create a Map with a single entry
				environment = new HashMap(1, 1);
				
				// Create a String[] with two entries: the user name, and
				// the password
				String[] credentials = new String[] { jmxUserName, jmxPassword };
				
				// Put that in the environment map
				environment.put("jmx.remote.credentials", credentials);
			}
			// With a null environment the connection is made without credentials.
			return JMXConnectorFactory.connect(url, environment);
		} catch (IOException e) {
			String msg = "Error while opening JMX connection.";
			logger.error(msg, e);
			throw new JmxCommunicationException(msg, e);
		} catch (SecurityException e) {
			String msg = "Security error while opening JMX connection.";
			logger.error(msg, e);
			throw new JmxCommunicationException(msg, e);
		}
	}

	/**
	 * Accepts null. Close errors are only logged, never thrown.
	 */
	public static void closeJmxConnection(JMXConnector jmxConnector, Log logger) {
		try {
			if (jmxConnector != null) {
				jmxConnector.close();
			}
		} catch (IOException e) {
			String msg = "Error while closing JMX connection.";
			logger.error(msg, e);
		}
	}
	
	public static MBeanServerConnection getMbeanConnection(JMXConnector jmxConnector,Log logger) throws JmxCommunicationException {
		MBeanServerConnection mbsc = null;
		try {
			mbsc = jmxConnector.getMBeanServerConnection();
			logger.info("Connected to remote JMX MBean server");
		} catch (IOException e) {
			String msg = "Error while openning JMX MBean server.";
			logger.error(msg, e);
			throw new JmxCommunicationException(msg, e);
		}
		return mbsc;
	}
}
