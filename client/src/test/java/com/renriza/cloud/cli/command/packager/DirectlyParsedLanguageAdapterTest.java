package com.renriza.cloud.cli.command.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.PythonProperties;

class DirectlyParsedLanguageAdapterTest {

    @Test
    void writesTheProjectWithItsFilesAndLanguageSettings(@TempDir Path project, @TempDir Path out) throws Exception {
        Files.writeString(project.resolve("app.js"), "console.log(1);\n");
        Files.writeString(project.resolve("app.py"), "print(1)\n");
        Files.writeString(project.resolve("index.php"), "<?php echo 1;\n");
        File specFile = out.resolve("spec.json").toFile();

        // Asking for Python 3 makes the lookup skip interpreters on PATH that do not run.
        new DirectlyParsedLanguageAdapter(specFile.getPath(), false, null, "3", null, null, true, project.toString())
                .generateSpecification(List.of("-verbose"), List.of(), "none");

        ParsedSpecification specification = SpecificationAdapter.getUnvalidatedSpecification(specFile);
        assertEquals(1, specification.getProjects().size());
        Project written = specification.getProjects().get(0);
        assertEquals(project.toString(), written.getRoot());
        // The root folder is the source entry, so the .js, .py and .php files are all packaged.
        assertEquals(List.of(project.toString()), List.copyOf(written.getSourceFiles()));
        // PHP sources get the include extension, and the command-line arguments come last.
        assertTrue(written.getAdditionalTranslationArgs().contains("-Dcom.fortify.sca.fileextensions.inc=PHP"));
        assertEquals("-verbose", written.getAdditionalTranslationArgs().get(written.getAdditionalTranslationArgs().size() - 1));
        // Python: the version comes from python3 on PATH through the bundled scripts.
        assertTrue(written.getLanguagePropertyList().stream().anyMatch(PythonProperties.class::isInstance));
        assertTrue(Files.readString(specFile.toPath()).matches("(?s).*\"pythonVersion\"\\s*:\\s*\"3\".*"));
    }

    @Test
    void vendorsAndListsTheGoModulesOfTheProjectFolder(@TempDir Path project, @TempDir Path out) throws Exception {
        Files.writeString(project.resolve("go.mod"), "module example.com/app\n\ngo 1.19\n\nrequire example.com/lib v0.0.0\n\nreplace example.com/lib => ./lib\n");
        Files.writeString(project.resolve("main.go"), "package main\n\nimport \"example.com/lib\"\n\nfunc main() { lib.Run() }\n");
        Files.createDirectories(project.resolve("lib"));
        Files.writeString(project.resolve("lib/go.mod"), "module example.com/lib\n\ngo 1.19\n");
        Files.writeString(project.resolve("lib/lib.go"), "package lib\n\nfunc Run() {}\n");
        File specFile = out.resolve("spec.json").toFile();
        DirectlyParsedLanguageAdapter adapter = new DirectlyParsedLanguageAdapter(specFile.getPath(), false, null, null, null, null, false,
                project.toString());
        // Any command will do as the Debricked CLI; a failing one only warns.
        adapter.setDebrickedCliPath("true");
        adapter.generateSpecification(List.of(), List.of(), "none");

        // go mod vendor ran in the project folder, so the vendored module is packaged.
        Project written = SpecificationAdapter.getUnvalidatedSpecification(specFile).getProjects().get(0);
        assertTrue(written.getSourceFiles().contains(project.resolve("vendor/example.com/lib/lib.go").toString()), written.getSourceFiles().toString());
        // go mod graph and go list describe the project's module.
        assertTrue(Files.readString(Path.of(adapter.getDebrickedFiles().get(0))).contains("example.com/app example.com/lib@v0.0.0"));
    }
}
