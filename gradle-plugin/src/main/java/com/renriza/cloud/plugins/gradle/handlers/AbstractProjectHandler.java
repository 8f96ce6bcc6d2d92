package com.renriza.cloud.plugins.gradle.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.component.ProjectComponentIdentifier;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;

import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.FileDependency;
import com.renriza.cloud.projectpackager.spec.properties.JavaProperties;

/**
 * Turns one Gradle project into one project of the specification: the files under the project
 * folder, minus the excluded paths, are its sources, and the files of the classpath configurations
 * of its source sets are its dependencies.
 */
public abstract class AbstractProjectHandler {
    protected final Project project;
    protected final Logger logger;
    /** Absolute paths of files and folders left out of this project's sources. */
    protected final Set<String> excludedFilePaths = new HashSet<>();

    protected AbstractProjectHandler(Project project, Logger logger) {
        this.project = project;
        this.logger = logger;
    }

    /**
     * Called before the files are gathered, with the configurations whose files become the
     * dependencies; a handler adds here what it wants left out to excludedFilePaths.
     */
    protected abstract void collectSources(Set<Configuration> configurations);

    /**
     * Returns null when the project has no files left. Test source sets (those whose name
     * contains "test") count only when includeTests is set; otherwise their folders are excluded.
     */
    public com.renriza.cloud.projectpackager.spec.Project createProject(boolean includeTests) {
        Set<Configuration> configurations = new LinkedHashSet<>();
        JavaPluginConvention java = project.getConvention().findPlugin(JavaPluginConvention.class);
        if (java != null) {
            for (SourceSet sourceSet : java.getSourceSets()) {
                if (includeTests || !sourceSet.getName().toLowerCase().contains("test")) {
                    addConfiguration(configurations, sourceSet.getCompileClasspathConfigurationName());
                    addConfiguration(configurations, sourceSet.getRuntimeClasspathConfigurationName());
                } else {
                    for (File dir : sourceSet.getAllSource().getSrcDirs()) {
                        excludedFilePaths.add(dir.getAbsolutePath());
                    }
                }
            }
        }
        excludedFilePaths.add(project.getBuildDir().getAbsolutePath());
        collectSources(configurations);

        List<String> sourceFiles = new ArrayList<>();
        collectFiles(project.getProjectDir(), sourceFiles);
        if (sourceFiles.isEmpty()) {
            logger.info("No source files in project " + project.getPath());
            return null;
        }

        com.renriza.cloud.projectpackager.spec.Project specProject = new com.renriza.cloud.projectpackager.spec.Project();
        specProject.setName(project.getName());
        specProject.setRoot(project.getProjectDir().getAbsolutePath());
        specProject.setSourceFiles(sourceFiles);
        specProject.setExcluded(excludedFilePaths);
        if (java != null) {
            JavaProperties javaProperties = new JavaProperties();
            javaProperties.setClassPathEntries(collectDependencies(configurations));
            specProject.addLanguageProperties(javaProperties);
        }
        return specProject;
    }

    private void addConfiguration(Set<Configuration> configurations, String name) {
        Configuration configuration = project.getConfigurations().findByName(name);
        if (configuration != null && configuration.isCanBeResolved()) {
            configurations.add(configuration);
        }
    }

    /** Hidden folders (.gradle, .git) are skipped. */
    private void collectFiles(File file, List<String> result) {
        if (excludedFilePaths.contains(file.getAbsolutePath())) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && !file.getName().startsWith(".")) {
                for (File child : children) {
                    collectFiles(child, result);
                }
            }
        } else if (file.isFile()) {
            result.add(file.getAbsolutePath());
        }
    }

    /**
     * Files of other projects of the build are left out: they are built from sources that are
     * packaged anyway. Unresolvable dependencies are skipped (lenient resolution).
     */
    private List<Dependency> collectDependencies(Set<Configuration> configurations) {
        Set<String> paths = new LinkedHashSet<>();
        for (Configuration configuration : configurations) {
            Set<File> files = configuration.getIncoming().artifactView(view -> {
                view.lenient(true);
                view.componentFilter(id -> !(id instanceof ProjectComponentIdentifier));
            }).getFiles().getFiles();
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        List<Dependency> dependencies = new ArrayList<>();
        for (String path : paths) {
            logger.info("Dependency of " + project.getPath() + ": " + path);
            dependencies.add(new FileDependency(path));
        }
        return dependencies;
    }
}
