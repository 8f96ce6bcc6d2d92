package com.renriza.cloud.projectpackager.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tells binary files, which are not packaged as sources, from text files. A file whose MIME type
 * (java.nio Files.probeContentType) matches one of the text patterns is text; any other file is
 * binary when its first 8000 bytes hold a NUL byte.
 */
public class FileCategoryUtil {
    private static final String DEFAULT_TEXT_MIMETYPES = "text/.*";
    private static final int SNIFF_LENGTH = 8000;

    private final List<Pattern> textMimetypes = new ArrayList<>();

    public FileCategoryUtil() {
        textMimetypes.add(Pattern.compile(DEFAULT_TEXT_MIMETYPES));
    }

    /**
     * @param regexMimetypes more MIME types (regular expressions, e.g. "application/x-php") whose
     *                       files always count as text, such as sources saved as UTF-16
     */
    public FileCategoryUtil(List<String> regexMimetypes) {
        this();
        for (String regex : regexMimetypes) {
            if (!regex.isBlank()) {
                textMimetypes.add(Pattern.compile(regex.trim()));
            }
        }
    }

    public boolean isBinary(File file) throws IOException {
        String mimetype = Files.probeContentType(file.toPath());
        if (mimetype != null && textMimetypes.stream().anyMatch(p -> p.matcher(mimetype).matches())) {
            return false;
        }
        byte[] head = new byte[SNIFF_LENGTH];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int length = in.readNBytes(head, 0, SNIFF_LENGTH);
            for (int i = 0; i < length; i++) {
                if (head[i] == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
