package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.bean.JobDiagnosisData;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class of commands that use job diagnosis data.
 */
public abstract class AbstractDiagnosisCommand extends AbstractClientCommand {
    /**
     * Holds diagnosis state such as the client log file set by AddLoggerAppenderCommand.
     */
    @Autowired
    protected JobDiagnosisData jobDiagnosisData;
}
