package com.renriza.cloud.plugins.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.api.tasks.diagnostics.DependencyReportTask;

import com.renriza.cloud.plugins.gradle.handlers.DefaultProjectHandler;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;

/**
 * Applied to every project by the init script scancentral-init.gradle. Adds two tasks:
 * <ul>
 * <li>"spec" adds the project to the specification and rewrites the file named by the property
 * fortify.cloudscan.spec.file. All spec tasks of one build share one specification, kept on the
 * root project, so Gradle's task selection decides which projects are in it.</li>
 * <li>"debrickedAllDeps" writes the project's dependency tree (all configurations) into the file
 * named by the property debrickedFileName in the project folder.</li>
 * </ul>
 */
public class SpecPlugin implements Plugin<Project> {
    static final String SPEC_FILE_PROPERTY = "fortify.cloudscan.spec.file";
    static final String INCLUDE_TESTS_PROPERTY = "fortify.cloudscan.include.java.test.sourceset";
    static final String LOG_FILE_PROPERTY = "fortify.cloudscan.log.file";
    static final String DEBRICKED_FILE_PROPERTY = "debrickedFileName";
    private static final String SPECIFICATION_EXTRA_PROPERTY = "renrizaSpecification";

    @Override
    public void apply(Project project) {
        project.getTasks().create("spec", task -> task.doLast(t -> writeSpecification(project)));

        DependencyReportTask dependencies = project.getTasks().create("debrickedAllDeps", DependencyReportTask.class);
        // The -P properties are read once the project is evaluated.
        project.afterEvaluate(p -> {
            if (p.hasProperty(DEBRICKED_FILE_PROPERTY)) {
                dependencies.setOutputFile(new File(p.getProjectDir(), String.valueOf(p.property(DEBRICKED_FILE_PROPERTY))));
            }
        });
    }

    private void writeSpecification(Project project) {
        if (!project.hasProperty(SPEC_FILE_PROPERTY)) {
            throw new GradleException("Property " + SPEC_FILE_PROPERTY + " is not set.");
        }
        File specFile = new File(String.valueOf(project.property(SPEC_FILE_PROPERTY)));
        boolean includeTests = project.hasProperty(INCLUDE_TESTS_PROPERTY)
                && "true".equalsIgnoreCase(String.valueOf(project.property(INCLUDE_TESTS_PROPERTY)));

        com.renriza.cloud.projectpackager.spec.Project specProject =
                new DefaultProjectHandler(project, project.getLogger()).createProject(includeTests);
        if (specProject == null) {
            log(project, String.format("Project %s has no files and is left out.", project.getPath()));
            return;
        }
        ParsedSpecification specification = getSharedSpecification(project.getRootProject());
        specification.addProject(specProject);
        try {
            SpecificationAdapter.saveSpecification(specification, specFile);
        } catch (IOException e) {
            throw new GradleException("Cannot write the specification file " + specFile, e);
        }
        log(project, String.format("Project %s (%s): %d files%s.", project.getPath(), specProject.getRoot(),
                specProject.getSourceFiles().size(), includeTests ? ", test source sets included" : ""));
    }

    private static ParsedSpecification getSharedSpecification(Project rootProject) {
        ExtraPropertiesExtension extra = rootProject.getExtensions().getExtraProperties();
        if (!extra.has(SPECIFICATION_EXTRA_PROPERTY)) {
            extra.set(SPECIFICATION_EXTRA_PROPERTY, new ParsedSpecification());
        }
        return (ParsedSpecification) extra.get(SPECIFICATION_EXTRA_PROPERTY);
    }

    /** Appends a line to the file named by the log-file property, and to Gradle's info log. */
    private static void log(Project project, String message) {
        project.getLogger().info(message);
        if (project.hasProperty(LOG_FILE_PROPERTY)) {
            try {
                Files.write(Paths.get(String.valueOf(project.property(LOG_FILE_PROPERTY))),
                        (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                project.getLogger().warn("Cannot write the plugin log: " + e.getMessage());
            }
        }
    }
}
