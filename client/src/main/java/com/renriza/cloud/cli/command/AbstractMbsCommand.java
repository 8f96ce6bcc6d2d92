/*
 * Checks whether a mobile build session file is a readable zip archive holding at least one file
 * inside a folder.
 */
package com.renriza.cloud.cli.command;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base class of commands that load mobile build session files.
 */
public abstract class AbstractMbsCommand extends AbstractClientCommand {
    
    protected boolean containsValidFile(File mbsFile) {
        if (mbsFile != null && mbsFile.isFile()) {
            try (ZipFile zip = new ZipFile(mbsFile)) {
                // For example an entry "src/A.java" matches, while "A.java" or a folder entry
                // alone does not; an unreadable or non-zip file is logged and gives false.
                return zip.stream().anyMatch(AbstractMbsCommand::entryInDirectory);
            } catch (IOException e) {
                log.error(String.format("Failed to check %s file", mbsFile.getName()), e);
            }
        }
        
        return false;
    }
    
    private static boolean entryInDirectory(ZipEntry entry) {
        return !entry.isDirectory() && entry.getName().contains("/");
    }
}
