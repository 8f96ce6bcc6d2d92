/*
 * Base for per-language steps that run before packaging. configure stores the settings and
 * translation arguments in fields, then calls restoreDependencies and configureProject in that
 * order; both hooks are empty by default. installModules is the shared helper subclasses use to
 * run a package manager command.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LanguageProjectConfigurator {
    /**
     * Keys looked up in the props passed to configure.
     */
    public static final String SHOW_OUTPUT = "showOutput";
    public static final String PYTHON_VIRTUAL_ENVPATH = "pythonVirtualEnvPath";
    public static final String PYTHON_VERSION = "pythonVersion";
    public static final String PYTHON_REQUIREMENTS_FILE = "pythonRequirementsFile";
    public static final String PHP_VERSION = "phpVersion";
	public static final String OPEN_SOURCE_SCAN = "openSourceScan";
	public static final String SKIP_BUILD = "skipBuild";
	
    protected Log log = LogFactory.getLog(getClass());
    protected Properties props;
    protected List<String> translationArguments;

    /**
     * Fields are assigned before the hooks run because installModules reads props; calling
     * installModules without configure first leaves props at its null default.
     */
    public void configure(File currentDir, Project project, Properties props, List<String> translationArguments) throws IOException {
        this.props = props;
        this.translationArguments = translationArguments;
        restoreDependencies(currentDir);
        configureProject(currentDir, project, translationArguments);
    }

    protected void restoreDependencies(File currentDir) throws IOException {

    }

    protected void configureProject(File currentDir, Project project, List<String> translationArguments) throws IOException {

    }

    /**
     * Splits cmd on whitespace, so "npm ci" becomes npm and ci; on Windows it is prefixed with the
     * comspec value and /C so the shell runs it. Output is shown only when showOutput parses as
     * true, so a missing key means false. A launch failure is logged as a warning and nothing is
     * thrown. exitCode then stays 0, so stderr is not logged, while stdout is logged either way.
     */
    protected void installModules(File baseDir, String cmd) {
        String message = String.format("Executing '%s' at '%s' to restore dependencies...", cmd, baseDir.getAbsolutePath());
        System.out.println(message);
        log.info(message);
        List<String> commands = new ArrayList<>();
        //windows? modify commands list
        if (SystemUtil.isWindows()) {
            commands.add(System.getenv("comspec"));
            commands.add("/C");
        }
        commands.addAll(Arrays.asList(cmd.split("\\s+")));
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[0]), Boolean.parseBoolean(props.getProperty(SHOW_OUTPUT)));
        int exitCode = 0;
        try{
            pr.setWorkDir(baseDir);
            exitCode = pr.execute();
        } catch (Exception ex) {
            log.warn("Failed to restore dependent modules", ex);
        }
        log.info(System.lineSeparator() + pr.getStdOut());
        if(exitCode != 0) {
            log.warn(pr.getStdErr());
        }
    }

    /**
     * Default for languages without Debricked support: an empty list.
     */
    protected List<String> generateDebrickedDependencyFiles(File currentDir) {
        return Collections.emptyList();
    }
}
