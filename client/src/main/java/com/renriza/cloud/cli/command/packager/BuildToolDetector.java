/*
 * Decides which build tool and build file packaging should use, from an optional tool name, an
 * optional build file and the project directory. Callers construct the detector and call detect();
 * only then do getBuildType() and getDetectedBuildFile() hold results. An explicit file is taken
 * as given. A missing file is searched for as pom.xml, build.gradle(.kts) or a single top-level
 * .sln, and a missing tool name is inferred from the file's suffix. Invalid tool names, unknown
 * suffixes, several .sln files, or no file for a named non-Gradle tool end in CommandException.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.option.PackageActionCliOption;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildToolDetector {
    private static final Log log = LogFactory.getLog(BuildToolDetector.class);
    /**
     * Set by detect() and null before it runs. detectedBuildFile can still be null afterwards.
     */
    private BuildToolType type;
    private String detectedBuildFile;
    private final String buildToolName;
    private final String buildFile;
    private final String projectDir;
    /**
     * Selects MSBUILD over DOTNET only when the tool is inferred from a .NET build file. It has no
     * effect on a tool given by name.
     */
    private final boolean isWindows;

    public BuildToolDetector(String buildToolName, String buildFile, String projectDir, boolean isWindows) {
        this.buildToolName = buildToolName;
        this.buildFile = buildFile;
        this.projectDir = projectDir;
        this.isWindows = isWindows;
    }

    public BuildToolType getBuildType() {
        return type;
    }

    public String getDetectedBuildFile() {
        return detectedBuildFile;
    }

    public void detect() throws CommandException {
        if (buildFile == null) {
            if (buildToolName == null) {
                System.out.println("No build tool or build file is specified. Run auto build tool detection.");
                detectedBuildFile = findBuildFile(null, projectDir);
                // Optional.orElse evaluates its argument first, so the settings lookup runs even
                // when a build file was found; its result is used only when detectedBuildFile is
                // null. A directory holding only settings.gradle therefore yields GRADLE with no
                // build file.
                type = determineBuildToolByFile(Optional.ofNullable(detectedBuildFile).orElse(findGradleSettingsFile(projectDir)));
            } else {
                type = determineBuildToolByName(buildToolName);
                // A tool named none skips the search, leaving detectedBuildFile null.
                if (type != BuildToolType.NONE) {
                    System.out.println("No build file specified. Run auto build file detection.");
                    detectedBuildFile = findBuildFile(type, projectDir);
                    validateDetectedBuildFile(detectedBuildFile, type);
                }
            }
        } else {
            // An explicit file is not checked for existence here. When a tool name is also given,
            // the file's suffix is not compared against that tool.
            detectedBuildFile = buildFile;
            if (buildToolName == null) {
                System.out.println("No build tool specified. Run auto build tool detection by build file.");
                type = determineBuildToolByFile(detectedBuildFile);
            } else {
                type = determineBuildToolByName(buildToolName);
            }
        }

        // The summary prints the enum constant name, for example "Run packaging with MAVEN
        // integration and /p/pom.xml build file."
        if (type == BuildToolType.NONE) {
            System.out.println("Run packaging without build tool integration.");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("Run packaging with ").append(type).append(" integration");
            if (detectedBuildFile != null) {
                builder.append(" and ").append(detectedBuildFile).append(" build file");
            }
            builder.append('.');

            System.out.println(builder);
        }
    }

    /**
     * A null file is accepted only for GRADLE, where it is reported as an assumed split of
     * application and library; every other tool throws. A non-null file passes without any check.
     */
    protected void validateDetectedBuildFile(String buildFile, BuildToolType buildToolType) throws CommandException {
        if (buildFile == null) {
            if (buildToolType != BuildToolType.GRADLE) {
                throw new CommandException(String.format("Build file for %s build tool is not found. Make sure you either use standard build file or specify one with %s option.",
                        buildToolType, PackageActionCliOption.BUILD_FILE.asDisplayString()));
            }

            String msg = String.format("Divided application and library project is assumed. If it is not intended, specify proper build file with %s option.",
                    PackageActionCliOption.BUILD_FILE.asDisplayString());
            log.info(msg);
            System.out.println(msg);
        }
    }

    /**
     * Matching ignores case, so MVN.CMD gives MAVEN. buildToolName must be non-null, which both
     * calls in detect() guarantee.
     */
    protected BuildToolType determineBuildToolByName(String buildToolName) throws CommandException {
        BuildToolType type;
        if (buildToolName.equalsIgnoreCase("gradle") || buildToolName.equalsIgnoreCase("gradle.bat")) {
            type = BuildToolType.GRADLE;
        } else if (buildToolName.equalsIgnoreCase("mvn") || buildToolName.equalsIgnoreCase("mvn.bat") || buildToolName.equalsIgnoreCase("mvn.cmd")) {
            type = BuildToolType.MAVEN;
        } else if (buildToolName.equalsIgnoreCase("msbuild")){
            type = BuildToolType.MSBUILD;
        } else if (buildToolName.equalsIgnoreCase("dotnet")){
            type = BuildToolType.DOTNET;
        } else if (buildToolName.equalsIgnoreCase("none")) {
            type = BuildToolType.NONE;
        } else {
            // The valid names come from the enum in declaration order, with "or " before the last
            // one. With the five constants shown, the list reads "gradle, mvn, msbuild, dotnet, or
            // none".
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < BuildToolType.values().length; i++) {
                BuildToolType buildToolType = BuildToolType.values()[i];
                if (!builder.isEmpty()) {
                    builder.append(", ");
                }
                if (i == BuildToolType.values().length - 1) {
                    builder.append("or ");
                }
                builder.append(buildToolType.toolName());
            }
            String message = String.format("'%s' is not a valid value for the build tool. Specify a valid build tool name: %s",
                    buildToolName, builder);
            throw new CommandException(message);
        }
        return type;
    }

    /**
     * A null file means NONE. The .gradle, .gradle.kts and .xml tests are case-sensitive, while
     * the .NET tests are not. Any .xml name counts as Maven. For example, App.CSPROJ gives DOTNET
     * off Windows and MSBUILD on Windows, while build.GRADLE throws.
     */
    protected BuildToolType determineBuildToolByFile(String detectedBuildFile) throws CommandException {
        BuildToolType type;
        if (detectedBuildFile == null) {
            log.info(String.format("Build tool %s is selected as no build file found", BuildToolType.NONE));
            type = BuildToolType.NONE;
        } else {
            log.info("Build tool is not specified. Trying to detect by the file " + detectedBuildFile);
            if (detectedBuildFile.endsWith(".gradle") || detectedBuildFile.endsWith(".gradle.kts")) {
                type = BuildToolType.GRADLE;
            } else if (detectedBuildFile.endsWith(".xml")) {
                type = BuildToolType.MAVEN;
            } else if (isDotNetFile(detectedBuildFile)) {
                type = isWindows ? BuildToolType.MSBUILD : BuildToolType.DOTNET;
            }else {
                throw new CommandException("Unknown build tool type for file " + detectedBuildFile);
            }

            log.info(String.format("Build tool %s is detected", type));
        }
        return type;
    }

    /**
     * dirs.proj is matched on the file name alone; the other three are suffix checks that ignore
     * case.
     */
    private boolean isDotNetFile(String detectedBuildFile) {
        return StringUtils.endsWithIgnoreCase(detectedBuildFile, ".sln") ||
               StringUtils.endsWithIgnoreCase(detectedBuildFile, ".csproj") ||
               StringUtils.endsWithIgnoreCase(detectedBuildFile, ".vbproj") ||
               new File(detectedBuildFile).getName().equalsIgnoreCase("dirs.proj");
    }

    /**
     * With a type, only that tool's file is looked up, and NONE yields null. Without a type, all
     * three lookups run and the first non-null in Maven, Gradle, .NET order wins, with a warning
     * listing every file found; pom.xml plus build.gradle selects pom.xml. Because the .NET lookup
     * always runs in that mode, two .sln files throw even when a pom.xml exists.
     */
    private String findBuildFile(BuildToolType type, String projectDir) throws CommandException {
        String buildFile;

        if (type != null) {
            if (type != BuildToolType.NONE) {
                log.info(String.format("Build tool %s is specified. Trying to find build file automatically.", type));
            }

            buildFile = switch (type) {
                case MAVEN -> findMavenBuildFile(projectDir);
                case GRADLE -> findGradleBuildFile(projectDir);
                case MSBUILD, DOTNET -> findDotNetBuildFile(projectDir);
                default -> null;
            };
        } else {
            log.info("Neither build tool nor build file are specified. Trying to detect project type automatically.");
            // Order defines priority when several build files are present
            List<String> buildFiles = new ArrayList<>();
            buildFiles.add(findMavenBuildFile(projectDir));
            buildFiles.add(findGradleBuildFile(projectDir));
            buildFiles.add(findDotNetBuildFile(projectDir));

            List<String> foundBuildFiles = buildFiles.stream().filter(Objects::nonNull).toList();
            buildFile = foundBuildFiles.isEmpty() ? null : foundBuildFiles.get(0);
            if (foundBuildFiles.size() > 1) {
                String msg = String.format("Multiple build files found %s. %s is selected by priority.",
                        Arrays.toString(foundBuildFiles.toArray(new String[]{})), buildFile);
                System.out.println("[Warning] " + msg);
                log.warn(msg);
            }
        }

        log.info(buildFile != null ? String.format("Build file %s is found", buildFile) : "No build file found");
        return buildFile;
    }

    /**
     * Only immediate children are examined, and the .sln suffix test is case-sensitive. listFiles
     * returns null when projectDir is not a readable directory, and that counts as no match. One
     * match returns its absolute path; more than one throws instead of picking.
     */
    private String findDotNetBuildFile(String projectDir) throws CommandException {
        log.debug(String.format("Trying to find .sln file at %s", projectDir));
        File projectFolder = new File(projectDir);

        File[] files = projectFolder.listFiles(file -> file.isFile() && file.getName().endsWith(".sln"));

        List<File> slnFiles = Optional.ofNullable(files)
                .map(Arrays::asList)
                .orElse(Collections.emptyList());

        if (slnFiles.isEmpty()) {
            return null;
        } else if (slnFiles.size() == 1) {
            return slnFiles.get(0).getAbsolutePath();
        } else {
            log.debug("Multiple .sln files detected: " + Arrays.toString(slnFiles.toArray()));
            throw new CommandException(
                    String.format("The .NET project was detected. However, multiple .sln files were found. Use the %s option to specify the correct one.",
                            PackageActionCliOption.BUILD_FILE.asDisplayString())
            );
        }
    }

    private String findMavenBuildFile(String projectDir) {
        return findFile(projectDir, "pom.xml");
    }

    private String findGradleBuildFile(String projectDir) {
        return findGradleFile(projectDir, "build.gradle");
    }

    private String findGradleSettingsFile(String projectDir) {
        return findGradleFile(projectDir, "settings.gradle");
    }

    /**
     * The plain name is tried first, then the same name with .kts appended, so build.gradle wins
     * when both exist.
     */
    private String findGradleFile(String projectDir, String file) {
        String gradleFile = findFile(projectDir, file);
        if (gradleFile != null) {
            return gradleFile;
        }
        return findFile(projectDir, file + ".kts");
    }

    /**
     * Files.exists is also true for a directory of that name. The returned path is absolute even
     * when projectDir is relative.
     */
    private String findFile(String projectDir, String file) {
        log.debug(String.format("Trying to find %s at %s", file, projectDir));
        Path path = Paths.get(projectDir, file);
        return Files.exists(path) ?
                path.toFile().getAbsolutePath() : null;
    }

    /**
     * Constant order drives the listing in the invalid-name message. detect prints the constant
     * name, while toolName() returns the lower-case command name.
     */
    public enum BuildToolType {
        GRADLE("gradle"),
        MAVEN("mvn"),
        MSBUILD("msbuild"),
        DOTNET("dotnet"),
        NONE("none"),
        ;

        private final String toolName;

        BuildToolType(String toolName) {
            this.toolName = toolName;
        }

        public String toolName() {
            return toolName;
        }
    }
}
