package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of every packager: the subclass writes the scan specification to the spec file; this class
 * adds the command-line translation arguments to it and, for an open-source scan, runs the
 * Debricked CLI and collects the files for the Debricked scan.
 */
public abstract class SpecificationBuilderAdapter {
    protected Log log = LogFactory.getLog(getClass());

    private final String specFilePath;
    private final boolean showOutput;
    private final String currentDir;
    private String debrickedCliPath;
    private List<String> debrickedFiles;

    protected SpecificationBuilderAdapter(String specFilePath, boolean showOutput, String currentDir) {
        this.specFilePath = specFilePath;
        this.showOutput = showOutput;
        this.currentDir = currentDir;
    }

    /**
     * Scan arguments are not written into the specification; the parameter is kept for the
     * caller's signature.
     */
    public void generateSpecification(List<String> translationArgs, List<String> scanArgs, String buildToolName) throws Exception {
        log.info("Generating the scan specification, build tool: " + buildToolName);
        doGenerateSpecification(translationArgs);
        recordTranslationArguments(translationArgs);
        if (debrickedCliPath != null) {
            runDebrickedCli();
            debrickedFiles = runScanCentralDebrickedIntegration();
        }
    }

    protected abstract void doGenerateSpecification(List<String> translationArgs) throws Exception;

    /**
     * Returns the files for the Debricked scan, found after the Debricked CLI ran.
     */
    protected abstract List<String> runScanCentralDebrickedIntegration();

    /**
     * Appends the command-line translation arguments to those of every project, so that they come
     * after the defaults and settings-file arguments that the packager set.
     */
    private void recordTranslationArguments(List<String> translationArgs) throws IOException {
        if (translationArgs == null || translationArgs.isEmpty()) {
            return;
        }
        File specFile = new File(specFilePath);
        ParsedSpecification specification = SpecificationAdapter.getUnvalidatedSpecification(specFile);
        for (Project project : specification.getProjects()) {
            List<String> args = new ArrayList<>();
            if (project.getAdditionalTranslationArgs() != null) {
                args.addAll(project.getAdditionalTranslationArgs());
            }
            args.addAll(translationArgs);
            project.setAdditionalTranslationArgs(args);
        }
        SpecificationAdapter.saveSpecification(specification, specFile);
    }

    /**
     * Runs "<cli> resolve <currentDir>", which writes lock files next to the manifests it finds.
     * A failure only warns: the files that exist are still collected.
     */
    private void runDebrickedCli() {
        String[] command = {debrickedCliPath, "resolve", currentDir};
        log.info("Running the Debricked CLI: " + String.join(" ", command));
        ProcessRunner runner = new ProcessRunner(command, showOutput);
        runner.setWorkDir(new File(currentDir));
        runner.setEnvironmentVariables(new HashMap<>(System.getenv()));
        try {
            int exitCode = runner.execute();
            if (exitCode != 0) {
                String message = "Debricked CLI finished with exit code " + exitCode + ". Open source scan results might be incomplete.";
                System.out.println("Warning: " + message);
                log.warn(message + System.lineSeparator() + runner.getStdErr());
            }
        } catch (IOException e) {
            String message = "Unable to run the Debricked CLI. Open source scan results might be incomplete.";
            System.out.println("Warning: " + message);
            log.warn(message, e);
        }
    }

    protected void logAndThrowException(String message) throws Exception {
        log.error(message);
        throw new Exception(message);
    }

    public void setDebrickedCliPath(String debrickedCliPath) {
        this.debrickedCliPath = debrickedCliPath;
    }

    /**
     * Null unless an open-source scan ran.
     */
    public List<String> getDebrickedFiles() {
        return debrickedFiles;
    }

    public String getSpecFilePath() {
        return specFilePath;
    }

    public boolean isShowOutput() {
        return showOutput;
    }

    public String getCurrentDir() {
        return currentDir;
    }
}
