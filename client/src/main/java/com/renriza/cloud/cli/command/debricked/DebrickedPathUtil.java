/*
 * Resolves the directory that holds the CLI once, at construction. It uses the debricked_cli_dir
 * property when that is non-blank text, and otherwise a debricked folder under CloudscanPathUtil's
 * lib directory.
 */
package com.renriza.cloud.cli.command.debricked;

import com.renriza.cloud.cli.util.CloudscanPathUtil;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DebrickedPathUtil {
    private final Path debrickedCliDir;

    /**
     * The #{null} default turns a missing property into null, which isNotBlank treats the same as
     * empty text.
     */
    public DebrickedPathUtil(@Value("${debricked_cli_dir:#{null}}") String debrickedCliDir) {
        this.debrickedCliDir = StringUtils.isNotBlank(debrickedCliDir) ? Path.of(debrickedCliDir) : Path.of(CloudscanPathUtil.getLibDir(), "debricked");
    }

    public Path getDebrickedCliDir() {
        return debrickedCliDir;
    }
}
