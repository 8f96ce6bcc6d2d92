package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.FileDependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.JavaProperties;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the installed Maven to build the project and to describe its modules, then writes one Java
 * project per module. One reactor run does it all:
 * {@code mvn -B [-f <build file>] [build goals] dependency:build-classpath
 * -Dmdep.outputProperty=sc.maven.classpath -DincludeScope=<compile|test>
 * help:effective-pom -Doutput=<temp>/effective-pom.xml}. The classpath goal stores each module's
 * classpath as a model property, so the effective POMs, written after it, carry the classpath
 * beside the module's source and build folders.
 */
public class MavenAdapter extends BuildSystemAdapter {
    private static final String CLASSPATH_PROPERTY = "sc.maven.classpath";

    public MavenAdapter(String specFilePath, boolean showOutput, String buildFileName, boolean includeTests, boolean skipBuild,
                        List<String> customUserBuildCommand, boolean openSourceScan, String currentDir) {
        super(specFilePath, showOutput, buildFileName, includeTests, skipBuild, customUserBuildCommand, openSourceScan, currentDir);
    }

    @Override
    protected void generateSpecificationWithBuildTool() throws Exception {
        Path workDir = Files.createTempDirectory("sc_maven");
        try {
            File effectivePom = new File(workDir.toFile(), "effective-pom.xml");
            runMaven(effectivePom);
            ParsedSpecification specification = new ParsedSpecification();
            for (Project project : readProjects(effectivePom)) {
                specification.addProject(project);
            }
            SpecificationAdapter.saveSpecification(specification, new File(getSpecFilePath()));
        } finally {
            FileUtils.deleteQuietly(workDir.toFile());
        }
    }

    private void runMaven(File effectivePom) throws Exception {
        List<String> commands = new ArrayList<>();
        commands.add(SystemUtil.isWindows() ? "mvn.cmd" : "mvn");
        commands.add("-B");
        if (getBuildFileName() != null) {
            commands.add("-f");
            commands.add(getBuildFileName());
        }
        if (isSkipBuild()) {
            log.info("Project build skipped.");
        } else if (!getCustomBuildCommands().isEmpty()) {
            log.info(String.format("Start Maven build with custom options: [%s]", String.join(", ", getCustomBuildCommands())));
            commands.addAll(getCustomBuildCommands());
        } else {
            // Compiling lets the classpath of a module resolve its sibling modules in the same run.
            commands.add(isIncludeTests() ? "test-compile" : "compile");
        }
        commands.add("dependency:build-classpath");
        commands.add("-Dmdep.outputProperty=" + CLASSPATH_PROPERTY);
        commands.add("-DincludeScope=" + (isIncludeTests() ? "test" : "compile"));
        commands.add("help:effective-pom");
        commands.add("-Doutput=" + effectivePom.getAbsolutePath());

        log.info("Executing Maven: " + String.join(" ", commands));
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[0]), isShowOutput());
        pr.setWorkDir(new File(getCurrentDir()));
        pr.setEnvironmentVariables(new HashMap<>(System.getenv()));
        int exitCode;
        try {
            exitCode = pr.execute();
        } catch (Exception ex) {
            log.error("Maven was not found. Make sure the mvn command is on PATH.");
            throw ex;
        }
        log.info("Maven execution finished with exit code: " + exitCode);
        if (exitCode != 0) {
            // Maven reports build errors on stdout.
            log.error(pr.getStdOut());
            log.error(pr.getStdErr());
            throw new RuntimeException(String.format("Maven execution failed. Exit code is %d.", exitCode));
        }
    }

    /**
     * One project per module that has an existing source folder (so a parent POM gives none). The
     * module root is the parent of its build folder (by default {@code <basedir>/target}); class
     * path entries are the dependency files, sibling modules' class folders are left out since their
     * sources are projects of their own.
     */
    private List<Project> readProjects(File effectivePom) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(effectivePom).getDocumentElement();
        List<Element> modules = "project".equals(root.getNodeName()) ? List.of(root) : children(root, "project");
        List<Project> projects = new ArrayList<>();
        for (Element module : modules) {
            Element build = child(module, "build");
            List<String> sourceFolders = new ArrayList<>();
            addIfDirectory(sourceFolders, text(build, "sourceDirectory"));
            if (isIncludeTests()) {
                addIfDirectory(sourceFolders, text(build, "testSourceDirectory"));
            }
            if (sourceFolders.isEmpty()) {
                continue;
            }
            List<Dependency> classPath = new ArrayList<>();
            String classPathValue = text(child(module, "properties"), CLASSPATH_PROPERTY);
            if (StringUtils.isNotBlank(classPathValue)) {
                for (String entry : classPathValue.split(Pattern.quote(File.pathSeparator))) {
                    if (new File(entry).isFile()) {
                        classPath.add(new FileDependency(entry));
                    }
                }
            }
            JavaProperties javaProperties = new JavaProperties();
            javaProperties.setClassPathEntries(classPath);

            Project project = new Project();
            project.setName(text(module, "artifactId"));
            project.setRoot(new File(text(build, "directory")).getParentFile().getAbsolutePath());
            project.setSourceFolders(sourceFolders);
            project.addLanguageProperties(javaProperties);
            projects.add(project);
        }
        return projects;
    }

    private static void addIfDirectory(List<String> folders, String folder) {
        if (folder != null && new File(folder).isDirectory()) {
            folders.add(folder);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && name.equals(element.getNodeName())) {
                result.add(element);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    @Override
    protected String getDebrickedBackupLockFileName() {
        // The Debricked CLI writes the lock file itself; there is no backup name to rename from.
        return null;
    }

    @Override
    protected String getDebrickedLockFileName() {
        return "maven.debricked.lock";
    }

    @Override
    protected List<String> getDebrickedExtensions() {
        return List.of();
    }

    @Override
    protected List<String> getDebrickedFileNames() {
        return List.of("maven.debricked.lock", "pom.xml");
    }
}
