package com.renriza.cloud.projectpackager.util;

/**
 * String helpers of the packager.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Makes text safe for a single log line: CR, LF and other control characters (tab aside)
     * become '_'. Null stays null.
     */
    public static String sanitizeLog(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            buf.append(Character.isISOControl(c) && c != '\t' ? '_' : c);
        }
        return buf.toString();
    }
}
