package com.renriza.cloud.projectpackager.spec.properties.dotnet;

import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.FileDependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.DotNetProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Adds the .NET projects that the build's targets plugin described to the specification. The
 * arguments file is this project's own JSON format:
 * <pre>
 * {"projects": [{"name": "App", "root": "App", "sourceFiles": ["Program.cs"],
 *                "references": ["/abs/lib/Lib.dll"], "useFrameworkAspNetTranslator": false}]}
 * </pre>
 * Only "root" is required. A relative root is resolved against the solution folder, relative
 * source files and references against the project root. Without source files the project gets an
 * empty source-file list; without a name it has none.
 */
public class DotNetProjectGenerator {
    private final File solutionDir;

    /**
     * The open-source flag is not needed here: the adapter collects the Debricked files itself.
     */
    public DotNetProjectGenerator(File solutionDir, boolean openSourceScan) {
        this.solutionDir = solutionDir;
    }

    public void updateSpec(String specFilePath, File argumentsFile) throws Exception {
        if (!argumentsFile.isFile()) {
            throw new Exception(".NET plugin did not write " + argumentsFile.getAbsolutePath());
        }
        File specFile = new File(specFilePath);
        ParsedSpecification specification = SpecificationAdapter.getUnvalidatedSpecificationOrCreateNew(specFile);
        for (JsonNode node : new ObjectMapper().readTree(argumentsFile).path("projects")) {
            File root = resolve(solutionDir, node.path("root").asText());
            Project project = new Project();
            project.setName(node.hasNonNull("name") ? node.get("name").asText() : null);
            project.setRoot(root.getAbsolutePath());
            project.setSourceFiles(paths(root, node.path("sourceFiles")));

            DotNetProperties properties = new DotNetProperties();
            List<Dependency> references = new ArrayList<>();
            for (String reference : paths(root, node.path("references"))) {
                references.add(new FileDependency(reference));
            }
            properties.setReferences(references);
            properties.setUseFrameworkAspNetTranslator(node.path("useFrameworkAspNetTranslator").asBoolean(false));
            project.addLanguageProperties(properties);
            specification.addProject(project);
        }
        SpecificationAdapter.saveSpecification(specification, specFile);
    }

    private static List<String> paths(File root, JsonNode array) {
        List<String> paths = new ArrayList<>();
        for (JsonNode path : array) {
            paths.add(resolve(root, path.asText()).getAbsolutePath());
        }
        return paths;
    }

    private static File resolve(File base, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(base, path);
    }
}
