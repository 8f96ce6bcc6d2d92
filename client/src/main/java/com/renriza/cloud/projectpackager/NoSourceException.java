package com.renriza.cloud.projectpackager;

/**
 * No project of the package has source files. Not an IOException (callers catch both).
 */
public class NoSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSourceException(String message) {
        super(message);
    }
}
