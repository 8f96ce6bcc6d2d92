/*
 * Builds a zip payload from a parsed project specification. It collects each project's source
 * files and gives every local file a path inside the archive under Src or Libs. It then rewrites
 * project roots, source lists, dependency paths and extra translation arguments to those archive
 * paths, and writes the files followed by the serialized specification. generatePayload runs the
 * steps in a fixed order, and nearly every step reads and adds to one map from canonical local
 * path to archive path, which createZip finally walks. Later steps reuse destinations that earlier
 * steps placed in that map, so the order of the calls matters.
 */
package com.renriza.cloud.projectpackager;

import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.cli.option.sca.ScaTranslationOption;
import com.renriza.cloud.cli.util.OptionUtil;
import com.renriza.cloud.cli.util.ScaArgParser;
import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.DirectoryPatternDependency;
import com.renriza.cloud.projectpackager.spec.ParsedSpecification;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.SpecificationAdapter;
import com.renriza.cloud.projectpackager.spec.properties.DependencyContainer;
import com.renriza.cloud.projectpackager.spec.properties.DotNetProperties;
import com.renriza.cloud.projectpackager.util.FileCategoryUtil;
import com.renriza.cloud.projectpackager.util.FileFinder;
import com.renriza.cloud.projectpackager.util.FileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.camel.util.AntPathMatcher;
import org.apache.commons.cli.Option;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The instance keeps only the compression choice and the binary-file classifier chosen at
 * construction; each generatePayload call builds its own destination map and passes it down
 * through the private methods.
 */
public class PackageCreator {
    /**
     * Files with this extension, compared case-insensitively, are not copied whole: only the bytes
     * of their inner classes.jar are stored, under the original entry name.
     */
    public static final String ANDROID_ARCHIVE_EXTENSION = "aar";
    /**
     * Top-level archive folder for project sources; it also becomes the only source entry of a
     * lone non-.NET project.
     */
    public static final String MODULES_DIR = "Src";
    /**
     * Top-level archive folder for dependencies; writeToZip checks this prefix to choose the
     * wording of its missing-file warning.
     */
    public static final String DEPENDENCIES_DIR = "Libs";

    /**
     * Evaluated once at class load from the os.name property; when true, computed destinations
     * have backslashes turned into forward slashes and colons removed.
     */
    private static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");


    private Log log = LogFactory.getLog(getClass());
    /**
     * When false, every file entry is written STORED, so its size and CRC must be set before the
     * entry is opened.
     */
    private boolean useCompression = false;
    /**
     * Decides which files count as binary; binary files are dropped while collecting sources, but
     * not while listing dependency files.
     */
    private final FileCategoryUtil fileCategoryUtil;


    public PackageCreator(boolean useCompression) {
        // Passing null makes the other constructor fall back to the default classifier.
        this(useCompression,null);
    }

    public PackageCreator(boolean useCompression, List<String> regexMimetypes) {
        this.useCompression = useCompression;
        // A null or empty pattern list uses the no-argument FileCategoryUtil; any other list is
        // handed to it as the binary-type patterns.
        this.fileCategoryUtil = regexMimetypes==null||regexMimetypes.isEmpty()?new FileCategoryUtil():new FileCategoryUtil(regexMimetypes);
    }

    public void generatePayload(ParsedSpecification specification, File payloadPath) throws IOException, NoSourceException{
        // Uses a fresh empty list, so only the projects' own exclusions apply.
        generatePayload(specification, payloadPath,new ArrayList<>());
    }

    /**
     * Mutates the specification in place: projects may be renamed or removed, and roots, source
     * lists, dependency paths and translation arguments are replaced by archive paths. Each
     * exclude is an Ant pattern or a path, taken relative to each project root unless it is
     * absolute.
     */
    public void generatePayload(ParsedSpecification specification, File payloadPath, List<String> excludes)
            throws IOException, NoSourceException {

        // Runs first because a project's name becomes its Src subfolder when no common root
        // applies, and two projects with the same name would otherwise share that folder.
        resolveDuplicateProjectNames(specification.getProjects());

        // Source files: resolve files and destinations
        Map<String, String> fileDestinations = new HashMap<>();
        // This step removes projects that yield no source files, which is why the project list is
        // only tested for emptiness afterwards.
        resolveSourcesForProjects(specification, fileDestinations, excludes);
        if(specification.getProjects().isEmpty()){
            throw new NoSourceException("No valid input files were found for any project");
        }

        // If there is only one project without dotnet properties, use Src as its only source
        if (specification.getProjects().size() == 1 &&
                isNotDotNetProject(specification.getProjects().get(0))) {
            // This replaces the per-file source list built earlier, but the file entries remain in
            // the destination map, so those files are still written under Src.
            specification.getProjects().get(0).setSourceFiles(Collections.singletonList(MODULES_DIR));
        }

        // Dependencies: generate destinations and update project definitions
        resolveDependencyDestinationsAndModifyProjects(specification.getProjects(), fileDestinations);

        // Translation arguments: update paths to reflect the final package content
        resolveScaTranslationArguments(specification.getProjects(), fileDestinations);

        // Remove projects that were tagged 'fileCollectionOnly'
        removeProjectForFileCollectionOnly(specification.getProjects());

        // Create payload zip
        createZip(payloadPath, specification, fileDestinations);
    }

    private boolean isNotDotNetProject(Project project) {
        // An empty language property list also counts as not .NET.
        return project.getLanguagePropertyList().stream().noneMatch(DotNetProperties.class::isInstance);
    }

    private File findCommonRoot(List<Project> projects){
        // Sorting by name count puts a shortest root first, and findCommonRootFile grows its
        // candidate prefix from that first element.
        return findCommonRootFile(projects.stream().map(Project::getRoot).map(Paths::get).sorted(Comparator.comparingInt(Path::getNameCount)).collect(Collectors.toList()));
    }
    /**
     * Returns null for a null, empty or single-element list. Otherwise it extends a prefix of the
     * first path one name element at a time and keeps the longest prefix that all paths start
     * with. Example: /w/a/x and /w/b give /w after /w passes and /w/a fails for /w/b.
     */
    public static File findCommonRootFile(List<Path> roots){
        if(roots==null || roots.size()<= 1){
            return null;
        }

        Path root = roots.get(0);

        Path commonParent = null;
        // A first path with no name elements, such as a bare filesystem root, skips the loop and
        // the method returns null.
        if(root.getNameCount()>0) {
            for (int i = 1; i < root.getNameCount() + 1; i++) {
                Path parentSubPath = root.subpath(0, i);
                // subpath drops the root component, so it is joined back on; without it an
                // absolute path would never start with the prefix.
                Path subpathWithRoot = Paths.get(root.getRoot().toString(), parentSubPath.toString());
                // Path.startsWith compares whole name elements, so /w/ab is not treated as lying
                // under /w/a.
                if (!roots.stream().allMatch(p -> p.startsWith(subpathWithRoot))) {
                    break;
                } else {
                    commonParent = subpathWithRoot;
                }
            }
        }
        return commonParent!=null?commonParent.toFile():null;
    }

    /**
     * Gives every declared dependency an archive path and writes it back with setPath. Results are
     * cached by dependency equality across all projects and containers, so a repeated dependency
     * reuses its first destination instead of being walked or registered again.
     */
    private void resolveDependencyDestinationsAndModifyProjects(List<Project> projects,
                                                                Map<String, String> fileDestinations) {
        Map<Dependency, String> dependencyDestinations = new HashMap<>();
        for (Project project : projects) {
            for (DependencyContainer properties : project.getLanguagePropertyList()) {
                Collection<Dependency> dependencies = properties.getDependencies();
                if (dependencies != null) {
                    // Libs/TYPE/ROOT_DEP_HASH should be a parent for any dependency which file position is child for the directory's one
                    List<DirectoryPatternDependency> directoryPatternDependencies = dependencies.stream()
                            .filter(DirectoryPatternDependency.class::isInstance)
                            .map(DirectoryPatternDependency.class::cast)
                            .collect(Collectors.toList());
                    for (Dependency dependency : dependencies) {
                        String destination = dependencyDestinations.get(dependency);
                        if (destination == null) {
                            if (dependency instanceof DirectoryPatternDependency){
                                DirectoryPatternDependency directoryDependency = (DirectoryPatternDependency)dependency;
                                // The returned destination is the directory's own archive folder;
                                // its matching files are registered in fileDestinations during the
                                // walk.
                                destination = resolveDirectoryPatternDependency(directoryDependency, project, fileDestinations, directoryPatternDependencies, properties.getType());
                            } else {
                                destination = resolveFileDependency(fileDestinations,dependency, directoryPatternDependencies, properties.getType());
                                // A file dependency that is a directory, or whose canonical path
                                // fails, gets no destination; it is neither cached nor rewritten
                                // and keeps its local path.
                                if(destination == null){
                                    continue;
                                }
                            }
                            // A clone is used as the key because setPath on the original right
                            // below overwrites its path.
                            dependencyDestinations.put(dependency.clone(), destination);
                        }
                        // Runs for cache hits too, so every later occurrence of the same
                        // dependency is rewritten to the same destination.
                        dependency.setPath(destination);
                    }
                }
            }
        }
    }

    /**
     * The destination is the parent directory's archive folder plus the dependency's file name,
     * and the file's canonical path is registered so createZip copies it. Example: type java and
     * /libs/x.jar with no enclosing directory dependency gives Libs/java/<hash of File
     * /libs>/x.jar.
     */
    private String resolveFileDependency(Map<String, String> fileDestinations, Dependency dependency, List<DirectoryPatternDependency> directoryPatternDependencies, String propertiesType) {
        String destination = null;

        File dependencyFile = new File(dependency.getPath());
        if(!dependencyFile.isDirectory() ) {
            try {
                //Search for the parent directory that already has assigned destination
                File parent = dependencyFile.getParentFile();
                // A path with no directory part has no parent and goes under the fixed folder
                // Libs/type/0.
                String parentDestination = parent!=null?getDirectoryDestination(parent.getPath(), directoryPatternDependencies, propertiesType):DEPENDENCIES_DIR+"/"+ propertiesType+"/"+0;
                destination = parentDestination+"/"+dependency.getFileName();
                fileDestinations.put(dependencyFile.getCanonicalPath(), destination);

            } catch (IOException e) {
                log.error(e);
            }
        } else {
            log.error(String.format(
                    "%s was not added to the package because it is a directory. A file is expected.",
                    dependency.getPath()));
        }
        return destination;
    }

    /**
     * Walks the whole directory tree and registers each matching file at the directory destination
     * plus its path relative to the directory. A walk failure is logged and the destination is
     * still returned, so the dependency is rewritten even if some files were not registered.
     */
    private String resolveDirectoryPatternDependency(DirectoryPatternDependency directoryPatternDependency, Project project,
                                                   Map<String, String> fileDestinations, List<DirectoryPatternDependency> directoryPatternDependencies,
                                                   String propertiesType){
        File directory = new File(directoryPatternDependency.getPath());
        String destination = getDirectoryDestination(directoryPatternDependency.getPath(), directoryPatternDependencies, propertiesType);

        List<String> allowedExtensions = directoryPatternDependency.getExtensions();

        try {
            Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    File resolvedFile = file.toFile();
                    // getExtension yields the lowercase text after the last dot, so listed
                    // extensions only match when written that way without the dot; an empty list
                    // accepts every file.
                    if (!attrs.isDirectory() && (allowedExtensions.isEmpty() || allowedExtensions.contains(getExtension(resolvedFile)))) {
                        fileDestinations.put(resolvedFile.getCanonicalPath(), destination+ '/' + getRelativePath(directory, resolvedFile));
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.error("Cannot resolve dependency destinations for project " + project.getName(), e);
        }
        return destination;
    }

    /**
     * Picks, among the container's directory dependencies, the one with the fewest name elements
     * that contains directoryPath, and places directoryPath under that dependency's folder so
     * nested directories share one hashed folder. Example: dependencies /lib (hash H) and
     * /lib/sub; for /lib/sub both match, /lib wins, and the result is Libs/type/H/sub.
     */
    private String getDirectoryDestination(String directoryPath, List<DirectoryPatternDependency> directoryPatternDependencies, String propertiesType) {
        //Loop to find if the directoryPath points what has been already collected and assigned destination
        String path;
        DirectoryPatternDependency rootDependency = null;
        long shortestPathLength = Long.MAX_VALUE;
        for (DirectoryPatternDependency dep : directoryPatternDependencies) {
            // A candidate is skipped only when its path string is identical to directoryPath;
            // isParent compares the normalized paths element by element.
            if (!Objects.equals(dep.getPath(), directoryPath) && isParent(Paths.get(directoryPath), dep)) {
                //the dependency directory is a parent of the current one
                Path parent = Paths.get(dep.getPath()).normalize();
                int size =  parent.getNameCount();
                if(size < shortestPathLength) {
                    //The topmost parent is determined by the shortest path length
                    shortestPathLength = size;
                    rootDependency = dep;
                }
            }
        }
        if (rootDependency != null) {
            String parentPath = getRootDirectoryDependencyDestination(new File(rootDependency.getPath()), propertiesType);
            String relative = getRelativePath(new File(rootDependency.getPath()), new File(directoryPath));
            path = parentPath + '/' + relative;
        } else {
            //If the current directory has no parent with assigned destination, find its own destination
            path = getRootDirectoryDependencyDestination(new File(directoryPath), propertiesType);
        }
        return path;
    }

    /**
     * Also true when both paths are equal after normalization; relative paths are compared as
     * given, not resolved against the working directory.
     */
    private boolean isParent(Path currentPath, DirectoryPatternDependency parent){
        Path parentPath = Paths.get(parent.getPath()).normalize();
        return currentPath.normalize().startsWith(parentPath);
    }

    /**
     * File.hashCode comes from the path string, so the number can be negative and two spellings of
     * the same directory give two different folders.
     */
    private String getRootDirectoryDependencyDestination(File directory, String propertiesType){
        return DEPENDENCIES_DIR + '/' + propertiesType + '/' + directory.hashCode();
    }

    /**
     * For each project, parses its extra translation arguments and rebuilds the list as JVM
     * options, then every parsed option re-emitted by argument type, then the SCA properties.
     * Path-valued options are turned into archive paths, and any file they name that was not yet
     * placed is added to fileDestinations so that it is zipped.
     */
    private void resolveScaTranslationArguments(List<Project> projects, Map<String, String> fileDestinations)
            throws IOException {

        ScaArgParser helper = new ScaArgParser();
        for (Project project : projects) {
            //Set values to helper
            helper.parse(ScaTranslationOption.values(),
                    project.getAdditionalTranslationArgs());
            List<String> translationArgs = new ArrayList<>();
            translationArgs.addAll(helper.getJvmOptions());
            //Arrange values
            for (Option option : helper.getCommandLine().getOptions()) {
                ScaOption opt = OptionUtil.findScaOption(ScaTranslationOption.values(), option);

                switch (opt.getArgumentType()) {
                    case NONE:
                        // An option that takes no argument is emitted as the bare flag.
                        addOption(translationArgs, option, null);
                        break;
                    case TEXT:
                        addOption(translationArgs, option, option.getValue());
                        break;
                    case DEPENDENCY_PATH: {
                        // Every resulting destination is emitted as a separate repetition of the
                        // same option.
                        for (String dependencyDestination : listDependencies(option.getValuesList(), fileDestinations)) {
                            addOption(translationArgs, option, dependencyDestination);
                        }

                        break;
                    }
                    case SOURCE_PATH: {
                        for (String sourceDestination : listSources(option.getValuesList(), fileDestinations)) {
                            addOption(translationArgs, option, sourceDestination);
                        }
                        break;
                    }
                    case SOURCE_ROOT: {
                        // The source root is resolved against the working directory, not looked up
                        // in fileDestinations.
                        String sourceRoot = findSourceRoot(option.getValue());
                        addOption(translationArgs, option, sourceRoot);
                        break;
                    }
                }
            }

            //SCA properties
            translationArgs.addAll(helper.getScaProperties());

            // The original argument list is replaced entirely by the rebuilt one.
            project.setAdditionalTranslationArgs(translationArgs);
        }
    }

    private Set<String> listDependencies(List<String> filePaths, Map<String, String> fileDestinations)
            throws IOException {

        Set<String> destinations = new LinkedHashSet<>();
        for (String filePath : filePaths) {
            for (String path : filePath.split(File.pathSeparator)) {
                FileList fileList = listFiles(path);
                String pathIdentifier = fileList.getPathIdentifier();
                File baseDir = getBaseDir(pathIdentifier);
                String destinationRoot = DEPENDENCIES_DIR + "/opt/"+baseDir.hashCode();
                // A path containing '*' is never treated as a directory, even when the text before
                // the star names one.
                boolean isDirectory = !path.contains("*") && Files.isDirectory(Paths.get(path));

                for (File file : fileList.getFiles()) {
                    String canonicalPath = file.getCanonicalPath();
                    if(isDirectory){
                        String destination = normalizePath(destinationRoot + '/' + getRelativePath(baseDir, file));
                        // In the directory case existing map entries are overwritten, unlike the
                        // branches below, which keep a destination already assigned.
                        fileDestinations.put(canonicalPath, destination);
                        // For a directory this adds the root itself; the LinkedHashSet keeps one
                        // copy while preserving first-seen order.
                        destinations.add(convertDependencyPathIdentifier(destinationRoot, pathIdentifier));
                    } else if(fileDestinations.containsKey(canonicalPath)) {
                        destinations.add(fileDestinations.get(canonicalPath));
                    } else{
                        String internalPath = normalizePath(destinationRoot + '/' + getRelativePath(baseDir, file));
                        fileDestinations.put(canonicalPath, internalPath);
                        destinations.add(internalPath);
                    }
                }
            }
        }

        return destinations;
    }

    /**
     * Maps source paths to archive paths. Directories whose files are already placed take the
     * archive folder derived from one of those files. Other entries reuse an existing destination
     * or are placed at Src/ plus their normalized canonical path, then are reshaped by the path
     * identifier. Example: on Windows C:\work\a.c becomes Src/C/work/a.c.
     */
    private Set<String> listSources(List<String> filePaths, Map<String, String> fileDestinations) throws IOException {
        Set<String> destinations = new LinkedHashSet<>();
        for (String filePath : filePaths) {

            for (String path : filePath.split(File.pathSeparator)) {
                FileList fileList = listSourceFiles(path);
                String pathIdentifier = fileList.getPathIdentifier();

                for (File file : fileList.getFiles()) {
                    String dirDestination;
                    // The assignment inside the condition runs only for directories; a directory
                    // with no placed files falls through to the next branches.
                    if(file.isDirectory() && (dirDestination = getDirectoryDestination(fileDestinations, file))!=null){
                        destinations.add(dirDestination);
                    } else if(fileDestinations.containsKey(file.getCanonicalPath())) {
                        destinations.add(normalizePath(convertSourcePathIdentifier(fileDestinations.get(file.getCanonicalPath()), pathIdentifier)));
                    } else{
                        String destination = MODULES_DIR + '/' + normalizePath(file.getCanonicalPath());
                        fileDestinations.put(file.getCanonicalPath(), destination);
                        destinations.add(normalizePath(convertSourcePathIdentifier(destination, pathIdentifier)));
                    }
                }
            }
        }

        return destinations;
    }

    /**
     * Takes any mapped file strictly inside dir, cuts dir's local path off its key to get a
     * relative suffix, and removes that suffix from the file's destination. Example:
     * /p/src/a/B.java mapped to Src/p/src/a/B.java gives suffix /a/B.java and result Src/p/src.
     * Returns null when nothing inside dir has been placed.
     */
    private String getDirectoryDestination(Map<String, String> fileDestinations, File dir) throws IOException{
        String dirCanonicalPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as /p/src2 from matching /p/src; findAny
        // over map keys means which file is used is not fixed.
        Optional<String> fileInDir = fileDestinations.keySet().stream().filter(f -> f.startsWith(dirCanonicalPath + File.separator)).findAny();
        if(fileInDir.isPresent()){
            String relativePath = normalizePath(fileInDir.get().replace(dirCanonicalPath, ""));
            String destination = fileDestinations.get(fileInDir.get());
            return destination.replace(relativePath, "");
        }
        return null;
    }

    /**
     * Requires an existing directory under the working directory and returns Src/<working
     * directory name>[/relative]. Example: working directory /home/u/proj and argument src/main
     * give Src/proj/src/main; the working directory itself gives Src/proj.
     */
    private String findSourceRoot(String sourceRootDirPath) throws IOException {
        File sourceRootDir = new File(sourceRootDirPath).getCanonicalFile();
        if (!sourceRootDir.isDirectory()) {
            throw new IllegalArgumentException("The specified path is not a directory.");
        }

        File currentDir = new File(System.getProperty("user.dir"));
        String relativePath = getRelativePath(currentDir, sourceRootDir);
        if (relativePath == null) {
            throw new IllegalArgumentException("The specified directory does not exist in current directory.");
        }

        String destinationSourceRootDir = relativePath.equals("") ? currentDir.getName()
                : currentDir.getName() + '/' + relativePath;
        return MODULES_DIR + '/' + destinationSourceRootDir;
    }

    private void addOption(List<String> args, Option option, String value) {
        // Options are written with a single dash before the long name, and the value, when
        // present, follows as a separate list element.
        args.add('-' + option.getLongOpt());
        if (value != null) {
            args.add(value);
        }
    }

    /**
     * For a pattern, returns matching files that are neither hidden nor binary; if none match, it
     * falls back to non-hidden directories matching the pattern, searched from the working
     * directory. A plain path yields the file, if usable, or the directory itself without
     * expanding it.
     */
    private FileList listSourceFiles(String path) throws IOException {
        List<File> files = new ArrayList<>();

        if (path.indexOf('*') != -1) {
            for (File file : FileFinder.getFileList(path)) {
                if (!isHiddenOrBinary(file)) {
                    files.add(file);
                }
            }

            if (files.isEmpty()) {
                if (path.startsWith("./") || path.startsWith(".\\")) {
                    // The leading ./ or .\ is stripped before the directory search, and the
                    // shortened path is also used for the identifier below.
                    path = path.substring(2);
                }

                List<File> dirs = FileFinder.findDirectoryByPattern(new File("."), path).stream()
                        .map(File::new)
                        .filter(f -> !f.isHidden())
                        .collect(Collectors.toList());
                files.addAll(dirs);
            }
        } else {
            File f = new File(path);
            if (f.isFile() && !isHiddenOrBinary(f)) {
                files.add(f);
            } else if (f.isDirectory() && !f.isHidden()) {
                files.add(f);
            }
        }

        return new FileList(getPathIdentifier(path), files);
    }

    /**
     * Unlike listSourceFiles, binary files are kept and a plain directory is expanded recursively
     * to all its non-hidden files, since FileUtils.listFiles with null extensions and recursion on
     * returns every file beneath it.
     */
    private FileList listFiles(String path) throws IOException {
        List<File> files = new ArrayList<>();

        if (path.indexOf('*') != -1) {
            for (File file : FileFinder.getFileList(path)) {
                if (!file.isHidden()) {
                    files.add(file);
                }
            }
        } else {
            File f = new File(path);
            if (f.isFile() && !f.isHidden()) {
                files.add(f);
            } else if (f.isDirectory() ) {
                for (File file : FileUtils.listFiles(f, null, true)) {
                    if (!file.isHidden()) {
                        files.add(file);
                    }
                }
            }
        }

        return new FileList(getPathIdentifier(path), files);
    }

    private String getPathIdentifier(String path) throws IOException {
        if (path.indexOf('*') != -1) {
            String baseDir = path.substring(0, path.indexOf('*'));
            File root = new File(baseDir);

            return root.getCanonicalPath() + File.separator + path.substring(path.indexOf('*'));
        } else {
            File f = new File(path);

            return f.getCanonicalPath();
        }
    }

    private boolean isHiddenOrBinary(File file) throws IOException {
        return file.isHidden() || fileCategoryUtil.isBinary(file);
    }

    /**
     * For a pattern, returns the text before the first '*'. For an existing file it returns the
     * parent; otherwise, including paths that do not exist, it returns the path itself.
     */
    private File getBaseDir(String pathIdentifier) {
        if (pathIdentifier.indexOf('*') != -1) {
            String baseDir = pathIdentifier.substring(0, pathIdentifier.indexOf('*'));
            return new File(baseDir);
        } else {
            File file = new File(pathIdentifier);
            if (file.isFile()) {
                return file.getParentFile();
            } else {
                return file;
            }
        }
    }

    private String convertDependencyPathIdentifier(String destinationRoot,
                                                   String pathIdentifier) {

        if (pathIdentifier.indexOf('*') != -1) {
            return destinationRoot + '/' + pathIdentifier.substring(pathIdentifier.indexOf('*'));
        } else {
            File f = new File(pathIdentifier);
            if (f.isFile()) {
                return destinationRoot + '/' + f.getName();
            } else {
                return destinationRoot;
            }
        }
    }

    private String convertSourcePathIdentifier(String destination, String pathIdentifier) {
        File baseDir = getBaseDir(pathIdentifier);

        String destinationRoot = destination.substring(0, destination.indexOf(baseDir.getName())
                + baseDir.getName().length());

        if (pathIdentifier.indexOf('*') != -1) {
            return destinationRoot + '/' + pathIdentifier.substring(pathIdentifier.indexOf('*'));
        } else {
            File f = new File(pathIdentifier);
            if (f.isFile()) {
                return destination;
            } else {
                return destinationRoot;
            }
        }
    }

    /**
     * Chooses what to scan: the listed source files; otherwise the source folders; otherwise the
     * project root. When files are listed, a source folder is added only if no listed file starts
     * with its text. The caller's excludes are added to the project's excluded set before the
     * scan, and the project's excluded value is set to null afterwards.
     */
    private List<File> getProjectSourceFilesForCopy(Project project, List<String> excludes) {
        List<String> filesToScan = new ArrayList<>();
        if(project.getSourceFiles()!=null) {
            filesToScan.addAll(project.getSourceFiles());
        }
        if(filesToScan.isEmpty()) {
            if(project.getSourceFolders()!=null){
                filesToScan.addAll(project.getSourceFolders());
            }
        } else{
            if(project.getSourceFolders()!=null) {
                for (String sourceFolder : project.getSourceFolders()) {
                    if (filesToScan.stream().noneMatch(file -> file.startsWith(sourceFolder))) {
                        filesToScan.add(sourceFolder);
                    }
                }
            }
        }
        if(filesToScan.isEmpty()){
            filesToScan.add(project.getRoot());
        }

        Set<String> excludingFiles = project.getExcluded();
        for(String exclude : excludes){
            try {
                if(AntPathMatcher.INSTANCE.isPattern(exclude)){
                    if (exclude.startsWith("./") || exclude.startsWith(".\\")) {
                        exclude = project.getRoot() + exclude.substring(1);
                    }else {
                        exclude = project.getRoot() + File.separator + exclude;
                    }
                    excludingFiles.add(exclude);
                }
                else {
                    // A plain exclude is made canonical, so it matches only that exact file or
                    // directory during the scan.
                    File excluded = Paths.get(exclude).isAbsolute() ? new File(exclude) : new File(project.getRoot(), exclude);
                    excludingFiles.add(excluded.getCanonicalPath());
                }

            } catch (Exception e){
                log.error(String.format("The excluded file path %s is invalid. The file will be ignored",exclude),e);
            }
        }

        List<File> sourceFiles = new ArrayList<>();
        for(String scannedFile : filesToScan) {
            File file = new File(scannedFile);
            // getExtension never returns an empty string, so this single-entry extension list
            // excludes nothing.
            collectFilesForPayload(file, excludingFiles, Collections.singletonList(""), sourceFiles);
        }
        project.setExcluded(null);
        return sourceFiles;
    }

    /**
     * The common root is computed once, before any project root is rewritten. Projects that yield
     * no files are removed through the iterator, and files lying outside their own project are
     * resolved only after every project has been placed.
     */
    private void resolveSourcesForProjects(ParsedSpecification specification, Map<String, String> fileDestinations, List<String> excludes)
            throws IOException {
        // Find common root for all projects
        File commonRoot = findCommonRoot(specification.getProjects());

        Map<Project
                , List<String>> unresolvedFiles = new HashMap<>();
        //Collect files
        for (Iterator<Project> ite = specification.getProjects().iterator(); ite.hasNext(); ) {
            Project project = ite.next();
            List<File> sourceFiles = getProjectSourceFilesForCopy(project, excludes);
            if(!sourceFiles.isEmpty()) {
                resolveSourceDestinations(project, sourceFiles, fileDestinations, commonRoot, unresolvedFiles);
            } else{
                log.warn(String.format("%s project is skipped, because no valid source files found.", project.getName()));
                ite.remove();
            }
        }
        // Deferred files are handled last, so a file that belongs to another project's sources
        // reuses that project's destination.
        resolveUnresolvedFiles(unresolvedFiles, fileDestinations);
    }

    /**
     * A project's archive root is Src/ plus its root relative to the common root, or Src/ plus its
     * name when there is no common root or the root is not under it. Example: roots /w/a and /w/b
     * share /w, so /w/a/x/Y.java goes to Src/a/x/Y.java. Afterwards the project's root, sources
     * and excluded paths are replaced with archive paths.
     */
    private void resolveSourceDestinations(Project project, List<File> sourceFiles,
                                           Map<String, String> fileDestinations, File commonRoot, Map<Project
                                                   , List<String>> unresolvedFiles) throws IOException {


        // Files are transformed relative to Src/<project.root>
        File root = new File(project.getRoot());
        // Every project gets an entry, even with nothing deferred, so resolveUnresolvedFiles
        // visits each of them.
        unresolvedFiles.put(project, new ArrayList<>());
        String relativeRoot = null;
        if (commonRoot != null) {
            relativeRoot = getRelativePath(commonRoot, root);
        }
        if (relativeRoot == null) {
            relativeRoot = project.getName();
        }
        String projectSourceRoot = MODULES_DIR + '/' + relativeRoot;

        Map<File, String> sharedFiles = new HashMap<>();

        Set<String> sourceDestinations = new LinkedHashSet<>();
        for (File file : sourceFiles) {
            String relativeFilePath = getRelativePath(root, file);
            String dest;
            if (relativeFilePath == null) {
                //If file doesn't belong to the project, try to find it in the common path anyway
                String shareProjectRoot = getRelativePath(commonRoot, file);
                // A file outside the root is kept here only if it also appears among the
                // source-file dependencies; File equality compares path strings, so both must be
                // spelled the same way.
                if (shareProjectRoot == null || !getSourceFileDependencies(project).contains(file)) {
                    unresolvedFiles.get(project).add(file.getCanonicalPath());
                    continue;
                } else {
                    dest = new File(MODULES_DIR, shareProjectRoot).getPath();
                    sharedFiles.put(file, dest);
                }

            } else {
                dest = new File(projectSourceRoot, relativeFilePath).getPath();
            }

            if(isWindows) {
                // Values in sharedFiles are normalized as well, so the dependency rewriting below
                // sets the same form as the map.
                dest = normalizePath(dest);
                Consumer<Map.Entry<File, String>> normalizer = entry -> entry.setValue(normalizePath(entry.getValue()));
                sharedFiles.entrySet().forEach(normalizer);
            }

            // Keys are canonical paths, so a file reached from two projects keeps the destination
            // of the last project processed.
            fileDestinations.put(file.getCanonicalPath(), dest);
            sourceDestinations.add(dest);
        }

        // Update dependencies that were resolved as source files
        for (DependencyContainer container : project.getLanguagePropertyList()) {
            // Dependencies pointing at source files are rewritten to their archive path; one
            // neither under the root nor shared keeps its local path and may be rewritten later in
            // resolveUnresolvedFiles.
            Collection<Dependency> propertiesPointedToSourceFiles = container.getDependenciesToBeResolvedAsSourceFiles();

            if (propertiesPointedToSourceFiles != null) {
                propertiesPointedToSourceFiles.forEach(entry -> {
                    File file = new File(entry.getPath());
                    String filePath = getRelativePath(root, file);
                    if (filePath != null) {
                        entry.setPath(projectSourceRoot + '/' + filePath);
                    } else if (sharedFiles.containsKey(file)) {
                        entry.setPath(sharedFiles.get(file));
                    } else {
                        log.warn(String.format("File %s is specified in the source dependency for %s but not a part of project %s sources",
                                file.getAbsolutePath(), container.getType(), project.getName()));
                    }
                });
            }
        }


        Collection<String> resolvedExcludedFiles;
        if(project.getExcluded()!=null) {
            // Excluded paths outside the project root are dropped, and the rest become normalized
            // archive paths.
            resolvedExcludedFiles = project.getExcluded().stream()
                    .map(path -> getRelativePath(root, new File(path)))
                    .filter(Objects::nonNull)
                    .map(relativePath -> new File(projectSourceRoot, relativePath))
                    .map(File::getPath)
                    .map(PackageCreator::normalizePath)
                    .collect(Collectors.toSet());
        } else{
            resolvedExcludedFiles = null;
        }

        // Update project configuration
        project.setRoot(projectSourceRoot);
        project.setSourceFiles(sourceDestinations);
        // Source folders are cleared because their contents are now listed in the source files.
        project.setSourceFolders(null);
        project.setExcluded(resolvedExcludedFiles);
    }

    /**
     * Builds File objects straight from the dependency paths without canonicalizing them, which
     * matters for the contains check in resolveSourceDestinations.
     */
    private Set<File> getSourceFileDependencies(Project project){
        Set<File> sourceFiles = new HashSet<>();
        for (DependencyContainer container : project.getLanguagePropertyList()) {
            Collection<Dependency> propertiesPointedToSourceFiles = container.getDependenciesToBeResolvedAsSourceFiles();

            if (propertiesPointedToSourceFiles != null) {
                sourceFiles.addAll(propertiesPointedToSourceFiles.stream().map(entry-> new File(entry.getPath())).collect(Collectors.toSet()));
            }
        }
        return sourceFiles;
    }

    /**
     * Each deferred file reuses a destination if any project placed it; otherwise it goes to Src/
     * plus its normalized canonical path and is registered, and the project's source-file
     * dependencies are rewritten wherever their canonical path is now mapped. All results are
     * appended to the project's source list.
     */
    private void resolveUnresolvedFiles(Map<Project, List<String>> unresolvedFiles, Map<String, String> fileDestinations){
        // This part is reached if there are shared files that are not included in the list of source files
        for (Map.Entry<Project, List<String>> entry : unresolvedFiles.entrySet()) {
            List<String> resolvedFile = new ArrayList<>();
            Project project = entry.getKey();
            for (String filePath : entry.getValue()) {
                if (fileDestinations.containsKey(filePath)) {
                    resolvedFile.add(fileDestinations.get(filePath));
                } else {
                    log.info(String.format("%s doesn't exist in %s", filePath, project.getRoot()));
                    String dest = MODULES_DIR + '/' + normalizePath(filePath);
                    resolvedFile.add(dest);
                    fileDestinations.put(filePath, dest);

                    // Update dependencies that were resolved as source files
                    for (DependencyContainer container : project.getLanguagePropertyList()) {
                        Collection<Dependency> propertiesPointedToSourceFiles = container.getDependenciesToBeResolvedAsSourceFiles();
                        if (propertiesPointedToSourceFiles != null) {
                            for (Dependency dep : propertiesPointedToSourceFiles) {
                                File file = new File(dep.getPath());

                                String fullPath = null;
                                try{
                                    fullPath = file.getCanonicalPath();
                                } catch(IOException e){
                                    log.debug(String.format("Failed to get canonical path for %s",file.getAbsolutePath()),e);
                                    // If canonicalization fails, the absolute path is used for the
                                    // lookup.
                                    fullPath = file.getAbsolutePath();
                                }

                                if (fileDestinations.containsKey(fullPath)) {
                                    // There is a corresponding source file
                                    dep.setPath(fileDestinations.get(fullPath));
                                }
                            }
                        }
                    }
                }
            }

            project.appendSourceFiles(resolvedFile);
        }
    }

    /**
     * Repeats until all names are unique, because a renamed project can collide again. Each round
     * appends the absolute hash of the root File mod 1000 to every project that repeats an earlier
     * name; the first holder keeps its name. Example: a second app with root hash 123456 becomes
     * app456.
     */
    private void resolveDuplicateProjectNames(Collection<Project> projects){
        while (true) {
            List<Project> duplicates = findProjectsWithSameName(projects);
            if (duplicates.isEmpty()) {
                break;
            }

            for (Project project : duplicates) {
                File file = new File(project.getRoot());
                int hashCode = Math.abs(file.hashCode())%1000;

                project.setName(project.getName() + String.valueOf(hashCode));
            }
        }
    }

    /**
     * The first project with a name is not returned; only later ones that repeat it are.
     */
    private static List<Project> findProjectsWithSameName(Collection<Project> projects) {
        List<Project> duplicates = new ArrayList<>();

        Set<String> names = new HashSet<>();
        for (Project project : projects) {
            if (!names.add(project.getName())) {
                duplicates.add(project);
            }
        }

        return duplicates;
    }

    /**
     * Replaces an existing file or creates missing parent directories, then writes every mapped
     * entry in the map's iteration order. A failure on one entry is logged, printed and skipped,
     * so the zip may be incomplete. The metadata entry, written last, holds the specification as
     * mutated by all earlier steps.
     */
    private void createZip(File destination, ParsedSpecification specification,
                           Map<String, String> fileDestinations) throws IOException {
        if (destination.exists()) {
            destination.delete();
        } else {
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }

        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(Files.newOutputStream(destination.toPath()))) {
            // Write all the files
            for (Map.Entry<String, String> entry : fileDestinations.entrySet()) {
                try {
                    writeToZip(entry.getKey(), entry.getValue(), zos);
                } catch (IOException e) {
                    String msg = String.format(
                            "Error saving the file %s in the project package", entry.getKey());
                    log.error(msg, e);
                    System.out.println(msg);
                }
            }

            // Write the specification
            ZipArchiveEntry metadata = new ZipArchiveEntry(SpecificationAdapter.METADATA_ENTRY);
            zos.putArchiveEntry(metadata);
            SpecificationAdapter.saveSpecification(specification, zos);
            zos.closeArchiveEntry();
            zos.flush();
        }
    }

    private void removeProjectForFileCollectionOnly(List<Project> projects) {
        // Runs after destinations are computed, so these projects' files stay in the map and are
        // still written, but the projects are left out of the saved specification.
        projects.removeIf(Project::isFileCollectionOnly);
    }

    /**
     * A missing path is logged and skipped. A directory is written recursively, with each child's
     * name appended to the entry path and no hidden or binary filtering. A regular file is read
     * fully into memory. Anything else raises an IOException, which createZip catches.
     */
    private void writeToZip(String file, String zipInnerPath, ZipArchiveOutputStream zos) throws IOException {

        Path path = Paths.get(file);
        if (!Files.exists(path)) {
            if(zipInnerPath.startsWith(DEPENDENCIES_DIR)){
                log.warn(String.format("Unable to find dependency '%s'.", file));
            } else{
                log.warn(String.format("Unable to find source file '%s'.", file));
            }
            return;
        } else if (Files.isDirectory(path)) {

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                for (Path p : stream) {
                    // Children are passed by canonical path, so symbolic links are resolved before
                    // reading.
                    writeToZip(p.toFile().getCanonicalPath(), zipInnerPath + "/" + p.toFile().getName(), zos);
                }
            }

        } else if (Files.isRegularFile(path)) {

            byte[] data;
            if (FileNameUtils.getExtension(file).equalsIgnoreCase(ANDROID_ARCHIVE_EXTENSION)) {
                data = parseClassesJarFromAndroidArchive(file);
            } else {
                data = Files.readAllBytes(path);
            }

            if (data != null) {
                ZipArchiveEntry entry = new ZipArchiveEntry(zipInnerPath);
                // Commons Compress needs the size and CRC in advance for a STORED entry written to
                // a plain output stream.
                if(!useCompression){
                    entry.setMethod(ZipArchiveOutputStream.STORED);
                    CRC32 checksumCalculator = new CRC32();
                    checksumCalculator.update(data);
                    entry.setSize(data.length);
                    entry.setCrc(checksumCalculator.getValue());
                }
                zos.putArchiveEntry(entry);
                zos.write(data, 0, data.length);
                zos.flush();
                zos.closeArchiveEntry();
            }

        } else {
            throw new IOException(String.format("%s is not a file", file));
        }
    }

    /**
     * Returns the full bytes of the first entry whose whole name equals classes.jar, ignoring
     * case, or null when there is none, in which case writeToZip writes nothing for the archive.
     */
    private byte[] parseClassesJarFromAndroidArchive(String file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {

            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry entry = it.nextElement();
                if (entry.getName().equalsIgnoreCase("classes.jar")) {
                    InputStream is = zip.getInputStream(entry);

                    ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                    IOUtils.copy(is, byteOutStream);
                    return byteOutStream.toByteArray();
                }
            }
        }

        log.debug("No classes.jar found at " + file);

        return null;
    }

    /**
     * Recursively collects files. Hidden or excluded directories are pruned with their whole
     * subtree. A file with the exact settings name checked below is always dropped, and lock or
     * .gradle files are always kept, bypassing exclusions and the hidden and binary checks. Other
     * files are kept unless excluded by extension or path, hidden or binary.
     */
    private void collectFilesForPayload(File file, Collection<String> excludingFiles,
                                        List<String> excludedExtensions, List<File> results) {
        if (file.isDirectory()) {
            if (!file.isHidden() && !shouldExclude(file, excludingFiles)) {
                // listFiles returns null on an I/O error, and such a directory is skipped.
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        collectFilesForPayload(child, excludingFiles, excludedExtensions, results);
                    }
                }
            }
        } else {
            if(file.getName().equalsIgnoreCase("fortify-sca.settings")) {
                return;
            }
            else if(isDebrickedRelatedFile(file)){
                results.add(file);
            }
            else if (!excludedExtensions.contains(getExtension(file)) && !shouldExclude(file, excludingFiles)) {
                try {
                    if (!isHiddenOrBinary(file)) {
                        results.add(file);
                    }
                } catch (IOException e) {
                    log.warn(String.format("Failed to check if '%s' is binary or not.",file),e);
                }
            } else{
                log.info(String.format("%s is excluded from the package.",file.getAbsolutePath()));
            }
        }
    }

    /**
     * The .lock and .gradle suffix tests are case-sensitive, while the exact-name tests ignore
     * case.
     */
    private boolean isDebrickedRelatedFile(File file){
        return file.getName().equalsIgnoreCase("gradle.debricked.lock") ||
                file.getName().endsWith(".gradle") ||
                file.getName().equalsIgnoreCase("maven.debricked.lock") ||
                file.getName().endsWith(".lock") ||
                file.getName().equalsIgnoreCase("gomod.debricked.lock");
    }

    private boolean shouldExclude(File file, Collection<String> excludingFiles) {
        if (excludingFiles != null) {
            for (String exclude : excludingFiles) {
                if(AntPathMatcher.INSTANCE.match(exclude.replace('\\','/'),file.getAbsolutePath().replace('\\','/'))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The path is made canonical (or absolute on failure), but the base is compared as given with
     * File.equals, so the base must already be in the same form. Returns "" when they are equal,
     * null when the base is not an ancestor, and otherwise a relative path. Example: /p and an
     * existing /p/a/B.java give a/B.java; for a path that does not exist its own name is dropped.
     */
    public String getRelativePath(File base, File path) {
        File fullPath;
        try {
            fullPath = path.getCanonicalFile();
        }catch (IOException e){
            log.debug(String.format("Failed to get canonical path for %s",path.getAbsolutePath()),e);
            fullPath = path.getAbsoluteFile();
        }

        LinkedList<String> pathElts = new LinkedList<>();
        if (fullPath.isFile()) {
            pathElts.add(fullPath.getName());
        }
        File dir = fullPath.isDirectory() ? fullPath : fullPath.getParentFile();
        while (dir != null && !dir.equals(base)) {
            // The filesystem root was reached without meeting base.
            if (dir.getParentFile() == null) {
                // The base is not a parent
                return null;
            }
            pathElts.addFirst(dir.getName());
            dir = dir.getParentFile();
        }
        String joinedRelativePath = String.join("/", pathElts);
        if(!joinedRelativePath.isEmpty()) {
            // On Windows File.getPath turns '/' into backslashes, so the result is normalized
            // back.
            String result = new File(joinedRelativePath).getPath();
            if (isWindows) {
                result = normalizePath(result);
            }
            return result;
        }
        return "";
    }

    private static String normalizePath(String path){
        // Removes every colon, not just one after a drive letter. Example: C:\a\b becomes C/a/b.
        return path.replace('\\','/').replace(":", "");
    }

    public static String getExtension(File f) {
        return getExtension(f.getName());
    }

    /**
     * Returns the lowercase text after the last dot, or null when there is no dot, the dot is the
     * first character, or the name ends with a dot. Example: A.Java gives java, .gitignore gives
     * null.
     */
    public static String getExtension(String s) {
        String ext = null;
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }
}
