/*
 * Tests that PackageCreator turns a specification of project folders into a payload zip. Sources
 * go under Src/<folder name> and classpath jars under Libs/java/. Glob exclusions drop matching
 * files, and the metadata read back from the zip points at the zip entry paths. A project whose
 * only file holds binary bytes is expected to throw NoSourceException.
 */
package com.renriza.cloud.projectpackager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.FileDependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.JavaProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageCreatorTest {

    @TempDir
    Path tempDir;

    @Test
    void packagesTwoProjectsWithDependencyAndExclusion() throws Exception {
        // The real path is used so the project roots and jar path carry no symbolic links.
        Path ws = tempDir.toRealPath();
        // Two getParent calls make work/projA the root, so the entry keeps src/App.java below
        // Src/projA.
        Path projA = write(ws.resolve("work/projA/src/App.java"), "class App {}").getParent().getParent();
        write(projA.resolve("build.log"), "build output");
        Path projB = write(ws.resolve("work/projB/main.py"), "print('hi')").getParent();
        // The bytes are never read as a jar here; only the entry name and the dependency path are
        // checked.
        Path jar = write(ws.resolve("libs/util.jar"), "not really a jar");

        JavaProperties java = new JavaProperties();
        java.setClassPathEntries(List.of(new FileDependency(jar.toString())));
        ParsedSpecification spec = new ParsedSpecification();
        spec.addProject(project(projA));
        spec.addProject(project(projB));
        // Index 0 is projA, the first project added, so the jar must show up in projA's metadata.
        spec.getProjects().get(0).addLanguageProperties(java);

        File payload = ws.resolve("out/payload.zip").toFile();
        new PackageCreator(true).generatePayload(spec, payload, List.of("**/*.log"));

        Set<String> entries;
        try (ZipFile zip = new ZipFile(payload)) {
            entries = zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
        }
        assertTrue(entries.contains("Src/projA/src/App.java"), entries.toString());
        assertTrue(entries.contains("Src/projB/main.py"), entries.toString());
        assertFalse(entries.contains("Src/projA/build.log"), entries.toString());
        // Only the Libs/java/ prefix and the file name are checked, since the folders between them
        // are not fixed by this test.
        String libEntry = entries.stream().filter(e -> e.startsWith("Libs/java/")).findFirst().orElseThrow();
        assertTrue(libEntry.endsWith("/util.jar"), libEntry);

        // Projects are keyed by name, although project() sets only the root, so the names must
        // come from the root folder names.
        Map<String, Project> projects = SpecificationAdapter.parseMetadataFromPackageZip(payload).getProjects()
                .stream().collect(Collectors.toMap(Project::getName, Function.identity()));
        assertEquals("Src/projA", projects.get("projA").getRoot());
        assertEquals(List.of("Src/projA/src/App.java"), List.copyOf(projects.get("projA").getSourceFiles()));
        assertEquals(List.of("Src/projB/main.py"), List.copyOf(projects.get("projB").getSourceFiles()));
        Dependency dependency = projects.get("projA").getLanguagePropertyList().get(0).getDependencies().iterator().next();
        // The classpath entry must now name the zip entry rather than the original file on disk.
        assertEquals(libEntry, dependency.getPath());
    }

    @Test
    void failsWhenNoProjectHasSources() throws Exception {
        Path root = write(tempDir.toRealPath().resolve("proj/image.bin"), "\0\1\2binary").getParent();
        ParsedSpecification spec = new ParsedSpecification();
        spec.addProject(project(root));

        assertThrows(NoSourceException.class, () -> new PackageCreator(true)
                .generatePayload(spec, tempDir.resolve("payload.zip").toFile(), Collections.emptyList()));
    }

    /**
     * Only the root is set; the test relies on the packager to fill in the rest.
     */
    private static Project project(Path root) {
        Project project = new Project();
        project.setRoot(root.toString());
        return project;
    }

    private static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
