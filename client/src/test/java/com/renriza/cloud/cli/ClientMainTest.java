/*
 * Drives ClientMain.run in this JVM and checks exit codes and console text for the help, version,
 * package, arguments and progress actions. The BeforeEach method sends System.out and System.err
 * into one shared buffer. The AfterEach method puts back the original streams and the user.dir
 * value that were read when the test instance was built, since packaging tests point user.dir at a
 * temporary project. Each call of run clears the buffer first, so an assertion sees only the
 * latest run's output. The live progress test also starts the install root's analyzer script as
 * child processes and polls it over JMX.
 */
package com.renriza.cloud.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renriza.cloud.cli.command.ProgressCommand;
import com.renriza.cloud.shared.bean.ScaProgressBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client's main in-process for the local actions.
 */
class ClientMainTest {

    @TempDir
    Path dir;

    /**
     * Read at construction, before capture() replaces the streams, so restore() can reinstate the
     * originals.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * Saved because some tests move user.dir to a temporary project that the package action reads
     * from.
     */
    private final String userDir = System.getProperty("user.dir");
    private ByteArrayOutputStream captured;

    @BeforeEach
    void capture() {
        captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(captured, true));
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setErr(err);
        System.setProperty("user.dir", userDir);
    }

    /**
     * Resetting first leaves captured holding only this run's text; the value returned is the exit
     * code, 0 on success and 1 on any refusal these tests check.
     */
    private int run(String... args) {
        captured.reset();
        return ClientMain.run(args);
    }

    /**
     * Names come back in zip order; toList collects them before try-with-resources closes the
     * file.
     */
    private List<String> entries(Path zip) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            return zipFile.stream().map(ZipEntry::getName).toList();
        }
    }

    @Test
    void helpListsCommandsOrOneCommandAndRefusesAnUnknownOne() {
        assertEquals(0, run("-h"));
        assertTrue(captured.toString().contains("Commands:"), captured.toString());
        assertEquals(0, run("-h", "package"));
        assertTrue(captured.toString().contains("--build-tool"), captured.toString());
        // An unknown command name after -h is an error with exit code 1, not a fallback to the
        // general help.
        assertEquals(1, run("-h", "nosuch"));
        assertTrue(captured.toString().contains("Unrecognized argument found: 'nosuch'"), captured.toString());
    }

    @Test
    void versionStandsAlone() {
        assertEquals(0, run("--version"));
        assertTrue(captured.toString().contains("version:  24.4.0"), captured.toString());
        // -v must be the only argument, so adding -url makes the run fail with exit code 1.
        assertEquals(1, run("-v", "-url", "http://127.0.0.1:1"));
        assertTrue(captured.toString().contains("Too many arguments"), captured.toString());
    }

    @Test
    void packageWithoutBuildToolZipsSourcesMinusExcluded() throws IOException {
        Path project = Files.createDirectories(dir.resolve("web"));
        Files.writeString(project.resolve("app.js"), "console.log(1);\n");
        Files.writeString(project.resolve("index.php"), "<?php echo 1;\n");
        Files.createDirectories(project.resolve("skip"));
        Files.writeString(project.resolve("skip/old.js"), "var x;\n");
        // The package action reads the project from user.dir, which restore() puts back after the
        // test.
        System.setProperty("user.dir", project.toString());

        // -bt none packages the files as they are; the -o value gets .zip appended, so "out"
        // becomes out.zip below; the -exclude glob drops skip/old.js.
        assertEquals(0, run("package", "-bt", "none", "-o", dir.resolve("out").toString(), "-exclude", "skip/*"), captured.toString());

        List<String> entries = entries(dir.resolve("out.zip"));
        // Sources sit under Src/ followed by the project folder name, here web.
        assertTrue(entries.contains("Src/web/app.js"), entries.toString());
        assertTrue(entries.contains("Src/web/index.php"), entries.toString());
        assertTrue(entries.contains("metadata"), entries.toString());
        assertFalse(entries.stream().anyMatch(e -> e.endsWith("old.js")), entries.toString());
    }

    @Test
    void packageDetectsMavenAndAddsDependencyJars() throws IOException {
        Path project = Files.createDirectories(dir.resolve("app"));
        Files.writeString(project.resolve("pom.xml"), """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>t</groupId><artifactId>app</artifactId><version>1</version>
                  <properties><maven.compiler.source>17</maven.compiler.source><maven.compiler.target>17</maven.compiler.target></properties>
                  <dependencies>
                    <dependency><groupId>commons-cli</groupId><artifactId>commons-cli</artifactId><version>1.11.0</version></dependency>
                  </dependencies>
                </project>
                """);
        Path source = Files.createDirectories(project.resolve("src/main/java/t"));
        Files.writeString(source.resolve("App.java"), "package t; public class App { }\n");
        System.setProperty("user.dir", project.toString());

        // With no -bt given, the pom.xml leads the action to Maven, which must resolve commons-cli
        // for the Libs/ entry; an -o that already ends in .zip is kept as it is.
        assertEquals(0, run("package", "-o", dir.resolve("maven.zip").toString()), captured.toString());

        List<String> entries = entries(dir.resolve("maven.zip"));
        assertTrue(entries.stream().anyMatch(e -> e.startsWith("Src/") && e.endsWith("t/App.java")), entries.toString());
        assertTrue(entries.stream().anyMatch(e -> e.startsWith("Libs/") && e.endsWith("commons-cli-1.11.0.jar")), entries.toString());
    }

    @Test
    void argumentsWritesTheSettingsFile() throws IOException {
        // The action prints a deprecation notice yet still exits 0, writing the -targs and -sargs
        // values into fortify-sca.settings inside the -pf folder.
        assertEquals(0, run("arguments", "-pf", dir.toString(), "-targs", "-Dfoo=1", "-sargs", "-Xmx1G"));
        assertTrue(captured.toString().contains("deprecated"), captured.toString());
        String settings = Files.readString(dir.resolve("fortify-sca.settings"));
        assertTrue(settings.contains("-Dfoo=1") && settings.contains("-Xmx1G"), settings);
    }

    @Test
    void progressPrintsTheAnalyzersFiguresReadOverJmx() throws Exception {
        // The client reads the JMX port from this property; a port that was just freed has no
        // listener, so the first progress call fails.
        System.setProperty("sca_jmx_port", String.valueOf(RemoteJobsTest.freePort()));
        Path sca = Path.of(System.getProperty("com.renriza.InstallRoot"), "bin", "sourceanalyzer");
        Process scan = null;
        try {
            assertEquals(1, run("progress"));
            assertTrue(captured.toString().contains("Error establishing JXM connection to SCA instance"), captured.toString());

            // The analyzer stand-in translates two files, then scans them in 20 s (10 s a file) with JMX on that port.
            Files.writeString(dir.resolve("App.java"), "class App {\n}\n");
            Files.writeString(dir.resolve("Lib.java"), "class Lib {\n}\n");
            String root = dir.resolve("root").toString();
            // The first run translates the two files under build id p with its own project root,
            // so the scan below finds them.
            ProcessBuilder translate = new ProcessBuilder(sca.toString(), "-project-root", root, "-b", "p", "App.java", "Lib.java");
            assertEquals(0, translate.directory(dir.toFile()).inheritIO().start().waitFor());
            ProcessBuilder builder = new ProcessBuilder(sca.toString(), "-project-root", root, "-b", "p", "-scan", "-f", "p.fpr")
                    .directory(dir.toFile()).inheritIO();
            builder.environment().put("SCA_STUB_SCAN_SECONDS", "20");
            builder.environment().put("SCA_STUB_JMX_PORT", System.getProperty("sca_jmx_port"));
            scan = builder.start();
            // Each run resets captured, so both the loop check and the assertions below see only
            // the latest progress output; the loop ends when one of the two files is done, or
            // after 120 polls of 500 ms, about a minute.
            for (int i = 0; i < 120 && !captured.toString().contains("1 files processed"); i++) {
                Thread.sleep(500);
                run("progress");
            }
            String printed = captured.toString();
            // 50.00% follows from one of the two translated files being processed.
            assertTrue(printed.contains("SCA JMX progress:") && printed.contains("Done: 50.00[%]")
                    && printed.contains("Phase: Analyzing files") && printed.contains("1 files processed,  1 remaining"), printed);
        } finally {
            // Done even when an assertion fails, so later tests start with no port property and no
            // scan process left running.
            System.clearProperty("sca_jmx_port");
            if (scan != null) {
                scan.destroy();
            }
        }
    }

    @Test
    void progressShowsAQuestionMarkForACountNotKnownYet() {
        // The analysis has started but no counts are set, so both printers must show ? for the
        // processed and remaining counts.
        ScaProgressBean bean = new ScaProgressBean();
        bean.setAnalysisHasStarted(true);
        bean.setCurrentPhaseUnits("files");
        ProgressCommand.printProgress(bean);
        ProgressCommand.printProgressLive(bean);
        // The first printer ends its line with a newline and the live one does not, hence contains
        // for one and endsWith for the other.
        assertTrue(captured.toString().contains("  ? files processed,  ? remaining\n")
                && captured.toString().endsWith("  ? files processed,  ? remaining"), captured.toString());
    }

    @Test
    void unrecognizedArgumentAfterAnActionIsRefused() {
        // An unknown option after an action is refused with exit code 1 rather than ignored.
        assertEquals(1, run("package", "-bt", "none", "-nosuch"));
        assertTrue(captured.toString().contains("Unrecognized argument found: '-nosuch'"), captured.toString());
    }
}
