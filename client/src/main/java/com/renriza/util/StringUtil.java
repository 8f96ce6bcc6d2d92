package com.renriza.util;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Pads text on the right with the pad string up to the given width.
     */
    public static String padRight(String text, String pad, int width) {
        return StringUtils.rightPad(text, width, pad);
    }

    /**
     * Replaces CR, LF and other control characters, so that a logged value cannot forge log lines.
     */
    public static String sanitizeLog(String s) {
        return s == null ? null : s.replaceAll("\\p{Cntrl}", "_");
    }

    /**
     * Joins the string values of the items with the separator; null gives "".
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return "";
        }
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
