/*
 * Adds Python settings to a project when the current directory holds Python sources.
 * configureProject checks for those sources and then calls collectPythonProperties. That method
 * asks PythonHandler for the interpreter, using the inherited props for the virtual environment
 * path, version, requirements file and skip-build flag. The site-packages folders it finds become
 * both Python path entries and the project's excluded paths. Errors from both phases feed one
 * flag, so a single console warning covers them.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.PythonHandler;
import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.DirectoryPatternDependency;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.spec.properties.PythonProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PythonProjectConfigurator extends LanguageProjectConfigurator {

    /**
     * For Python sources, records the Python version and the site-packages folders (which are also
     * excluded from the sources), installing the requirements first unless the build is skipped.
     */
    @Override
    protected void configureProject(File currentDir, Project project, List<String> translationArguments) {
        if (FileExtensionUtil.containsSourceExtensionOf(currentDir, Technology.getTechnology("python"))) {
            PythonProperties pythonProperties = collectPythonProperties();
            project.addLanguageProperties(pythonProperties);
            // The entries stay null when no interpreter info was obtained or site-packages
            // detection threw, so nothing is excluded in those cases.
            if (pythonProperties.getPythonPathEntries() != null) {
                project.setExcluded(pythonProperties.getPythonPathEntries().stream().map(Dependency::getPath).toList());
            }
        }
    }

    /**
     * Never throws: failures are logged, one console warning is printed, and what was found is
     * returned. If only the requirements install fails, the version and site-packages are still
     * collected.
     */
    private PythonProperties collectPythonProperties() {
        boolean failed = false;
        PythonHandler pythonHandler = new PythonHandler(log, null, props.getProperty(PYTHON_REQUIREMENTS_FILE));
        PythonHandler.PythonInfo pythonInfo = null;
        PythonProperties pythonProperties = new PythonProperties();
        try {
            // If this throws, pythonInfo stays null, so the properties come back with neither
            // version nor path entries.
            pythonInfo = pythonHandler.collectPythonInfo(props.getProperty(PYTHON_VIRTUAL_ENVPATH), props.getProperty(PYTHON_VERSION));
            pythonProperties.setPythonVersion(String.valueOf(pythonInfo.getVersion()));
            // This comes after setPythonVersion, so a failed install still leaves the version
            // recorded.
            pythonHandler.installDependenciesFromRequirements(pythonInfo.getPythonExe(), pythonInfo.isVirtualEnvironment(),
                    Boolean.parseBoolean(props.getProperty(SKIP_BUILD)));
        } catch (PythonHandler.ExecutionException e) {
            failed = true;
            log.warn("Exception collecting python dependencies.", e);
        }
        // Detection needs only the interpreter info, so it also runs after a failed install.
        if (pythonInfo != null) {
            try {
                List<Dependency> pythonPath = new ArrayList<>();
                for (String folder : pythonHandler.detectSitePackagesFolder(pythonInfo.getPythonExe())) {
                    // Each site-packages folder becomes a pattern dependency limited to the Python
                    // source extensions.
                    pythonPath.add(new DirectoryPatternDependency(folder, Technology.getTechnology("python").getSourceExtensions()));
                }
                pythonProperties.setPythonPathEntries(pythonPath);
            } catch (PythonHandler.ExecutionException e) {
                failed = true;
                log.warn("Exception collecting python dependencies.", e);
            }
        }
        // One warning is printed even when both phases failed.
        if (failed) {
            System.out.println("Warning: Python dependencies collecting finished with errors. Scan result might be incomplete. See log for details.");
        }
        return pythonProperties;
    }
}
