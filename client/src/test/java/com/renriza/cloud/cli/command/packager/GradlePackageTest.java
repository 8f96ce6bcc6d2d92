/*
 * Writes a two-project Gradle build in which `lib` needs a library from a Maven repository. The
 * test runs the client's main in this JVM with `user.dir` moved to the build folder, and puts
 * `user.dir` back afterwards. It then checks that the zip holds each main source exactly once,
 * holds the dependency jar, and holds no test source.
 */
package com.renriza.cloud.cli.command.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renriza.cloud.cli.ClientMain;

/** Packages a two-project Gradle build through the client's main, with the real Gradle and the plugin. */
class GradlePackageTest {

    @Test
    void packagesMainSourcesOfBothProjectsAndTheDependencyJar(@TempDir Path root, @TempDir Path out) throws Exception {
        write(root.resolve("settings.gradle"), "rootProject.name = 'app'\ninclude 'lib'\n");
        write(root.resolve("build.gradle"), "allprojects {\n    apply plugin: 'java'\n"
                + "    repositories { mavenLocal(); mavenCentral() }\n}\n");
        write(root.resolve("src/main/java/app/App.java"), "package app; public class App { }");
        write(root.resolve("src/test/java/app/AppTest.java"), "package app; public class AppTest { }");
        // Declares the dependency in the `compile` configuration.
        write(root.resolve("lib/build.gradle"), "dependencies { compile 'org.apache.commons:commons-lang3:3.18.0' }\n");
        write(root.resolve("lib/src/main/java/lib/Lib.java"),
                "package lib; public class Lib { String s = org.apache.commons.lang3.StringUtils.trim(\" x \"); }");
        Path zip = out.resolve("out.zip");

        String savedUserDir = System.getProperty("user.dir");
        // The client packages the folder named by `user.dir`; the finally block restores it even
        // when `run` throws.
        System.setProperty("user.dir", root.toString());
        try {
            // `run` returns the exit code instead of exiting the JVM, which lets the test
            // continue.
            assertEquals(0, ClientMain.run("package", "-o", zip.toString()));
        } finally {
            System.setProperty("user.dir", savedUserDir);
        }

        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            List<String> names = zipFile.stream().map(ZipEntry::getName).toList();
            // A count of exactly 1 means sources shared by the two projects are not packaged
            // twice.
            assertEquals(1, names.stream().filter(n -> n.endsWith("app/App.java")).count(), names.toString());
            assertEquals(1, names.stream().filter(n -> n.endsWith("lib/Lib.java")).count(), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.endsWith("/commons-lang3-3.18.0.jar")), names.toString());
            // Sources under `src/test` are left out of the zip.
            assertTrue(names.stream().noneMatch(n -> n.endsWith("AppTest.java")), names.toString());
        }
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
