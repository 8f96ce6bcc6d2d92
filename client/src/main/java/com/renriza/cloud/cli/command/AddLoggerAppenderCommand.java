/*
 * Creates a temporary log file for this run, records it in the shared jobDiagnosisData so other
 * commands can reach it, and attaches a file appender that writes to it for the logger named
 * LOGGER_NAME.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.util.LoggerConfiguration;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Command to add a file appender that writes a temporary client log for a job.
 */
@Service
public class AddLoggerAppenderCommand extends AbstractDiagnosisCommand {
    private static final String LOGGER_NAME = "com.renriza.cloud";
    private static final String APPENDER_NAME = "clientLogfile";

    @Override
    public void execute() throws CommandException {
        super.execute();

        try {
            File clientLogFile = File.createTempFile("scancentral", ".log");
            // The file is removed when the JVM exits, so it lasts only for this client run.
            clientLogFile.deleteOnExit();
            jobDiagnosisData.setClientLogFile(clientLogFile);

            LoggerConfiguration.addFileAppender(LOGGER_NAME, APPENDER_NAME, clientLogFile, true );
        } catch (IOException e) {
            throwCommandException(e.getMessage());
        }
    }
}
