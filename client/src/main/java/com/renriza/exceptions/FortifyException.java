package com.renriza.exceptions;

/**
 * General platform error, e.g. the install root cannot be determined.
 */
public class FortifyException extends Exception {

    private static final long serialVersionUID = 1L;

    public FortifyException(String message) {
        super(message);
    }

    public FortifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
