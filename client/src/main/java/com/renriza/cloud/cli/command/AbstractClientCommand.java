/*
 * Holds the job data beans shared by commands and prepares the authentication token sent to the
 * Controller. Spring injects the raw client and worker tokens and, when a keys file is set, builds
 * a decoder; execute picks the token for the current action and decodes it, and getCommonHeaders
 * puts it in request headers. The other helpers validate IDs, resolve file entries and build scan
 * arguments for subclasses.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.bean.JobRetrieveData;
import com.renriza.cloud.cli.bean.JobStartData;
import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.sca.ScaScanOption;
import com.renriza.cloud.cli.support.AuthTokenDecoder;
import com.renriza.configuration.SCAConfigurationUtil;
import com.renriza.io.FileFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;

/**
 * Base class of commands that communicate with the Controller.
 */
public abstract class AbstractClientCommand extends AbstractCommand {
    @Autowired
    protected JobStartData jobStartData;
    @Autowired
    protected JobRetrieveData jobRetrieveData;
    
    @Value("${client_auth_token:#{null}}")
    private String clientAuthToken;
    
    @Value("${worker_auth_token:#{null}}")
    private String workerAuthToken;
    
    protected String authToken;
    
    protected AuthTokenDecoder authTokenDecoder;
    
    /**
     * Spring calls this setter with the property value; a blank or missing path leaves
     * authTokenDecoder null, so execute uses the token as configured.
     */
    @Value("${pwtool_keys_file:#{null}}")
    private void setAuthTokenDecoder(String pwtoolKeysFile) {
        if (StringUtils.isNotBlank(pwtoolKeysFile)) {
            authTokenDecoder = new AuthTokenDecoder(pwtoolKeysFile.trim());
        }
    }
   
    @Override
    public void execute() throws CommandException {
        super.execute();
        
        try {
            // The worker action uses worker_auth_token and every other action uses
            // client_auth_token.
            authToken = isAction(CoreCliAction.WORKER) ? workerAuthToken : clientAuthToken;
            
            if(authTokenDecoder != null) {
                authToken = authTokenDecoder.decodeAuthToken(authToken);
            }
        } catch (Exception ex) {
            String propFileName = isAction(CoreCliAction.WORKER) ? "worker.properties" : "client.properties";
            throw new CommandException(String.format("Fatal error occurred. Either %s does not exist, or its properties are not set correctly",
                    propFileName), ex);
        }
    }

    protected String getScaExecutablePath() {
        return SCAConfigurationUtil.getSCAPath();
    }
    
    /**
     * Inputs such as "0", "-3" or "abc" all give the same message, because a non-positive result
     * is turned into a NumberFormatException.
     */
    protected long checkPvIdStrForLong(String pvIdStr) throws CommandException {
        long pvIdLong = 0L;

        try {
            pvIdLong = Long.parseLong(pvIdStr);
            if (pvIdLong <= 0) {
                // Number must be positive.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throwCommandException("Application version ID must be a positive number");
        }

        return pvIdLong;
    }
    
    /**
     * Example: with "a.txt" and "a.txt.0" in use, the name becomes "a.txt.1". The result is not
     * added to usedFilenames, so callers must add it before the next call.
     */
    protected String ensureUniqueName(String originalName, Set<String> usedFilenames) {
        String name = originalName;
        int i = 0;

        // Appends an increasing counter until the name is not in use.
        while (usedFilenames.contains(name)) {
            name = originalName + "." + i++;
        }

        if (!name.equals(originalName)) {
            log.trace("Renamed " + originalName + " to " + name);
        }

        return name;
    }
    
    /**
     * Wildcard entries go to FileFinder, directories are walked recursively for files of any
     * extension, and a missing path or error for one entry only prints a warning. A null list
     * yields an empty list.
     */
    protected List<File> listFiles(List<String> fileEntries) throws IOException {
        List<File> files = new ArrayList<File>();
        if (fileEntries != null) {
            for (String fileEntry : fileEntries) {
                try {
                    if (fileEntry.indexOf('*') != -1) {
                        files.addAll(FileFinder.getFileList(fileEntry));
                    } else {
                        File f = new File(fileEntry);
                        if (f.isFile()) {
                            files.add(f);
                        } else if (f.isDirectory()) {
                            files.addAll(FileUtils.listFiles(f, null, true));
                        } else {
                            String message = "Warning:  " + f.getPath() + " does not exist";
                            System.err.println(message);
                            log.warn(message);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Warning:  " + e.getMessage());
                    log.warn("", e);
                }
            }
        }

        // Keeps only the first file for each canonical path, so a file reached by both a wildcard
        // and a directory is listed once; getCanonicalPath may throw the declared IOException.
        List<String> canonicalPaths = new ArrayList<String>();
        Iterator<File> it = files.listIterator();
        while (it.hasNext()) {
            File f = it.next();
            if (canonicalPaths.contains(f.getCanonicalPath())) {
                it.remove();
            } else {
                canonicalPaths.add(f.getCanonicalPath());
            }
        }

        return files;
    }

    
    /**
     * Each rule and filter becomes an option name followed by its value, so two rules give RULES,
     * r1, RULES, r2; rules and filters must not be null, while a null template is skipped.
     */
    protected void addFileArgs(Collection<String> args, List<String> rules, List<String> filters, String template) {

        for (String item : rules) {
            args.add(ScaScanOption.RULES.asLongString());
            args.add(item);
        }

        for (String item : filters) {
            args.add(ScaScanOption.FILTER.asLongString());
            args.add(item);
        }

        if (template != null) {
            args.add(ScaScanOption.PROJECT_TEMPLATE.asLongString());
            args.add(template);
        }
    }
    
    /**
     * Uses the token set by execute, so the header value is null if execute has not run.
     */
    protected HttpHeaders getCommonHeaders() throws ClientFatalException {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("fortify-client", authToken);

        return httpHeaders;
    }
}
