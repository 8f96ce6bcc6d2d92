package com.renriza.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class FileFinder {

    /**
     * The files matching a wildcard path such as "rules/*.xml": '*' matches within one folder and
     * '**' across folders (glob syntax of {@link java.nio.file.FileSystem#getPathMatcher}).
     * Relative patterns start at the current folder. The leading segments without wildcards name
     * the folder that is searched; when it is missing the list is empty.
     */
    public static List<File> getFileList(String pattern) throws IOException {
        String normalized = SystemUtils.IS_OS_WINDOWS ? pattern.replace('\\', '/') : pattern;
        int wildcard = normalized.indexOf('*');
        int baseEnd = wildcard < 0 ? normalized.lastIndexOf('/') : normalized.lastIndexOf('/', wildcard);
        Path base = Paths.get(baseEnd < 0 ? "" : normalized.substring(0, baseEnd + 1));
        Path searched = base.toString().isEmpty() ? Paths.get(".") : base;
        if (!Files.isDirectory(searched)) {
            return List.of();
        }
        String glob = normalized.substring(baseEnd + 1);
        // Without '**' a match can lie no deeper than the glob has segments.
        int maxDepth = glob.contains("**") ? Integer.MAX_VALUE : StringUtils.countMatches(glob, '/') + 1;
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        try (Stream<Path> paths = Files.walk(searched, maxDepth)) {
            return paths.filter(Files::isRegularFile)
                    .filter(p -> matcher.matches(searched.relativize(p)))
                    .map(p -> base.resolve(searched.relativize(p)).toFile())
                    .sorted()
                    .toList();
        }
    }
}
