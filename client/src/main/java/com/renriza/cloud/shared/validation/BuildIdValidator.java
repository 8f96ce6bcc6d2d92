package com.renriza.cloud.shared.validation;

import org.apache.commons.lang3.StringUtils;

/**
 * Accepts a non-blank build id that can serve as a folder name: none of / \ : * ? " < > |, no
 * whitespace and no control characters.
 */
public class BuildIdValidator extends AbstractValidator {

    private static final String INVALID_CHARACTERS = "/\\:*?\"<>|";

    private final String buildId;

    public BuildIdValidator(String buildId) {
        this.buildId = buildId;
    }

    /**
     * @return the forbidden characters, printable, for error messages
     */
    public static String invalidCharacters() {
        return String.join(" ", INVALID_CHARACTERS.split("")) + " and whitespace";
    }

    @Override
    protected boolean check() {
        if (StringUtils.isBlank(buildId) || StringUtils.containsAny(buildId, INVALID_CHARACTERS)) {
            return false;
        }
        return buildId.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }
}
