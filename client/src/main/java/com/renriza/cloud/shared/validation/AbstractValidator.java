package com.renriza.cloud.shared.validation;

/**
 * Validate-then-query: call {@link #validate()}, then read {@link #isValid()}.
 */
public abstract class AbstractValidator {

    private boolean valid;

    public void validate() {
        valid = check();
    }

    /**
     * @return the result of the last {@link #validate()}; false before the first one
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @return whether the value given to the validator is acceptable
     */
    protected abstract boolean check();
}
