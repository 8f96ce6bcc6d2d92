/*
 * Checks that `installDependenciesFromRequirements` finishes within a minute when pip writes 1 MB
 * to its error stream; a child whose unread output fills the pipe would block.
 */
package com.renriza.cloud.cli.util;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonHandlerTest {

    @Test
    void pipWritingMuchErrorOutputStillFinishes(@TempDir Path dir) throws Exception {
        // An interpreter whose pip writes 1 MB of warnings to its error stream and succeeds.
        Path python = Files.writeString(dir.resolve("python3"),
                "#!/bin/sh\n[ \"$1\" = -m ] && head -c 1000000 /dev/zero | tr '\\0' w >&2\nexit 0\n");
        // The script must be executable so it can be run in place of the interpreter.
        assertTrue(python.toFile().setExecutable(true));
        Path requirements = Files.writeString(dir.resolve("requirements.txt"), "requests\n");

        PythonHandler handler = new PythonHandler(null, null, requirements.toString());
        // Runs the call on another thread and aborts it after one minute, so a hang fails the test
        // instead of stalling the build.
        assertTimeoutPreemptively(Duration.ofMinutes(1),
                () -> handler.installDependenciesFromRequirements(python.toString(), true, false));
    }
}
