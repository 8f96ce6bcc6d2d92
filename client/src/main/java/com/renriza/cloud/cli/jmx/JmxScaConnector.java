/*
 * Opens, reads from and closes JMX connections to an SCA process. openJmxConnection first tries an
 * RMI service URL built from host and port, sending credentials when they are given. If that fails
 * on a Java 8 runtime, it falls back to a path driven by a PID file; on other runtimes it rethrows
 * the first error. Callers then get the MBean server from the connector through getMbeanConnection
 * and release it with closeJmxConnection. Errors on these paths are logged to the Log the caller
 * passes in and wrapped in JmxCommunicationException.
 */
package com.renriza.cloud.cli.jmx;

import com.renriza.cloud.shared.util.VersionUtil;
import com.renriza.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
	 * On Java 8 the outcome of the PID path, whether a connector or its exception, replaces the
	 * URL path's exception. On other runtimes that exception is rethrown unchanged.
	 */
	public static JMXConnector openJmxConnection(String jmxHost, String jmxPort, String jmxUserName,String jmxPassword,Log logger) throws JmxCommunicationException {
		try {
			return openJmxConnectionByUrl(jmxHost, jmxPort, jmxUserName, jmxPassword, logger);
		} catch (JmxCommunicationException e) {
			if (VersionUtil.isJava8()) {
				log.debug("Trying JMX connection by PID");
				return openJmxConnectionByPid(logger);
			}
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
			// A null environment connects without credentials, which happens when the user name is
			// empty or the password is null.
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

	private static JMXConnector openJmxConnectionByPid(Log logger) throws JmxCommunicationException {

		try {
			// This path passes no environment, so no credentials are sent.
			JMXServiceURL url = new JMXServiceURL(getServiceUrlByPid());
			return JMXConnectorFactory.connect(url);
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
	 * Polls up to ten times for a .sca.pid file under the LOCALAPPDATA directory. Read and parse
	 * errors are printed to standard output, and the loop then retries. If the tenth attempt
	 * passes, the method throws "Cannot connect by PID".
	 */
	private static String getServiceUrlByPid() throws JmxCommunicationException
	{
		File file = new File(new File (System.getenv("LOCALAPPDATA"), "Fortify"), ".sca.pid");
		int i=0;
		while (i++ < 10) 
		{
	        try {
	            if(file.canRead())
	            {
	            	try (InputStream in = new FileInputStream(file)) {
	        	    // At most ten bytes are read. Unfilled bytes stay zero, and trim() strips them
	        	    // because it removes every char at or below space. For example, a file holding
	        	    // "1234\n" gives j=5 and then pidStr "1234".
	        	    byte[] buf = new byte[10];   
	        	    int j = in.read(buf);
	        	    if (j>0)
	        	    {
	        	    	String pidStr = new String(buf).trim();
	        	    	int pid = Integer.parseInt(pidStr);
	        	        // A parsed PID on a runtime other than Java 8 ends polling at once with an
	        	        // exception.
	        	        if (!VersionUtil.isJava8())
	        	        {
	        	        	throw new JmxCommunicationException("The connect to SCA using pid is supported for Java 8 only.");
	        	        }
	        	    }
	            	}
	           }
	        } catch (IOException | NumberFormatException e) {
	        	System.out.println("Cannot read pid file: "+e.toString());
	        }
	        System.out.println("Waiting for SCA PID file");
	        try {
	        	// The one-second pause between attempts makes the full wait about ten seconds.
	        	Thread.sleep(1000);
	        } catch (InterruptedException e) {
	        	throw new JmxCommunicationException("Interrupted while waiting for PID file");
	        }
	      }
	      throw new JmxCommunicationException("Cannot connect by PID");	               
	}

	
	/**
	 * A null connector is a no-op. Close failures are only logged, so this can run in cleanup code
	 * without throwing.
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
	
	/**
	 * The connector must be non-null and open, as returned by openJmxConnection. An IOException is
	 * logged and rethrown wrapped, so a successful call never returns null.
	 */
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
