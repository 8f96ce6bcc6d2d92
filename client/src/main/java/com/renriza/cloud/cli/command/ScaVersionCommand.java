/*
 * Finds the SCA version by running the executable at getScaExecutablePath() with -version, parsing
 * its standard output and storing the result in jobStartData. A non-zero exit code, a blank parse
 * result or an I/O error each end in a CommandException, and stdout or stderr is logged first.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.cli.util.ScaVersionParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ScaVersionCommand
    extends AbstractClientCommand
{
    @Override
    public void execute()
        throws CommandException
    {
        super.execute();
        
        System.out.println("Setting up SCA version...");
        
        String scaPath = getScaExecutablePath();
        log.debug("Try to find SCA at " + scaPath);
        jobStartData.setScaVersion(retrieveScaVersion(scaPath));
        
        log.debug("Assigned SCA version: " + jobStartData.getScaVersion());
    }
    
    /**
     * Returns the parsed version. A zero exit with a blank parse result logs stdout and fails
     * through throwCommandException; a non-zero exit logs stderr and fails the same way.
     */
    private String retrieveScaVersion(String scaPath) 
        throws CommandException
    {
        System.out.println("Retrieving SCA version...");
        
        ProcessRunner runner;
        int exitValue;
        String parsedVersion = null;
        
        String[] commandArray = {scaPath, "-version"};
        
        try
        {
            runner = createRunner(commandArray);
            exitValue = runner.execute();
            
            if ( exitValue == 0 )
            {
                // The runner returns standard output as a String, so it is wrapped in a
                // StringReader for the parser.
                try ( Reader in = new StringReader(runner.getStdOut()) )
                {
                    ScaVersionParser parser = new ScaVersionParser();
                    parsedVersion = parser.parse(in);
                }
                
                if ( StringUtils.isBlank(parsedVersion) )
                {
                    log.error("StdOut from Runner: " + runner.getStdOut());
                    throwCommandException("Error occurred while detecting SCA version");
                }
            }
            else
            {
                log.error("StdErr from Runner: " + runner.getStdErr());
                throwCommandException("Error occurred while detecting SCA version");
            }
        }
        catch ( IOException ioe )
        {
            throw new CommandException("Error running SCA to get the version", ioe);
        }
        
        return parsedVersion;
    }

    /**
     * Protected so that a subclass can supply a different ProcessRunner for the same command
     * array.
     */
    protected ProcessRunner createRunner(String[] commandArray) {
        return new ProcessRunner(commandArray);
    }
    
}
