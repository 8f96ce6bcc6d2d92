/*
 * DotnetStub: a plain stand-in for the .NET SDK's "dotnet" command, which can't be had here.
 * It compiles nothing; it only answers the two calls the client's .NET packaging makes.
 *
 *   dotnet clean <file>           reads the projects, exits 0 (there are no outputs to remove)
 *   dotnet build [switches] <file>
 *       reads the projects of <file> (a .sln, or a .csproj/.vbproj) and writes
 *       $CS_ARG_FILE_DIR/CloudScanArguments.json as the install root's MSBuild target would:
 *       {"projects":[{"name","root","sourceFiles":[..],"references":[..],"useFrameworkAspNetTranslator":b}]}
 *       plus the logs asked for by /fileloggerparameters:LogFile=<log> (text) and
 *       /binaryLogger:LogFile=<x>.binlog (text, and <x>.ProjectImports.zip with the project files).
 *
 * Source files are found as the SDK includes them: in an SDK-style project every *.cs (*.vb for
 * .vbproj) and web page under the project folder except bin/ and obj/, less "Compile Remove"
 * globs; in any project also the explicit Compile/Content Include items. References are
 * ProjectReference (the referenced project file), Reference HintPath and PackageReference (its
 * NuGet cache path). useFrameworkAspNetTranslator is set for a project that targets .NET Framework
 * (TargetFrameworkVersion v4.x, or TargetFramework like net48) and holds .aspx files.
 * A project file that is missing or not XML ends the run with exit code 1 and an error message.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class DotnetStub {
    private static final List<String> WEB_PAGES = List.of("aspx", "ascx", "asax", "ashx", "asmx", "master", "cshtml", "vbhtml", "razor");
    private static final Pattern SLN_PROJECT = Pattern.compile("^Project\\(\"[^\"]*\"\\)\\s*=\\s*\"[^\"]*\",\\s*\"([^\"]+\\.(?:cs|vb)proj)\"", Pattern.MULTILINE);

    record Proj(Path file, Set<Path> sources, Set<Path> references, boolean web) {
        String name() {
            return file.getFileName().toString().replaceFirst("\\.[^.]+$", "");
        }

        Path root() {
            return file.getParent();
        }
    }

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        if (!command.equals("clean") && !command.equals("build")) {
            System.err.println("dotnet stand-in: only 'clean' and 'build' are answered, not: " + String.join(" ", args));
            System.exit(1);
        }
        // On Linux a path starts with '/', like a switch: the build file is the argument naming a file.
        Path buildFile = Arrays.stream(args).skip(1).map(Path::of).filter(Files::isRegularFile)
                .reduce((a, b) -> b).orElse(null);
        if (buildFile == null) {
            System.err.println("error MSB1003: Specify a project or solution file.");
            System.exit(1);
        }
        buildFile = buildFile.toAbsolutePath().normalize();
        List<Proj> projects = new ArrayList<>();
        try {
            for (Path file : projectFiles(buildFile)) {
                projects.add(read(file));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        if (command.equals("build")) {
            String dir = System.getenv("CS_ARG_FILE_DIR");
            if (dir != null) {
                Files.writeString(Path.of(dir, "CloudScanArguments.json"), json(projects));
            }
            writeLogs(args, projects);
        }
        System.out.println(command.equals("build") ? "Build succeeded." : "Clean succeeded.");
    }

    private static List<Path> projectFiles(Path buildFile) throws IOException {
        if (!buildFile.toString().toLowerCase(Locale.ROOT).endsWith(".sln")) {
            return List.of(buildFile);
        }
        List<Path> files = new ArrayList<>();
        Matcher m = SLN_PROJECT.matcher(Files.readString(buildFile));
        while (m.find()) {
            Path file = buildFile.resolveSibling(m.group(1).replace('\\', '/')).normalize();
            if (!Files.isRegularFile(file)) {
                throw new IOException(buildFile + ": error MSB3202: The project file " + file + " was not found.");
            }
            files.add(file);
        }
        return files;
    }

    private static Proj read(Path file) throws Exception {
        Document doc;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            doc = builder.parse(file.toFile());
        } catch (Exception e) {
            throw new Exception(file + ": error MSB4025: The project file could not be loaded. " + e.getMessage(), e);
        }
        Element project = doc.getDocumentElement();
        Path root = file.getParent();
        String language = file.toString().endsWith(".vbproj") ? "vb" : "cs";
        boolean sdkStyle = !project.getAttribute("Sdk").isEmpty();

        Set<Path> sources = new LinkedHashSet<>();
        if (sdkStyle && !"false".equalsIgnoreCase(property(doc, "EnableDefaultCompileItems"))) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile)
                        .filter(p -> !p.startsWith(root.resolve("bin")) && !p.startsWith(root.resolve("obj")))
                        .filter(p -> extension(p).equals(language) || WEB_PAGES.contains(extension(p)))
                        .forEach(sources::add);
            }
        }
        for (String tag : List.of("Compile", "Content")) {
            for (Element item : items(doc, tag)) {
                for (String include : split(item.getAttribute("Include"))) {
                    sources.addAll(expand(root, include));
                }
                for (String remove : split(item.getAttribute("Remove"))) {
                    PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + root.resolve(remove));
                    sources.removeIf(matcher::matches);
                }
            }
        }

        Set<Path> references = new LinkedHashSet<>();
        for (Element item : items(doc, "ProjectReference")) {
            split(item.getAttribute("Include")).forEach(r -> references.add(root.resolve(r).normalize()));
        }
        for (Element item : items(doc, "Reference")) {
            String hintPath = child(item, "HintPath");
            if (!hintPath.isEmpty()) {
                references.add(root.resolve(hintPath.replace('\\', '/')).normalize());
            }
        }
        String targetFramework = property(doc, "TargetFramework").isEmpty()
                ? property(doc, "TargetFrameworks").split(";")[0] : property(doc, "TargetFramework");
        Path nuget = System.getenv("NUGET_PACKAGES") != null ? Path.of(System.getenv("NUGET_PACKAGES"))
                : Path.of(System.getProperty("user.home"), ".nuget", "packages");
        for (Element item : items(doc, "PackageReference")) {
            String id = item.getAttribute("Include");
            String version = item.hasAttribute("Version") ? item.getAttribute("Version") : child(item, "Version");
            references.add(nuget.resolve(id.toLowerCase(Locale.ROOT)).resolve(version.toLowerCase(Locale.ROOT))
                    .resolve("lib").resolve(targetFramework).resolve(id + ".dll"));
        }

        boolean framework = property(doc, "TargetFrameworkVersion").startsWith("v")
                || targetFramework.matches("net\\d+");
        boolean web = framework && sources.stream().anyMatch(p -> extension(p).equals("aspx"));
        return new Proj(file, sources, references, web);
    }

    /** A literal path, or a glob such as "**\*.cs", resolved against the project folder. */
    private static List<Path> expand(Path root, String include) throws IOException {
        if (!include.contains("*") && !include.contains("?")) {
            return List.of(root.resolve(include).normalize());
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + root.resolve(include));
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).filter(matcher::matches).toList();
        }
    }

    private static List<String> split(String value) {
        return Arrays.stream(value.split(";")).map(String::trim).filter(s -> !s.isEmpty())
                .map(s -> s.replace('\\', '/')).toList();
    }

    private static List<Element> items(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        List<Element> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            // Items live in ItemGroups; "Compile" etc. elsewhere (e.g. in a Target) are skipped.
            if (item.getParentNode().getNodeName().equals("ItemGroup")) {
                items.add(item);
            }
        }
        return items;
    }

    private static String property(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String child(Element item, String name) {
        NodeList nodes = item.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String json(List<Proj> projects) {
        return projects.stream().map(p -> "{\"name\":" + quote(p.name()) + ",\"root\":" + quote(p.root().toString())
                + ",\"sourceFiles\":" + array(p.sources()) + ",\"references\":" + array(p.references())
                + ",\"useFrameworkAspNetTranslator\":" + p.web() + "}")
                .collect(Collectors.joining(",", "{\"projects\":[", "]}\n"));
    }

    private static String array(Set<Path> paths) {
        return paths.stream().map(p -> quote(p.toString())).collect(Collectors.joining(",", "[", "]"));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Writes the file log and the binary log (with its ProjectImports zip) that the switches ask for. */
    private static void writeLogs(String[] args, List<Proj> projects) throws IOException {
        for (String arg : args) {
            Matcher m = Pattern.compile("^[/-](?:fileloggerparameters|flp|binarylogger|bl):.*?LogFile=([^;]+)", Pattern.CASE_INSENSITIVE).matcher(arg);
            if (!m.find()) {
                continue;
            }
            Path log = Path.of(m.group(1));
            Files.writeString(log, "dotnet stand-in " + String.join(" ", args) + "\n"
                    + projects.stream().map(p -> "Project " + p.name() + ": " + p.sources().size() + " source files\n").collect(Collectors.joining()));
            if (log.toString().endsWith(".binlog")) {
                Path zip = log.resolveSibling(log.getFileName().toString().replaceFirst("\\.binlog$", ".ProjectImports.zip"));
                try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
                    for (Path file : projects.stream().map(Proj::file).collect(Collectors.toCollection(LinkedHashSet::new))) {
                        zos.putNextEntry(new ZipEntry(file.toString().replaceFirst("^/", "")));
                        Files.copy(file, zos);
                        zos.closeEntry();
                    }
                }
            }
        }
    }
}
