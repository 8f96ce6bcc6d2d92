/*
 * Prepares a translation-and-scan job from a project package that a subclass supplies. execute
 * fills the shared jobStartData with the package file, job type and client version, then reads the
 * package's metadata and sets COBOL and .NET flags from the projects it lists. These flags are
 * only ever set to true here.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.util.ClientVersionUtil;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.DependencyContainer;
import com.renriza.cloud.projectpackager.spec.properties.DotNetProperties;
import com.renriza.cloud.shared.JobType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Base class of all project package commands. Initializes the job start data from a project package.
 */
public abstract class AbstractProjectPackageCommand extends AbstractDiagnosisCommand {
    /**
     * Compared with lowercased extensions, so "Default.ASPX" counts as an old web file.
     */
    private static final List<String> DOT_NET_OLD_WEB_FILE_EXTENSIONS = Arrays.asList("aspx", "ascx", "asax", "ashx", "asmx", "master", "xaml", "cshtml", "vbhtml", "axml", "razor", "asp");
    
    
    @Override
    public void execute() throws CommandException {
        // Runs the parent setup, including the auth token, before the package is fetched.
        super.execute();
        File file = getProjectPackage();
        if (file == null) {
            throwCommandException("Project package cannot be null");
        }
        jobStartData.setDataFile(file);
        jobStartData.setJobType(JobType.TRANSLATION_AND_SCAN_JOB);
        jobStartData.setScaVersion(ClientVersionUtil.getVersion());
        
        // Reads the metadata inside the same package file just stored, so the flags describe the
        // package the job will send.
        setUpScanCapabilities(file);
    }
    
    /**
     * Gets the project package composed of source files
     * 
     * @throws CommandException
     */
    protected abstract File getProjectPackage() throws CommandException;
    
    /**
     * Sets up scan capabilities from the package metadata
     * 
     * @param packageFile package file
     * @throws CommandException
     */
    private void setUpScanCapabilities(File packageFile) throws CommandException {
        try {
            final ParsedSpecification specification = SpecificationAdapter.parseMetadataFromPackageZip(packageFile);
            setUpCobolCapabilities(specification.getProjects());
            setUpDotnetCapabilities(specification.getProjects());
        } catch (IOException e) {
            throw new CommandException("Error reading metadata from the package to set up scan capabilities.", e);
        }
    }

    private void setUpCobolCapabilities(List<Project> projects) {
        // The language type must equal "cobol" exactly, in lower case.
        if (projects.stream()
                .map(Project::getLanguagePropertyList)
                .flatMap(Collection::stream)
                .map(DependencyContainer::getType)
                .anyMatch(type -> "cobol".equals(type))) {
            log.debug("Set up COBOL project flag for the job request.");
            jobStartData.setIsCobolProject(true);
        }
    }

    private void setUpDotnetCapabilities(List<Project> projects) {
        // Any DotNetProperties entry in any project marks .NET as required for the job.
        final boolean dotNetProjectExists = projects.stream()
                .map(Project::getLanguagePropertyList)
                .flatMap(Collection::stream)
                .anyMatch(i -> i instanceof DotNetProperties);
        if (dotNetProjectExists) {
            log.debug("Set up .NET project flag for the job request.");
            jobStartData.setDotNetRequired(true);
            
            for (Project project : projects) {
                // A project with several .NET property entries counts if any of them asks for the
                // framework ASP.NET translator; with none, the reduce is empty and gives false.
                final boolean useFrameworkAspNetTranslator = project.getLanguagePropertyList().stream()
                        .filter(DotNetProperties.class::isInstance)
                        .map(DotNetProperties.class::cast)
                        .map(DotNetProperties::isUseFrameworkAspNetTranslator)
                        .reduce((r1, r2) -> r1 || r2)
                        .orElse(false);
                
                final boolean oldWebFilesExist = project.getSourceFiles().stream()
                        .map(FilenameUtils::getExtension)
                        .map(String::toLowerCase)
                        .anyMatch(DOT_NET_OLD_WEB_FILE_EXTENSIONS::contains);
                
                // Both conditions must hold in the same project; one project using the translator
                // and another holding .aspx files sets nothing. The loop stops at the first match
                // since the flag cannot change further.
                if (useFrameworkAspNetTranslator && oldWebFilesExist) {
                    log.debug("Set up .NET Web project targeted to .NET Framework flag for the job request.");
                    jobStartData.setDotNetFrameworkWebProject(true);
                    break;
                }
            }
        }
    }
}
