/*
 * Reads the download options of a retrieve action, requires at least one output file name, warns
 * about unexpected file extensions and stores the options in the shared jobRetrieveData. Extension
 * problems only print warnings to standard output and the log; they never stop the command.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.RetrieveActionCliOption;
import com.renriza.util.FileUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class of elective download commands.
 */
public abstract class AbstractRetrieveCommand extends AbstractClientCommand {
    
    protected void setRetrievalOptions() throws CommandException {
        // Overwriting is on only when the option flag is present.
        boolean isOverwritable = hasActionOption(RetrieveActionCliOption.OVERWRITE);

        String fprFilename = getActionOptionValue(RetrieveActionCliOption.FPR_FILE);
        String logFilename = getActionOptionValue(RetrieveActionCliOption.LOG_FILE);
        String sensorLogFilename = getActionOptionValue(RetrieveActionCliOption.SENSOR_LOG_FILE);
        String jobFilename = getActionOptionValue(RetrieveActionCliOption.JOB_FILE);

        if (!isFilenameSpecified(fprFilename, logFilename, sensorLogFilename, jobFilename)) {
            throwCommandException("No FPR, SCA log, ScanCentral sensor log or job file name provided. Specify at least one file to download.");
        }
        
        // For example "out.xml" warns that 'xml' is given for the FPR and "out" warns that no
        // extension is given; "out.FPR" passes because case is ignored.
        if (!StringUtils.isBlank(fprFilename)) {
            String fileExtension = FileUtil.getExtension(fprFilename);
            if (!StringUtils.isBlank(fileExtension)) {
                if (!"fpr".equalsIgnoreCase(fileExtension)) {
                    String message = String.format("Warning: '%s' is specified as a file extension for the FPR.", fileExtension);
                    log.warn(message);
                    System.out.println(message);
                }
            } else {
                String message = "Warning: There is no file extension specified for the FPR.";
                log.warn(message);
                System.out.println(message);
            }
        }

        // Log files get the reverse check: a name with an fpr extension is warned about, anything
        // else passes.
        checkFileExtension(logFilename);
        checkFileExtension(sensorLogFilename);

        // Names that were not given are stored as read, null or blank.
        jobRetrieveData.setOverwritable(isOverwritable);
        jobRetrieveData.setFprFilename(fprFilename);
        jobRetrieveData.setLogFilename(logFilename);
        jobRetrieveData.setSensorLogFilename(sensorLogFilename);
        jobRetrieveData.setJobFilename(jobFilename);
    }
    
    private boolean isFilenameSpecified(String fprFilename, String logFilename, String sensorLogFilename, String jobFilename) {
        return StringUtils.isNotBlank(fprFilename) || StringUtils.isNotBlank(logFilename) || StringUtils.isNotBlank(sensorLogFilename) || StringUtils.isNotBlank(jobFilename);
    }
    
    /**
     * Used for both the SCA log and the sensor log names; a blank name is skipped.
     */
    private void checkFileExtension(String logFilename) {
        if (!StringUtils.isBlank(logFilename)) {
            String fileExtension = FileUtil.getExtension(logFilename);
            if ("fpr".equalsIgnoreCase(fileExtension)) {
                String message = "Warning: 'fpr' is specified as the file extension of a log file";
                log.warn(message);
                System.out.println(message);
            }
        }
    }
}
