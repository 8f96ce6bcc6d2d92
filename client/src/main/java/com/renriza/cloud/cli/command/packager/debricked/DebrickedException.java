package com.renriza.cloud.cli.command.packager.debricked;

/**
 * Failure while downloading, verifying or installing the Debricked CLI. Not an IOException,
 * because it is thrown inside catch (IOException) blocks.
 */
public class DebrickedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DebrickedException(String message) {
        super(message);
    }

    public DebrickedException(String message, Throwable cause) {
        super(message, cause);
    }
}
