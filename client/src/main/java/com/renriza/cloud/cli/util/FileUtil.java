/*
 * Static checks on a path string: one flags any text with .. next to a slash or backslash, or
 * exactly .., and the other asks java.io.File whether the path is absolute; both give false for
 * null.
 */
package com.renriza.cloud.cli.util;

import java.io.File;

public class FileUtil
{
    
    private FileUtil() {
        // Prevent instantiation
    }
    
    public static boolean isRelativePathOutsideOfDirectory(final String filePath) {
        return filePath != null &&
          (filePath.contains("../") || 
             filePath.contains("/..") || 
             filePath.contains("\\..") || 
             filePath.contains("..\\") || filePath.equals(".."));
    }
    
    public static boolean isAbsolute(final String filePath) {
        return filePath != null && new File(filePath).isAbsolute();
    }
}
