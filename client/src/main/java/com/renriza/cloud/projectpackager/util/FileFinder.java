package com.renriza.cloud.projectpackager.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.camel.util.AntPathMatcher;
import org.apache.commons.io.FilenameUtils;

/**
 * Finds files and folders by Ant-style patterns ("*" within a name, "**" across folders), e.g.
 * "src/**&#47;*.java".
 */
public class FileFinder {

    private FileFinder() {
    }

    /**
     * Files matching the pattern. The folder part before the first wildcard is the base folder
     * (relative paths start at the working directory); the rest is matched against the paths of
     * the files below it.
     */
    public static List<File> getFileList(String pattern) throws IOException {
        String normalized = FilenameUtils.separatorsToUnix(pattern);
        int wildcard = normalized.indexOf('*');
        int baseEnd = normalized.lastIndexOf('/', wildcard);
        File baseDir = new File(baseEnd < 0 ? "." : (baseEnd == 0 ? "/" : normalized.substring(0, baseEnd)));
        String relativePattern = normalized.substring(baseEnd + 1);
        return find(baseDir, relativePattern, (p, attrs) -> attrs.isRegularFile()).stream()
                .map(Path::toFile).collect(Collectors.toList());
    }

    /**
     * Folders below baseDir whose path relative to baseDir matches the pattern, as baseDir-based
     * paths.
     */
    public static List<String> findDirectoryByPattern(File baseDir, String pattern) throws IOException {
        return find(baseDir, FilenameUtils.separatorsToUnix(pattern), (p, attrs) -> attrs.isDirectory()).stream()
                .map(Path::toString).collect(Collectors.toList());
    }

    private static List<Path> find(File baseDir, String relativePattern,
            BiPredicate<Path, BasicFileAttributes> kind) throws IOException {
        if (!baseDir.isDirectory()) {
            return List.of();
        }
        Path base = baseDir.toPath();
        try (Stream<Path> found = Files.find(base, Integer.MAX_VALUE, (p, attrs) -> !p.equals(base)
                && kind.test(p, attrs)
                && AntPathMatcher.INSTANCE.match(relativePattern,
                        FilenameUtils.separatorsToUnix(base.relativize(p).toString())))) {
            return found.collect(Collectors.toList());
        }
    }
}
