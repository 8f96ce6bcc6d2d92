package com.renriza.cloud.projectpackager.spec;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The languages the packagers recognise by their files: source extensions (lower case, no dot)
 * and special file names. For "docker" the extension list also holds the file name Dockerfile,
 * which BuildSystemAdapter compares with whole file names as well as extensions.
 */
public class Technology {
    private static final Map<String, Technology> TECHNOLOGIES = Map.of(
            "java", new Technology(List.of("java", "jsp", "jspx"), List.of()),
            "php", new Technology(List.of("php", "phtml", "php3", "php4", "php5"), List.of()),
            "coldfusion", new Technology(List.of("cfm", "cfml", "cfc"), List.of()),
            "go", new Technology(List.of("go"), List.of("go.mod", "go.sum")),
            "cobol", new Technology(List.of("cbl", "cob"), List.of()),
            "docker", new Technology(List.of("dockerfile"), List.of("Dockerfile")),
            "python", new Technology(List.of("py"), List.of()),
            "ruby", new Technology(List.of("rb", "erb"), List.of("Gemfile")));

    private final List<String> sourceExtensions;
    private final List<String> sourceFileNames;

    private Technology(List<String> sourceExtensions, List<String> sourceFileNames) {
        this.sourceExtensions = sourceExtensions;
        this.sourceFileNames = sourceFileNames;
    }

    /**
     * @param name language name in lower case, e.g. "java"
     * @return the language, or null for an unknown name
     */
    public static Technology getTechnology(String name) {
        return TECHNOLOGIES.get(name);
    }

    public List<String> getSourceExtensions() {
        return sourceExtensions;
    }

    public List<String> getSourceFileNames() {
        return sourceFileNames;
    }

    /**
     * True for a file with one of the source extensions (any case) or one of the special names.
     */
    public boolean accept(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return sourceFileNames.contains(name)
                || (dot > 0 && sourceExtensions.contains(name.substring(dot + 1).toLowerCase()));
    }
}
