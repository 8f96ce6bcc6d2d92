/*
 * Checks the entry names of the job's data zip and marks the job as requiring Linux when any name
 * contains a character that Windows forbids in paths. It reads the data file from the shared
 * jobStartData and writes the required OS back to it. For that reason it must run after the
 * project package exists and before compression, which is where the factory places it.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.shared.OperatingSystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.stereotype.Service;

@Service
public class CheckFilesCommand extends AbstractClientCommand
{
	// Characters that are not allowed in Windows file paths
	private static final Pattern pattern = Pattern.compile("[:*?|<>\"]");
	
    @Override
    public void execute() throws CommandException {
        super.execute();

		try (FileInputStream fis = new FileInputStream(jobStartData.getDataFile())) {
            try (ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry entry;
                // Only entry names are read, not contents. The loop stops at the first match
                // because one such path is enough to force Linux; for example, "src/a:b.txt"
                // matches on ':'.
                while((entry = zis.getNextEntry()) != null) 
                {
                	if (containsLinuxFileName(entry.getName())) {
                		jobStartData.setRequiredOs(OperatingSystem.LINUX);
                		String message = "Invalid characters for Windows found in the file path. Setting Linux to Required OS.";
                		log.info(message);
                        System.out.println(message);
                        
                        break;
                	}
                }
            }
		} catch (IOException ex) {
            // A missing or unreadable data file is reported with the I/O exception's message.
            throwCommandException(ex.getMessage());
        }
    }

    /**
     * True when the name contains any of : * ? | < > or a double quote; neither slash nor
     * backslash is matched.
     */
    private static boolean containsLinuxFileName(String filename)
    {
    	return pattern.matcher(filename).find();
    }
}
