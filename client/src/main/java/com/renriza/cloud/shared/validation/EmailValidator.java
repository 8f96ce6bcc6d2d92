/*
 * Validates one address with a single regular expression that must match the whole string. Null
 * fails.
 */
package com.renriza.cloud.shared.validation;

import java.util.regex.Pattern;

/**
 * Accepts a single address of the form username@host.domain.
 */
public class EmailValidator extends AbstractValidator {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

    private final String email;

    public EmailValidator(String email) {
        this.email = email;
    }

    @Override
    protected boolean check() {
        return email != null && EMAIL.matcher(email).matches();
    }
}
