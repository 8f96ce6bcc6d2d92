/*
 * Checks the local scan path in two ways. The first test builds a package zip with PackageCreator
 * from a Java and Python project spec and runs the install root's packagescanner launcher on it as
 * a child process. It then reads files.txt and scan.properties back from the result FPR zip, and
 * reads the translation log. The second test hands ScaExecutor a shell script that prints an error
 * and exits 1, plus a one-entry session archive, and expects the script's error text in the thrown
 * ScaCommandException.
 */
package com.renriza.cloud.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renriza.cloud.cli.command.worker.ScaExecutor;
import com.renriza.cloud.cli.exceptions.ScaCommandException;
import com.renriza.cloud.projectpackager.PackageCreator;
import com.renriza.cloud.projectpackager.dependency.DirectoryPatternDependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.properties.PythonProperties;
import com.renriza.cloud.shared.JobType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local scans through the analyzer stand-in of the install root (bin/sourceanalyzer), and the
 * executor's failure path.
 */
class PackageScannerTest {

	@TempDir
	Path tmp;

	@Test
	void scansPackageOfJavaAndPythonProject() throws Exception {
		Path project = tmp.resolve("demo");
		write(project.resolve("src/main/java/demo/App.java"), "package demo;\n\npublic class App {\n}\n");
		write(project.resolve("scripts/tool.py"), "import sys\nprint(sys.argv)");
		Project spec = new Project();
		spec.setName("demo");
		spec.setRoot(project.toString());
		PythonProperties python = new PythonProperties();
		python.setPythonVersion("3");
		// The Python path is a directory-pattern dependency on the site-packages folder, matching
		// py files; write returns the file, so getParent gives that folder.
		python.setPythonPathEntries(List.of(new DirectoryPatternDependency(
				write(tmp.resolve("venv/site-packages/lib.py"), "X = 1\n").getParent().toString(), List.of("py"))));
		spec.addLanguageProperties(python);
		ParsedSpecification specification = new ParsedSpecification();
		specification.addProject(spec);
		File packageZip = tmp.resolve("package.zip").toFile();
		// generatePayload writes the whole package to packageZip, which the launcher then takes
		// through --package.
		new PackageCreator(false).generatePayload(specification, packageZip);

		// A working directory that already exists keeps the files it held.
		Path notes = write(tmp.resolve("work/notes.txt"), "mine");
		// PackageScanner ends with System.exit, so it runs as the install root's launcher
		Path installRoot = Paths.get(System.getProperty("com.renriza.InstallRoot"));
		Path fpr = tmp.resolve("out/out.fpr");
		ProcessBuilder builder = new ProcessBuilder(installRoot.resolve("bin/packagescanner").toString(),
				"--package", packageZip.toString(), "--fpr", fpr.toString(), "-b", "scanner-test",
				"--working-dir", tmp.resolve("work").toString(), "--sca-translation-log", tmp.resolve("translation.log").toString());
		// log4j.dir comes from the test JVM's own property when it is set, otherwise from a log
		// folder under the temporary directory.
		builder.environment().put("PACKAGESCANNER_JAVA_OPTS",
				"-Dlog4j.dir=" + System.getProperty("log4j.dir", tmp.resolve("log").toString()));
		// With stderr merged into stdout, the output is read to its end before waitFor, so the
		// child cannot block on a full pipe; that text is the failure message of the exit-code
		// check.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
		assertEquals(0, process.exitValue(), output);
		assertTrue(Files.exists(notes));

		Map<String, Long> files = new TreeMap<>();
		Properties summary = new Properties();
		try (ZipFile zip = new ZipFile(fpr.toFile())) {
			// Each line of files.txt is a number, a tab, then the packaged path; the TreeMap is
			// compared by content with the expected map.
			for (String line : new String(zip.getInputStream(zip.getEntry("files.txt")).readAllBytes(),
					StandardCharsets.UTF_8).split("\n")) {
				String[] parts = line.split("\t");
				files.put(parts[1], Long.parseLong(parts[0]));
			}
			summary.load(zip.getInputStream(zip.getEntry("scan.properties")));
		}
		// The expected 2 and 4 equal the line counts of tool.py and App.java as written above, and
		// the site-packages lib.py is not listed.
		assertEquals(Map.of("Src/demo/scripts/tool.py", 2L, "Src/demo/src/main/java/demo/App.java", 4L), files);
		assertEquals("scanner-test", summary.getProperty("buildId"));
		// The analyzer translated with the package's Python path and the Python version.
		assertTrue(Pattern.compile("-python-path Libs/python/[^/ ]+ -python-version 3 ")
				.matcher(Files.readString(tmp.resolve("translation.log"))).find());
	}

	@Test
	void analyzerFailureEndsInScaCommandException() throws Exception {
		// setExecutable must succeed, or the executor could not start the script.
		Path sca = write(tmp.resolve("failing-sca"), "#!/bin/sh\necho 'analysis failed' >&2\nexit 1\n");
		assertTrue(sca.toFile().setExecutable(true));
		Path mbs = tmp.resolve("session.mbs");
		// A session archive with one b1.scasession entry is the session input handed to
		// executeScaCommands.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mbs))) {
			zip.putNextEntry(new ZipEntry("b1.scasession"));
			new ByteArrayInputStream("version=1\n".getBytes(StandardCharsets.UTF_8)).transferTo(zip);
			zip.closeEntry();
		}
		PackageScanner.ListenerStub listener = new PackageScanner.ListenerStub();
		// The script's path goes where the analyzer executable would, and one ListenerStub fills
		// both listener arguments.
		ScaExecutor executor = new ScaExecutor(null, sca.toString(), listener, listener, 5000, false);
		File log = tmp.resolve("scan.log").toFile();

		// The same log file is passed for both log arguments; the exception message must carry the
		// text the script wrote to stderr.
		ScaCommandException e = assertThrows(ScaCommandException.class, () -> executor.executeScaCommands(
				tmp.toFile(), mbs.toFile(), log, log, tmp.resolve("scan.fpr").toFile(), null, null, JobType.SCAN_JOB));
		assertTrue(e.getMessage().contains("analysis failed"), e.getMessage());
	}

	/**
	 * Creates the parent folders first and returns the written path, so callers can chain
	 * getParent on it.
	 */
	private static Path write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}
}
