/*
 * Prints the current state of one job, which is fetched by token.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.StatusActionCliOption;

import org.springframework.stereotype.Service;

@Service
public class StatusCommand
    extends AbstractStatusCommand
{
    @Override
    public void execute()
        throws CommandException
    {
        super.execute();
        
        // Under the start action the token is not read from the options, because UploadCommand
        // stores the received token in jobRetrieveData.
        if ( !isAction(CoreCliAction.START) )
        {
            String token = getActionOptionValue(StatusActionCliOption.TOKEN);
            if ( token == null )
                throwCommandException("No token specified");
            
            jobRetrieveData.setToken(token);
        }
        
        fetchJobState();
        
        printJobState();
    }
}
