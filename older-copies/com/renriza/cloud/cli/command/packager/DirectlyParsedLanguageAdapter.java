/*
 * Builds a scan specification for the working directory without running a build tool. It first
 * warns when package.json or composer.json exists but the matching module folder is missing or
 * empty. It then probes the directory tree for PHP, Java, Ruby and Python source extensions and
 * attaches the matching language properties to one Project rooted at that directory. Extra
 * arguments come from a settings file in the directory when present, and
 * buildScaTranslationProperties adds default translation properties. The project is then added to
 * an existing or new specification and saved to the spec file path.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.cli.util.PythonHandler;
import com.renriza.cloud.projectpackager.ScaArgsSettingsFileHandler;
import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.DirectoryPatternDependency;
import com.renriza.cloud.projectpackager.dependency.FileDependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.spec.properties.JavaProperties;
import com.renriza.cloud.projectpackager.spec.properties.PythonProperties;
import com.renriza.cloud.projectpackager.spec.properties.RubyProperties;
import com.renriza.util.FileUtil;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DirectlyParsedLanguageAdapter extends SpecificationBuilderAdapter {
    /**
     * These four options come from the constructor: the three Python values feed PythonHandler in
     * collectPythonProperties, and phpVersion becomes a -php-version translation argument only
     * when it is not null.
     */
    private String pythonVirtualEnvPath;
    private String pythonVersion;
    private String pythonRequirementsFile;
    private String phpVersion;

    public DirectlyParsedLanguageAdapter(String specFilePath, boolean showOutput,
                                         String pythonVirtualEnvPath,
                                         String pythonVersion,
                                         String pythonRequirementsFile,
                                         String phpVersion) {
        super(specFilePath, showOutput);
        this.pythonVirtualEnvPath = pythonVirtualEnvPath;
        this.pythonVersion = pythonVersion;
        this.pythonRequirementsFile = pythonRequirementsFile;
        this.phpVersion = phpVersion;
    }

    @Override
    public void generateSpecification() throws Exception {
        // The working directory is the project root; every existence check, tree walk and the
        // Project root below are based on it.
        File currentDir = new File(System.getProperty("user.dir"));
        // check if node modules exist
        File nodeModules = new File(currentDir, "node_modules");
        File packageJson = new File(currentDir, "package.json");
        if (FileUtil.isExistingFile(packageJson)) {
            // A module folder that is missing or has no entries counts as not restored; this only
            // prints and logs a warning, and generation continues.
            if (!FileUtil.isExistingDirectory(nodeModules) || FileUtil.listFiles(nodeModules).length == 0) {
                System.out.println("Warning: It looks like dependent modules have not been restored.");
                log.warn("It looks like dependent modules have not been restored.");
            }
        }
        // check if vendor modules exist
        File vendor = new File(currentDir, "vendor");
        File composerJson = new File(currentDir, "composer.json");
        if (FileUtil.isExistingFile(composerJson)){
            if (!FileUtil.isExistingDirectory(vendor) || FileUtil.listFiles(vendor).length == 0) {
                System.out.println("Warning: It looks like dependent modules have not been restored.");
                log.warn("It looks like dependent modules have not been restored.");
            }
        }

        ParsedSpecification specification;
        Project project = new Project();
        project.setRoot(currentDir.getAbsolutePath());
        // source files
        Set<String> filesToScan = new HashSet<>();
        filesToScan.add(currentDir.getAbsolutePath());
        // php.ini
        if (containsFileExtension(currentDir, Technology.PHP.getSourceExtensions().toArray(new String[0]))) {
            // php.ini is only looked for in the folder of the php executable found on PATH; if
            // there is none, or no php.ini there, nothing is added.
            File phpInstallDir = SystemUtil.findExecutableDir(System.getenv("PATH"), "php");
            if (phpInstallDir != null) {
                File phpIni = new File(phpInstallDir, "php.ini");
                if (FileUtil.isExistingFile(phpIni)) {
                    filesToScan.add(phpIni.getAbsolutePath());
                }
            }
        }
        // java dependencies
        if (containsFileExtension(currentDir, Technology.JAVA.getSourceExtensions().toArray(new String[0]))) {
            JavaProperties javaProperties = new JavaProperties();
            List<Dependency> jars = new ArrayList<>();
            // Every regular file whose name ends in .jar in any letter case, for example
            // lib/Util.JAR in a nested folder, becomes a class path entry.
            Files.walkFileTree(currentDir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    if (!attrs.isDirectory() && path.getFileName().toString().toLowerCase().endsWith(".jar")) {
                        jars.add(new FileDependency(path.toString()));
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            javaProperties.setClassPathEntries(jars);
            project.addLanguageProperties(javaProperties);
        }
        // Gem dependencies
        if (containsFileExtension(currentDir, Technology.RUBY.getSourceExtensions().toArray(new String[0]))) {
            RubyProperties rubyProperties = new RubyProperties();
            // Each non-empty gems folder reported by getGemPaths becomes a directory dependency
            // with empty include and exclude lists.
            rubyProperties.setGemPaths(getGemPaths().stream().map(path->new DirectoryPatternDependency(path, Collections.emptyList(), Collections.emptyList())).collect(Collectors.toList()));
            project.addLanguageProperties(rubyProperties);
        }
        // Python dependencies and python.path
        if (containsFileExtension(currentDir, Technology.PYTHON.getSourceExtensions().toArray(new String[0]))) {
            PythonProperties props = collectPythonProperties();
            project.addLanguageProperties(props);
            // The same site-packages paths used as Python path entries are also set as the
            // project's excluded paths; the null check covers properties whose entries were never
            // set because no interpreter was found.
            if (props.getPythonPathEntries() != null) {
                project.setExcluded(props.getPythonPathEntries().stream().map(Dependency::getPath).collect(Collectors.toList()));
            }
        }
        project.setSourceFiles(filesToScan);

        File output = new File(getSpecFilePath());
        // An existing specification at the output path is loaded so this project is added to it;
        // otherwise a new one is created.
        specification = SpecificationAdapter.getSpecificationOrCreateNew(output);

        File scaArgsPropertyFile = new File(currentDir, "fortify-sca.settings");
        // Translation arguments from the settings file go to the project and scan arguments to the
        // specification; an IOException while parsing only logs a warning and both are skipped.
        if (scaArgsPropertyFile.isFile()) {
            try {
                ScaArgsSettingsFileHandler.ScaArguments props = ScaArgsSettingsFileHandler.parseScaAdditionalArgumentsFromFile(
                        scaArgsPropertyFile
                );
                project.setAdditionalTranslationArgs(props.getTranslationArgs());
                specification.addScanArguments(props.getScanArgs());

            } catch (IOException e) {
                log.warn(
                        "Ignore additional SCA arguments from " + currentDir +
                                ".\n" + scaArgsPropertyFile.getAbsolutePath() + " parsed with errors.", e
                );
            }
        }
        // The project's arguments are copied into a new list so defaults can be added to it; a
        // null list from the project simply leaves it empty.
        List<String> customSpecifiedTranslationArgs = new ArrayList<>();
        if (project.getAdditionalTranslationArgs() != null) {
            customSpecifiedTranslationArgs.addAll(project.getAdditionalTranslationArgs());
        }
        // The defaults are added to this list, which then replaces the project's translation
        // arguments before the project joins the specification.
        buildScaTranslationProperties(currentDir, customSpecifiedTranslationArgs);
        project.setAdditionalTranslationArgs(customSpecifiedTranslationArgs);
        specification.addProject(project);

        try {
            // A save failure is rethrown with the directory named in the message and the original
            // exception kept as the cause.
            SpecificationAdapter.saveSpecification(specification, output);
        } catch (Exception ex) {
            throw new Exception("Couldn't create a specification for " + currentDir, ex);
        }
    }


    /**
     * Runs in two stages, each of which tolerates ExecutionException: find the interpreter, record
     * its version and install requirements, then ask that interpreter for its site-packages
     * folders. If the first call fails, pythonInfo stays null and the second stage is skipped. A
     * failure in either stage sets a flag that prints one console warning. Partly filled
     * properties are still returned, never null.
     */
    private PythonProperties collectPythonProperties() {
        boolean exception = false;
        PythonHandler pythonHandler = new PythonHandler(log, "cloudscan", pythonRequirementsFile);
        PythonHandler.PythonInfo pythonInfo = null;
        PythonProperties pythonProperties = new PythonProperties();
        try {
            pythonInfo = pythonHandler.collectPythonInfo(pythonVirtualEnvPath, pythonVersion);
            // The version is stored before installing requirements, so it survives a failed
            // install.
            pythonProperties.setPythonVersion(String.valueOf(pythonInfo.getVersion()));
            pythonHandler.installDependenciesFromRequirements(pythonInfo.getPythonExe());
        } catch (PythonHandler.ExecutionException e) {
            exception = true;
            log.warn("Exception collecting python dependencies.", e);
        }
        if (pythonInfo != null) {
            try {
                // Each site-packages folder becomes a dependency restricted to Python source
                // extensions.
                List<Dependency> pythonPath = pythonHandler.detectSitePackagesFolder(pythonInfo.getPythonExe())
                        .stream()
                        .map(folder ->
                                new DirectoryPatternDependency(folder,
                                        Technology.PYTHON.getSourceExtensions(),
                                        Collections.emptyList())
                        )
                        .collect(Collectors.toList());
                pythonProperties.setPythonPathEntries(pythonPath);
            } catch (PythonHandler.ExecutionException e) {
                exception = true;
                log.warn("Exception collecting python dependencies.", e);
            }
        }

        if (exception) {
            System.out.println("Warning: Python dependencies collecting finished with errors. Scan result might be incomplete. See log for details.");
        }
        return pythonProperties;
    }

    /**
     * The command is split on whitespace, so "npm install --production" becomes three arguments;
     * on Windows it is prefixed with the comspec shell and /C. A failure to run is only logged;
     * exitCode then stays 0, so only stdout is logged.
     */
    private void installModules(String cmd) {
        String message = String.format("Executing '%s' to restore dependent packages...", cmd);
        System.out.println(message);
        log.info(message);
        List<String> commands = new ArrayList<>();
        if (SystemUtil.isWindows()) {
            commands.add(System.getenv("comspec"));
            commands.add("/C");
        }
        commands.addAll(Arrays.asList(cmd.split("\\s+")));
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[]{}), isShowOutput());
        int exitCode = 0;
        try {
            String currentDir = System.getProperty("user.dir");
            pr.setWorkDir(new File(currentDir));
            exitCode = pr.execute();
        } catch (Exception ex) {
            log.warn("Failed to restore dependent modules", ex);
        }
        log.info(System.lineSeparator() + pr.getStdOut());
        if (exitCode != 0) {
            log.warn(pr.getStdErr());
        }
    }

    /**
     * Runs "gem env gempath" in the working directory and splits its trimmed output on
     * File.pathSeparator (";" on Windows, ":" elsewhere). For "/opt/gems:/usr/gems", each entry's
     * gems subfolder is kept only if it exists and has entries. The LinkedHashSet keeps the
     * reported order and drops duplicates. A thrown exception forces exitCode to 1, so stderr is
     * logged and an empty set is returned.
     */
    private Set<String> getGemPaths() {
        List<String> commands = new ArrayList<>();
        if (SystemUtil.isWindows()) {
            commands.add(System.getenv("comspec"));
            commands.add("/C");
        }
        commands.addAll(Arrays.asList("gem", "env", "gempath"));
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[]{}), isShowOutput());
        int exitCode = 0;
        try {
            String currentDir = System.getProperty("user.dir");
            pr.setWorkDir(new File(currentDir));
            exitCode = pr.execute();
        } catch (Exception ex) {
            exitCode = 1;
            log.warn("Failed to run 'gem env gempath'", ex);
        }
        Set<String> gemPaths = new LinkedHashSet<>();
        if (exitCode != 0) {
            log.warn(pr.getStdErr());
        } else {
            for (String gemPath : pr.getStdOut().trim().split(File.pathSeparator)) {
                File gemDir = new File(gemPath, "gems");
                if (FileUtil.isExistingDirectory(gemDir) && FileUtil.listFiles(gemDir).length > 0) {
                    gemPaths.add(gemDir.getAbsolutePath());
                }
            }
        }
        return gemPaths;
    }

    /**
     * The DOM modeling property is always requested. -php-version is added only when configured,
     * the .inc-as-PHP mapping only when PHP sources exist, and -source-base-dir "./" only when
     * ColdFusion sources exist. The list passed in is changed in place and also returned.
     */
    private List<String> buildScaTranslationProperties(File currentDir, List<String> translationArgs) {
        ScaArgsUtil.updateSCAPropertyIfNotSet(null, "-Dcom.fortify.sca.EnableDOMModeling", "true", translationArgs);
        if (phpVersion != null) {
            ScaArgsUtil.updateSCAPropertyIfNotSet("-php-version", null, phpVersion, translationArgs);
        }
        if (containsFileExtension(currentDir, Technology.PHP.getSourceExtensions().toArray(new String[0]))) {
            ScaArgsUtil.updateSCAPropertyIfNotSet(null, "-Dcom.fortify.sca.fileextensions.inc", "PHP", translationArgs);
        }
        if (containsFileExtension(currentDir, Technology.COLD_FUSION.getSourceExtensions().toArray(new String[0]))) {
            ScaArgsUtil.updateSCAPropertyIfNotSet("-source-base-dir", null, "./", translationArgs);
        }
        return translationArgs;
    }

    /**
     * Depth-first search: a directory matches if any descendant matches, and a file matches if its
     * extension equals one of the given ones ignoring case, so Index.PHP matches "php". A null
     * file, a null or empty extension array, or a file with no extension gives false.
     */
    private boolean containsFileExtension(File file, String[] extensions) {
        if (file==null || extensions==null || extensions.length==0) {
            return false;
        }
        if (FileUtil.isExistingDirectory(file)){
            for (File child : FileUtil.listFiles(file)) {
                boolean contains = containsFileExtension(child, extensions);
                if (contains) {
                    return true;
                }
            }
            return false;
        }else{
            List<String> extensionList = new ArrayList<>();
            for (String extension : extensions) {
                extensionList.add(extension.toLowerCase());
            }
            if (FileUtil.getExtension(file)!=null) {
                return extensionList.contains(FileUtil.getExtension(file).toLowerCase());
            } else {
                return false;
            }
        }
    }

}
