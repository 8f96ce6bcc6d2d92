/*
 * Builds a specification with a build tool and then post-processes the working tree.
 * doGenerateSpecification fixes the order: delete leftover lock and backup-lock files under
 * getCurrentDir(), let the subclass run its build step, then reopen the saved specification and
 * append one project listing every non-empty docker file found under that directory.
 * runScanCentralDebrickedIntegration later walks the same directory, renames backup lock files to
 * the lock file name, and returns absolute paths whose names or extensions the subclass declares.
 * Subclasses supply the build step, the two lock file names and the two match lists.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public abstract class BuildSystemAdapter extends SpecificationBuilderAdapter {

    private final boolean includeTests;
    private final String buildFileName;
    private final List<String> customUserBuildCommand;
    private final boolean skipBuild;
    private final boolean openSourceScan;

    protected BuildSystemAdapter(String specBuildFilePath, boolean showOutput, String buildFileName, boolean includeTests,
                                 boolean skipBuild, List<String> customUserBuildCommand, boolean openSourceScan, String currentDir) {
        super(specBuildFilePath, showOutput, currentDir);
        this.buildFileName = buildFileName;
        this.includeTests = includeTests;
        this.skipBuild = skipBuild;
        // The list is copied, so later changes to the caller's list do not reach this adapter. A
        // null argument becomes an empty list, so getCustomBuildCommands never returns null.
        this.customUserBuildCommand = customUserBuildCommand != null ? new ArrayList<>(customUserBuildCommand) : new ArrayList<>();
        this.openSourceScan = openSourceScan;
    }

    public boolean isIncludeTests() {
        return includeTests;
    }

    public String getBuildFileName() {
        return buildFileName;
    }


    public boolean isSkipBuild() {
        return skipBuild;
    }

    /**
     * Returns the adapter's own copy, not the list passed to the constructor.
     */
    public List<String> getCustomBuildCommands() {
        return customUserBuildCommand;
    }


    public boolean isOpenSourceScan() {
        return openSourceScan;
    }

    /**
     * Final, so every subclass keeps the cleanup, build, collect order. translationArgs is not
     * used in this class.
     */
    @Override
    protected final void doGenerateSpecification(List<String> translationArgs) throws Exception {
        cleanupDebrickedFiles();
        generateSpecificationWithBuildTool();
        collectDockerFiles();
    }

    protected abstract void generateSpecificationWithBuildTool() throws Exception;

    /**
     * Runs after the build step because it reads the specification file that step has saved.
     */
    private void collectDockerFiles() throws IOException {
        File specFile = new File(getSpecFilePath());
        // Docker files are searched under getCurrentDir(), which is also recorded as the project
        // root.
        String currentDir = getCurrentDir();
        // Validation is skipped on read, and the file is written back only when at least one
        // docker file is found.
        ParsedSpecification specification = SpecificationAdapter.getUnvalidatedSpecification(specFile);

        // The walk covers the whole subtree, not just the top level. The stream is closed by
        // try-with-resources, and I/O errors propagate out of doGenerateSpecification.
        try (Stream<Path> walking = Files.walk(Paths.get(currentDir))) {
            List<String> dockerFiles = walking
                                            .filter(Files::isRegularFile)
                                            .filter(BuildSystemAdapter::notEmptyFile)
                                            .filter(BuildSystemAdapter::isDockerFile)
                                            .map(Path::toString)
                                            .collect(Collectors.toList());
            if (!dockerFiles.isEmpty()) {
                Project dockerFilesProject = new Project();
                // Source entries are the walked paths as strings, so they are absolute only when
                // getCurrentDir() is absolute.
                dockerFilesProject.setRoot(currentDir);
                dockerFilesProject.setSourceFiles(dockerFiles);

                specification.addProject(dockerFilesProject);
                SpecificationAdapter.saveSpecification(specification, specFile);
            }
        }
    }

    /**
     * File.length() also returns 0 for a path that vanished after the walk listed it, so such
     * paths are dropped as well.
     */
    private static boolean notEmptyFile(Path path) {
        return path.toFile().length() != 0;
    }

    private static boolean isDockerFile(Path path) {
        Technology dockerTechnology = Technology.getTechnology("docker");

        // A null extension never matches. Otherwise the extension is compared, ignoring case,
        // against the docker technology's source extensions.
        Function<String, Boolean> dockerFileByExtension = extension -> extension != null && dockerTechnology.getSourceExtensions().stream().anyMatch(extension::equalsIgnoreCase);
        // This check compares the whole file name against the same source-extension list, so a
        // name with no extension can still match. For example, if the list held "dockerfile", a
        // file named Dockerfile would pass here.
        Function<String, Boolean> dockerFileByName = name -> dockerTechnology.getSourceExtensions().stream().anyMatch(name::equalsIgnoreCase);

        return dockerFileByExtension.apply(FileUtil.getExtension(path.toFile())) ||
               dockerFileByName.apply(path.getFileName().toString());
    }

    /**
     * rename runs before the filter, so each backup lock file is moved on disk as a side effect of
     * listing, and the list then holds the lock file name instead. If the walk cannot start, the
     * error goes to stdout and the log, and an empty list is returned rather than failing the
     * command.
     */
    @Override
    protected List<String> runScanCentralDebrickedIntegration() {
        try (Stream<Path> walking = Files.walk(Paths.get(getCurrentDir()))) {
            return walking
                    .filter(Files::isRegularFile)
                    .map(this::rename)
                    .filter(this::isDebrickedFile)
                    .map(Path::toAbsolutePath)
                    .map(Path::toString)
                    .toList();
        } catch (IOException e) {
            String message = "Error getting the list of Debricked files from ScanCentral Debricked integration";
            System.out.println(message);
            log.error(message, e);
            return Collections.emptyList();
        }
    }

    // Moves a backup lock file back to the Debricked lock file name; other paths are returned unchanged.
    private Path rename(Path path) {
        // Nothing is renamed unless both names are non-blank. The name comparison ignores case.
        if (
                StringUtils.isNotBlank(getDebrickedBackupLockFileName()) &&
                        StringUtils.isNotBlank(getDebrickedLockFileName()) &&
                        path.getFileName().toString().equalsIgnoreCase(getDebrickedBackupLockFileName())
        ) {
            try {
                Path newFile = path.getParent().resolve(getDebrickedLockFileName());
                // REPLACE_EXISTING overwrites a lock file already present in the same directory.
                Files.move(path, newFile, StandardCopyOption.REPLACE_EXISTING);

                return newFile;
            } catch (IOException e) {
                String message = String.format(
                        "Error renaming the ScanCentral generated Debricked file from %s to %s. The file is ignored.",
                        path.getFileName(),
                        getDebrickedLockFileName()
                );
                System.out.println(message);
                log.error(message, e);
            }
        }

        // After a failed move the original path comes back unchanged. isDebrickedFile then decides
        // whether the backup name itself is kept.
        return path;
    }

    protected abstract String getDebrickedBackupLockFileName();

    protected abstract String getDebrickedLockFileName();

    /**
     * Whole names are matched ignoring case. Extensions get a dot prefix and are tested against
     * the lower-cased name, so extensions must be listed in lower case to match. For example,
     * extension json accepts a.JSON.
     */
    private boolean isDebrickedFile(Path path) {
        String fileName = path.getFileName().toString();

        return getDebrickedFileNames().stream().anyMatch(fileName::equalsIgnoreCase) ||
                getDebrickedExtensions().stream().map(ext -> "." + ext).anyMatch(ext -> fileName.toLowerCase().endsWith(ext));
    }

    /**
     * Deletes every regular file under getCurrentDir() whose name exactly equals one of the two
     * lock names. Unlike in rename, this comparison is case-sensitive.
     */
    protected final void cleanupDebrickedFiles() {
        if (StringUtils.isNotBlank(getDebrickedLockFileName()) && StringUtils.isNotBlank(getDebrickedBackupLockFileName())) {
            List<String> debrickedFileNames = Arrays.asList(getDebrickedBackupLockFileName(), getDebrickedLockFileName());
            File currentDir = new File(getCurrentDir());
            try {
                Files.walkFileTree(
                        currentDir.toPath(),
                        new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                                if (attrs.isRegularFile() && debrickedFileNames.contains(path.getFileName().toString())) {
                                    try {
                                        Files.delete(path);
                                    } catch (IOException e) {
                                        // A failed delete is only logged, and the walk continues
                                        // with the next file.
                                        log.error("Error cleaning up a Debricked file. Unable to delete the file at " + path, e);
                                    }
                                }

                                return FileVisitResult.CONTINUE;
                            }
                        }
                );
            } catch (IOException e) {
                // Only a failure of the walk itself reaches this catch. It is logged and not
                // rethrown, so the build step still runs.
                log.error("Error cleaning up a Debricked file.", e);
            }

        }
    }

    protected abstract List<String> getDebrickedExtensions();

    protected abstract List<String> getDebrickedFileNames();
}
