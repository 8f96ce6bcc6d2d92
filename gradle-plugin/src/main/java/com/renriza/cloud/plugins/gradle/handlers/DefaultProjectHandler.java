/*
 * Fills the inherited excludedFilePaths set with the absolute directory of each subproject during
 * source collection, so that subproject files stay out of this project's sources.
 */
package com.renriza.cloud.plugins.gradle.handlers;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.logging.Logger;

public class DefaultProjectHandler extends AbstractProjectHandler {
    public DefaultProjectHandler(Project project, Logger logger) {
        super(project, logger);
    }

    @Override
    protected void collectSources(Set<Configuration> configurations) {
        // Exclude subproject directories so their files are not collected as part of this project
        Iterator<Project> subprojectIterator = project.getSubprojects().iterator();

        while (subprojectIterator.hasNext()) {
            Project p = subprojectIterator.next();

            // A SecurityException while resolving a path skips only that subproject, which is then
            // left out of the exclusions.
            try {
                File projectDir = p.getProjectDir();
                // A subproject that sits at the root directory is skipped, so the root path never
                // enters the exclusion set.
                if (!project.getRootDir().equals(projectDir)) {
                    if (projectDir.isAbsolute()) {
                        excludedFilePaths.add(projectDir.getAbsolutePath());
                    } else {
                        // Relative directories are resolved against the root directory, e.g. root
                        // /work and sub/a give /work/sub/a.
                        excludedFilePaths.add(new File(project.getRootDir(), projectDir.getPath()).getAbsolutePath());
                    }
                }
            } catch (SecurityException ignored) {
            }
        }

    }
}
