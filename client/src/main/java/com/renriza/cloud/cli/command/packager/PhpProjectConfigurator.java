package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PhpProjectConfigurator extends LanguageProjectConfigurator {

    /**
     * Warns when composer.json exists but vendor/ was not restored, and adds the php.ini that lies
     * beside the php executable on PATH to the sources. Without php on PATH nothing is added.
     */
    @Override
    protected void configureProject(File currentDir, Project project, List<String> translationArguments) {
        if (new File(currentDir, "composer.json").isFile()) {
            File[] vendorFiles = new File(currentDir, "vendor").listFiles();
            if (vendorFiles == null || vendorFiles.length == 0) {
                System.out.println("Warning: It looks like dependent modules have not been restored.");
                log.warn("It looks like dependent modules have not been restored.");
            }
        }
        if (FileExtensionUtil.containsSourceExtensionOf(currentDir, Technology.getTechnology("php"))) {
            File phpIni = findPhpIni();
            if (phpIni != null) {
                List<String> sourceFiles = new ArrayList<>();
                if (project.getSourceFiles() != null) {
                    sourceFiles.addAll(project.getSourceFiles());
                }
                sourceFiles.add(phpIni.getAbsolutePath());
                project.setSourceFiles(sourceFiles);
            }
        }
    }

    // The first php executable on PATH decides; null when there is none or no php.ini beside it.
    private File findPhpIni() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        String phpName = SystemUtil.isWindows() ? "php.exe" : "php";
        for (String dir : path.split(Pattern.quote(File.pathSeparator))) {
            File php = new File(dir, phpName);
            if (php.isFile() && php.canExecute()) {
                File phpIni = new File(dir, "php.ini");
                return phpIni.isFile() ? phpIni : null;
            }
        }
        return null;
    }
}
