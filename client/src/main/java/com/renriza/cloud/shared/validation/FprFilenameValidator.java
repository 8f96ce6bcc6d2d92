package com.renriza.cloud.shared.validation;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Accepts a plain file name (no folder part) ending in ".fpr", with a non-blank base name and none
 * of / \ : * ? " < > | or control characters.
 */
public class FprFilenameValidator extends AbstractValidator {

    private static final String INVALID_CHARACTERS = "/\\:*?\"<>|";
    private static final String EXTENSION = ".fpr";

    private final String fileName;

    public FprFilenameValidator(String fileName) {
        this.fileName = fileName;
    }

    @Override
    protected boolean check() {
        if (fileName == null || !fileName.toLowerCase(Locale.ROOT).endsWith(EXTENSION)
                || StringUtils.isBlank(fileName.substring(0, fileName.length() - EXTENSION.length()))
                || StringUtils.containsAny(fileName, INVALID_CHARACTERS)) {
            return false;
        }
        return fileName.chars().noneMatch(Character::isISOControl);
    }
}
