/*
 * Writes a Maven build with a root pom and modules a and b, where b depends on a and a depends on
 * commons-cli and on junit in test scope. It runs `MavenAdapter` in this JVM with the `mvn`
 * command and reads back the written spec. The spec must contain a project at the root for the
 * Dockerfile and one Java project per module. Each module project must list its main source folder
 * and only the commons-cli jar.
 */
package com.renriza.cloud.cli.command.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;

class MavenAdapterTest {
    /**
     * Makes each module a child of the root pom, so the modules inherit its Java 17 settings.
     */
    private static final String PARENT = "<parent><groupId>t</groupId><artifactId>root</artifactId><version>1</version></parent>";

    @Test
    void writesOneJavaProjectPerModuleWithSourcesAndDependencyJars(@TempDir Path root, @TempDir Path out) throws Exception {
        // Packaging `pom` makes the root an aggregator of modules a and b.
        pom(root, "<groupId>t</groupId><artifactId>root</artifactId><version>1</version><packaging>pom</packaging>"
                + "<properties><maven.compiler.source>17</maven.compiler.source><maven.compiler.target>17</maven.compiler.target></properties>"
                + "<modules><module>a</module><module>b</module></modules>");
        pom(root.resolve("a"), PARENT + "<artifactId>a</artifactId><dependencies><dependency><groupId>commons-cli</groupId>"
                + "<artifactId>commons-cli</artifactId><version>1.11.0</version></dependency><dependency><groupId>junit</groupId>"
                + "<artifactId>junit</artifactId><version>4.13.2</version><scope>test</scope></dependency></dependencies>");
        pom(root.resolve("b"), PARENT + "<artifactId>b</artifactId><dependencies><dependency><groupId>t</groupId>"
                + "<artifactId>a</artifactId><version>1</version></dependency></dependencies>");
        source(root.resolve("a/src/main/java/a/A.java"), "package a; public class A { org.apache.commons.cli.Options o; }");
        source(root.resolve("b/src/main/java/b/B.java"), "package b; public class B { a.A a; }");
        // A file at the root that belongs to no module.
        source(root.resolve("Dockerfile"), "FROM scratch\n");
        File specFile = out.resolve("spec.json").toFile();

        new MavenAdapter(specFile.getPath(), false, null, false, false, null, false, root.toString())
                .generateSpecification(List.of(), List.of(), "mvn");

        List<Project> written = SpecificationAdapter.getUnvalidatedSpecification(specFile).getProjects();
        // The project folder's Dockerfile makes a project rooted there.
        assertTrue(written.stream().anyMatch(p -> root.toString().equals(p.getRoot())
                && List.of(root.resolve("Dockerfile").toString()).equals(List.copyOf(p.getSourceFiles()))));
        // Keys the module projects by name, leaving out the root project; `toMap` throws
        // `IllegalStateException` if two projects share a name.
        Map<String, Project> projects = written.stream().filter(p -> !root.toString().equals(p.getRoot()))
                .collect(Collectors.toMap(Project::getName, p -> p));
        assertEquals(List.of("a", "b"), projects.keySet().stream().sorted().toList());
        for (String module : List.of("a", "b")) {
            Project project = projects.get(module);
            assertEquals(root.resolve(module).toString(), project.getRoot());
            // Only `src/main/java` is a source folder for each module.
            assertEquals(List.of(root.resolve(module + "/src/main/java").toString()), List.copyOf(project.getSourceFolders()));
            // b gets commons-cli through a; a's class folder is not a class-path entry, nor a's test-scope junit.
            List<String> jars = project.getLanguagePropertyList().get(0).getDependencies().stream()
                    .map(Dependency::getFileName).toList();
            // For b the jar comes transitively through a; junit is left out because of its test
            // scope, and a's classes do not appear as a jar.
            assertEquals(List.of("commons-cli-1.11.0.jar"), jars);
        }
    }

    private static void pom(Path dir, String content) throws Exception {
        // Wraps each pom body in the POM namespace and model version 4.0.0.
        source(dir.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                + content + "</project>");
    }

    private static void source(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
