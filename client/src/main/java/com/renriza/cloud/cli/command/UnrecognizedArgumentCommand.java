/*
 * Rejects command-line arguments that the parsed core and action command lines did not consume. A
 * help or version option must stand alone, and a help value must be empty, all, or the short name
 * of an action. Otherwise, leftover action arguments are an error, except after the scan option of
 * the start action, where they belong to SCA. Error texts pass the offending argument through
 * sanitizeLog.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.CliAction;
import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.util.StringUtil;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class UnrecognizedArgumentCommand
    extends AbstractCommand
{
    @Override
    public void execute()
        throws CommandException
    {
        super.execute();
        
        CliAction[] cliActions = CoreCliAction.values();
        
        CommandLine coreCmdLine = getCoreCommandLine();
        
        Option helpOrVersionOption = null;
        // Only the first help, version or V option found is used in the checks below.
        for (Option opt : coreCmdLine.getOptions()) {
            
            if ( opt.getOpt().equals(CoreCliOption.HELP.shortName()) ||
                 opt.getOpt().equals(CoreCliOption.VERSION.shortName()) ||
                 opt.getOpt().equals(CoreCliOption.V.shortName()) )
            {
                helpOrVersionOption = opt;
                break;
            }
        }
        
        if (helpOrVersionOption != null) 
        {
            
            // Any second core option counts as too many arguments, even another help or version
            // option.
            if ( coreCmdLine.getOptions().length > 1 ) {
                throwCommandException(getTooManyArgsMessage(helpOrVersionOption.getOpt()));
            }
            
            List<String> argList = coreCmdLine.getArgList();
            if ( CollectionUtils.isNotEmpty(argList) )
            {
                throwCommandException(getTooManyArgsMessage(helpOrVersionOption.getOpt()));
            } 
            
            if (helpOrVersionOption.getOpt().equals(CoreCliOption.HELP.shortName())) 
            {
                String helpOptionValue = helpOrVersionOption.getValue();
                
                // A bare help option and help all are both accepted as they are.
                if ( helpOptionValue == null )
                    return;
                
                if ( helpOptionValue.equals("all") ) 
                    return;
                
                boolean found = false;
                // Any other help value must equal some action's short name; an unknown name is
                // reported as unrecognised.
                for (CliAction a : cliActions)
                {
                    if ( a.shortName().equals(helpOptionValue) )
                    {
                        found = true;
                        break;
                    }
                }
                
                if ( !found )
                    throwCommandException(getMessage(helpOptionValue, CoreCliOption.HELP.shortName(), false));
            }
        }
        else 
        {
            CommandLine cmdLine = getActionCommandLine();
            List<String> argList = cmdLine.getArgList();
            if ( CollectionUtils.isNotEmpty(argList) )
            {
                // For start, leftover arguments are allowed once the scan option is present, since
                // RestructureScaArgsCommand passes everything after it on to SCA. Without the scan
                // option, the first leftover argument is reported.
                if ( isAction(CoreCliAction.START) )
                {
                    String scanArg = StartActionCliOption.SCAN.asShortString();
                    if ( !cmdLine.hasOption(scanArg) )
                    {
                        throwCommandException(getMessage(argList.get(0), scanArg, true));
                    }
                }
                else
                {
                    // Other actions accept no leftover arguments, and only the first one is named
                    // in the message.
                    throwCommandException(getMessage(argList.get(0), getAction(), false));
                }
            }
        }
    }
    
    /**
     * Builds the unrecognised-argument message. command is the option or action named in the text,
     * and isStartCmd picks the text that suggests moving the argument after the scan option.
     */
    private String getMessage(String arg, String command, boolean isStartCmd)
    {
        if ( isStartCmd )
        {   
            return String.format("Unrecognized argument found: '%s'. If this is an SCA argument, it should be " +
                                 "used after the '%s' option.\nType '%s -help' to show the command-line help.", 
                                 StringUtil.sanitizeLog(arg), command, "scancentral");
        }
        else
        {   
            return String.format("Unrecognized argument found: '%s'. This is not a valid argument for the " +
                                 "'%s' command.\nType '%s -help' for usage.", 
                                 StringUtil.sanitizeLog(arg), command, "scancentral");
        }
    }
    
    private String getTooManyArgsMessage(String command)
    {
        return String.format("Too many arguments found for the '%s' command.\nType '%s -help' to show the command-line help.",
                             command, "scancentral");
    }
}
