package com.renriza.cloud.cli.util;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Adds and removes file appenders of the Log4j 2 configuration (log4j2.xml) at run time.
 */
public class LoggerConfiguration {

	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %-5level %c - %m%n";

	/**
	 * Sends the events of the named logger and the loggers below it to the file as well. With
	 * debug the logger is set to DEBUG; the main log keeps its own level (log4j2.xml sets it on
	 * the root appender reference).
	 */
	public static synchronized void addFileAppender(String loggerName, String appenderName, File file, boolean debug) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();
		Appender appender = FileAppender.newBuilder()
				.setName(appenderName)
				.withFileName(file.getAbsolutePath())
				.setLayout(PatternLayout.newBuilder().withPattern(PATTERN).withConfiguration(config).build())
				.setConfiguration(config)
				.build();
		appender.start();
		config.addAppender(appender);

		LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
		if (!loggerConfig.getName().equals(loggerName)) {
			// null level: inherit the parent's level
			loggerConfig = new LoggerConfig(loggerName, null, true);
			config.addLogger(loggerName, loggerConfig);
		}
		if (debug) {
			loggerConfig.setLevel(Level.DEBUG);
		}
		loggerConfig.addAppender(appender, null, null);
		context.updateLoggers();
	}

	/**
	 * Detaches, stops (closing the file) and drops the appender. A logger config left without
	 * appenders is dropped too, since log4j2.xml configures only the root logger.
	 */
	public static synchronized void removeAppender(String loggerName, String appenderName) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Every Log4j 2 configuration class extends AbstractConfiguration.
		AbstractConfiguration config = (AbstractConfiguration) context.getConfiguration();
		config.removeAppender(appenderName);
		LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
		if (loggerConfig.getName().equals(loggerName) && loggerConfig.getAppenders().isEmpty()) {
			config.removeLogger(loggerName);
		}
		context.updateLoggers();
	}
}
