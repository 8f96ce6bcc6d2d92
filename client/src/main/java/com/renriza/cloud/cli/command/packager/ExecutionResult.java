/*
 * Immutable holder whose three values are set once in the constructor and only read back through
 * the getters; nothing here checks the exit code or rejects null text.
 */
package com.renriza.cloud.cli.command.packager;

/**
 * Exit code and captured output of one build tool run.
 */
public class ExecutionResult {
    private final int exitCode;
    private final String out;
    /**
     * Standard error text is kept as given, separate from standard output, and is never merged
     * with it here.
     */
    private final String err;

    public ExecutionResult(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOut() {
        return out;
    }

    public String getErr() {
        return err;
    }
}
