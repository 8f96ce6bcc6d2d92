/*
 * Writes a two-project .NET solution and runs `bin/client package` as a child process, with the
 * dotnet stub folder placed first on PATH. It then checks that the zip holds the sources and the
 * per-project metadata. A malformed project file must make the run fail and be logged under the
 * given log folder. The last test calls `BuildToolDetector` directly and needs no process.
 */
package com.renriza.cloud.cli.command.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Packages a two-project solution with bin/client and the dotnet stand-in from stubs/dotnet on the PATH. */
class DotNetPackageTest {
    private static final Path INSTALL = Path.of(System.getProperty("com.renriza.InstallRoot"));

    @Test
    void packagesBothProjectsWithTheirDotNetProperties(@TempDir Path root, @TempDir Path logs) throws Exception {
        writeSolution(root);

        Process client = run(root, logs);
        // The output is read to end of stream before `waitFor`, so the child cannot stall on a
        // full pipe.
        String output = new String(client.getInputStream().readAllBytes());
        assertEquals(0, client.waitFor(), output);

        try (ZipFile zip = new ZipFile(root.resolve("out.zip").toFile())) {
            List<String> names = zip.stream().map(ZipEntry::getName).toList();
            // Sources are stored under Src/ with paths relative to the solution folder.
            assertTrue(names.contains("Src/App/Program.cs") && names.contains("Src/Lib/Lib.cs"), names.toString());
            // The `metadata` entry is JSON whose `projects` array should hold one element per
            // project in the solution.
            JsonNode projects = new ObjectMapper().readTree(zip.getInputStream(zip.getEntry("metadata"))).get("projects");
            assertEquals(2, projects.size(), projects.toString());
            for (JsonNode project : projects) {
                // The first language property of each project must have type dotnet.
                assertEquals("dotnet", project.at("/languageProperties/0/type").asText(), project.toString());
            }
        }
    }

    @Test
    void brokenProjectFileFailsThePluginRun(@TempDir Path root, @TempDir Path logs) throws Exception {
        writeSolution(root);
        // Unclosed `Project` and `ItemGroup` elements make the file invalid XML.
        Files.writeString(root.resolve("Lib/Lib.csproj"), "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup>");

        Process client = run(root, logs);
        String output = new String(client.getInputStream().readAllBytes());
        assertNotEquals(0, client.waitFor(), output);
        // The build error for the broken file must reach the client's output.
        assertTrue(output.contains("error MSB4025"), output);
        // The log lands in `logs` because `run` sets `log4j.dir` to it.
        assertTrue(Files.readString(logs.resolve("scancentral.log")).contains(".NET plugin execution failed."));
    }

    @Test
    void aDirsProjFileGivenWithItsFolderIsADotNetBuildFile() throws Exception {
        // A build file path that names `dirs.proj` inside a folder must be detected as a DOTNET
        // build.
        BuildToolDetector detector = new BuildToolDetector(null, "src/dirs.proj", ".", false);
        detector.detect();
        assertEquals(BuildToolDetector.BuildToolType.DOTNET, detector.getBuildType());
    }

    private static void writeSolution(Path root) throws Exception {
        // Lists App and Lib with their project paths; the Java string's doubled backslashes give
        // single backslashes in the file.
        Files.writeString(root.resolve("Demo.sln"), """
                Microsoft Visual Studio Solution File, Format Version 12.00
                Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\\App.csproj", "{11111111-1111-1111-1111-111111111111}"
                EndProject
                Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Lib", "Lib\\Lib.csproj", "{22222222-2222-2222-2222-222222222222}"
                EndProject
                """);
        // The `%s` takes an ItemGroup: App gets a reference to Lib, and Lib gets nothing.
        String sdkProject = "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup><TargetFramework>net8.0</TargetFramework></PropertyGroup>%s</Project>";
        write(root.resolve("App/App.csproj"), sdkProject.formatted("<ItemGroup><ProjectReference Include=\"..\\Lib\\Lib.csproj\" /></ItemGroup>"));
        // `Program` uses `Lib.Greeter`, so App builds only with Lib's project.
        write(root.resolve("App/Program.cs"), "class Program { static void Main() { new Lib.Greeter(); } }");
        write(root.resolve("Lib/Lib.csproj"), sdkProject.formatted(""));
        write(root.resolve("Lib/Lib.cs"), "namespace Lib { public class Greeter { } }");
    }

    /** Runs bin/client package in the folder; the repository root is three levels above the install root. */
    private static Process run(Path folder, Path logs) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(INSTALL.resolve("bin/client").toString(), "package", "-o", "out.zip")
                .directory(folder.toFile()).redirectErrorStream(true);
        // `normalize` removes the `../` steps, giving a plain path for PATH.
        Path stubs = INSTALL.resolve("../../../stubs/dotnet").normalize();
        // Placed first on PATH, so the stub's dotnet is found before any installed one.
        builder.environment().put("PATH", stubs + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("CLIENT_JAVA_OPTS", "-Dlog4j.dir=" + logs);
        return builder.start();
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
