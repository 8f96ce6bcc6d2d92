/*
 * Adds Java classpath data to a project when the directory holds Java sources. Every file in the
 * directory tree whose extension is jar, compared without regard to case, becomes a FileDependency
 * in a JavaProperties object, which is then attached to the project.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.FileDependency;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.spec.properties.JavaProperties;
import com.renriza.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JavaProjectConfigurator extends LanguageProjectConfigurator {

    @Override
    protected void configureProject(File currentDir, Project project, List<String> translationArguments) throws IOException {
        // Without Java sources nothing is added, not even an empty JavaProperties.
        if (FileExtensionUtil.containsSourceExtensionOf(currentDir, Technology.getTechnology("java"))) {
            JavaProperties javaProperties = new JavaProperties();
		    List<Dependency> jars = new ArrayList<>();
            // Walks the whole tree, including nested and build output folders, so jars such as
            // lib/A.JAR and build/libs/app.jar are both collected in walk order.
            Files.walkFileTree(currentDir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    if (!attrs.isDirectory() && StringUtils.equalsIgnoreCase(FileUtil.getExtension(path.getFileName().toString()), "jar")) {
                        jars.add(new FileDependency(path.toString()));
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
	        // Set even when no jar was found, leaving an empty classpath list.
	        javaProperties.setClassPathEntries(jars);
            project.addLanguageProperties(javaProperties);
        }
    }
}
