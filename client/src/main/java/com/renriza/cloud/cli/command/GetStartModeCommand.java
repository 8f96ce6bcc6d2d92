/*
 * Extends the shared retrieval setup to fill the job start data with the run mode and related
 * settings from the start action's options. Upload mode is checked before block mode, so upload
 * wins when both are given. Upload mode first reads and checks the application identifiers and
 * upload token into fields, then copies them into the job data. Whatever the mode, an optional FPR
 * name for SSC is validated and stored, and the disallow-replacement flag is set.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.bean.JobMode;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.shared.validation.FprFilenameValidator;

import org.springframework.stereotype.Service;

@Service
public class GetStartModeCommand extends AbstractRetrieveCommand {
    /**
     * These four fields are filled by verifyCommandOptions only in upload mode and read right
     * after it in execute. Either the ID or the name pair may be null.
     */
    private String appName;
    private String appVersionName;
    private String appVersionIdStr;
    private String uploadToken;

    @Override
    public void execute() throws CommandException {
        super.execute();

        // Check for the mode of operation: SSC upload or block
        if (hasActionOption(StartActionCliOption.UPLOAD_TO_SSC)) {
            // Must run before the setters below, because only this call fills the fields they
            // copy.
            verifyCommandOptions();
            jobStartData.setMode(JobMode.SSC_UPLOAD);
            jobStartData.setPvId(appVersionIdStr);
            jobStartData.setProjectName(appName);
            jobStartData.setProjectVersion(appVersionName);   
            jobStartData.setUploadToken(uploadToken);
        } else if (hasActionOption(StartActionCliOption.BLOCK)) {
            log.debug("Detected block mode.");
            jobStartData.setMode(JobMode.BLOCK);
            // Only block mode applies the retrieval options. With neither mode option, the mode is
            // left as it was.
            setRetrievalOptions();
        }

        if (hasActionOption(StartActionCliOption.FPR_FILE_ON_SSC)) {

            final String fprNameOnSSC = getActionOptionValue(StartActionCliOption.FPR_FILE_ON_SSC);
            final FprFilenameValidator validator = new FprFilenameValidator(fprNameOnSSC);
            // An invalid name goes to throwCommandException with a message naming both the long
            // and short forms of the option.
            validator.validate();

            if (!validator.isValid()) {
                throwCommandException(
                        String.format("Invalid argument for %s(%s)", StartActionCliOption.FPR_FILE_ON_SSC.longName(),
                                StartActionCliOption.FPR_FILE_ON_SSC.shortName()));
            }

            jobStartData.setFprNameOnSSC(fprNameOnSSC);
        }

        // Set on every run, so leaving the option out stores false.
        jobStartData.setDisallowReplacement(hasActionOption(StartActionCliOption.DISALLOW_REPLACEMENT));
    }

    private void verifyCommandOptions() throws CommandException {
        log.debug("Detected Software Security Center mode.");

        appVersionIdStr = getActionOptionValue(StartActionCliOption.APPVER_ID);

        appName = getActionOptionValue(StartActionCliOption.APP_NAME);
        appVersionName = getActionOptionValue(StartActionCliOption.APPVER_NAME);
        // Either an ID or both names are needed. For example, an application name with no version
        // name fails unless an ID is also given.
        final boolean hasAppVersionId = appVersionIdStr != null;
        final boolean hasAppNamePair = appName != null && appVersionName != null;

        if (!hasAppVersionId && !hasAppNamePair) {
            throwCommandException(
                    "No Software Security Center application version ID or application & version name pair detected.  Please specify one of them.");
        }

        // The token is resolved after the identifier check, so a missing identifier is reported
        // before a missing token.
        uploadToken = getUploadToken();

        if (hasAppVersionId) {
            // Only a given ID goes to checkPvIdStrForLong; the name pair skips this check.
            checkPvIdStrForLong(appVersionIdStr);
        }
    }

    /**
     * Uses the upload token option if present, else falls back to the global SSC token and logs
     * that choice. With neither, it reports an error through throwCommandException.
     */
    private String getUploadToken() throws CommandException {
        // An explicitly given upload token takes precedence.
        String token = null;
        if (hasActionOption(StartActionCliOption.UPTOKEN)) {
            token = getActionOptionValue(StartActionCliOption.UPTOKEN);
        }
        // Otherwise, use the SSC authentication token from the core options instead
        else if (hasCoreOption(CoreCliOption.SSC_TOKEN)) {
            String message = String.format(
                    "The %s option was not specified. "
                            + "Using the Software Security Center authentication token from the %s option.",
                    StartActionCliOption.UPTOKEN.asDisplayString(), CoreCliOption.SSC_TOKEN.asDisplayString());
            log.info(message);
            token = getCoreOptionValue(CoreCliOption.SSC_TOKEN);
        } else {
            String message = String.format(
                    "No Software Security Center authentication token was specified. "
                            + "You must specify a Software Security Center authentication"
                            + " token with either the %s option or the %s global option. See help for details.",
                    StartActionCliOption.UPTOKEN.asDisplayString(), CoreCliOption.SSC_TOKEN.asDisplayString());
            throwCommandException(message);
        }
        return token;
    }

}
