/*
 * A plain stand-in for the static analyzer ("sourceanalyzer"), an outside program that can't be had
 * here. Started by the "sourceanalyzer" script next to it with the JDK's source launcher; JDK only.
 *
 * What it does:
 *   -version                                  prints "Source analyzer stand-in <VERSION>"
 *   -b <id> -clean                            deletes the build ID's record
 *   -b <id> [options] <files or folders>      translates: records each file (path and line count)
 *   -b <id> -export-build-session <file.mbs>  writes the record as a mobile build session (zip)
 *   -import-build-session <file.mbs>          restores a record from a session
 *   -b <id> [-b <id2>...] -scan -f <out.fpr>  writes an FPR (zip) listing the recorded files
 *   -cleanup-managed-license                  always fails (no licence server here)
 *   -logfile <file>                           appends its arguments and what it did to that file
 *   -project-root <dir>                       where records live: <dir>/build/<id>/files.txt
 *
 * Settings (environment):
 *   SCA_STUB_PROJECT_ROOT   project root when -project-root is not given
 *                           (default <user.home>/.renriza/sca-stub)
 *   SCA_STUB_SCAN_SECONDS   how long a scan takes (default 0), so progress can be watched
 *   SCA_STUB_JMX_PORT       read by the launcher script: JMX port (no auth) for -scan runs
 *
 * A mobile build session holds "<id>.scasession" (properties: version, buildId) and
 * "nst/files.txt". An FPR holds "files.txt" (one "<line count><TAB><path>" line per translated
 * file) and "scan.properties" (buildId, version, files, lines). Paths are relative to the folder
 * translation ran in, when under it. While scanning, a progress MBean is registered as
 * "com.renriza.sca:type=Progress".
 */

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Unlike a real static analyzer, no source is parsed or analyzed here: translation only merges
 * each file's path and newline-based line count into a per-build-ID text record, and a scan joins
 * the records of every given ID into a file list with totals, so the FPR it writes carries no
 * findings.
 */
public class SourceAnalyzerStub {

    static final String VERSION = "24.4.0.0100";
    static final String MBEAN_NAME = "com.renriza.sca:type=Progress";
    static final String RECORD = "files.txt";

    /** Options that take a value (from the client's analyzer option lists). */
    static final Set<String> VALUE_OPTIONS = Set.of("b", "build-id", "f", "output-file", "logfile", "project-root",
            "export-build-session", "import-build-session", "cp", "classpath", "jdk", "source", "bin", "binary-name",
            "p", "scan-precision", "sc", "scan-policy", "abap-includes", "analyzers", "apex-sobject-path",
            "apex-version", "appserver", "appserver-home", "appserver-version", "bootclasspath", "build-label",
            "build-migration-map", "build-project", "build-version", "checker-directives", "copydirs",
            "cs-extern-alias", "cs-root", "custom-jdk-dir", "dialect", "disable-analyzer",
            "disable-default-rule-type", "disable-language", "django-template-dirs", "document-root",
            "dotnet-applibs", "dotnet-assembly-name", "dotnet-codebehind", "dotnet-core-version",
            "dotnet-crypto-key-file", "dotnet-delay-sign", "dotnet-output-dir", "dotnet-preproc-symbols",
            "dotnet-project-name", "dotnet-public-sign", "dotnet-shared-files", "dotnet-std-version",
            "dotnet-version", "dotnetwebroot", "enable-analyzer", "enable-language", "encoding", "exclude",
            "exit-code-level", "extdirs", "filter", "format", "generated-sources", "gopath", "goproxy", "goroot",
            "gotags", "iac-entry-point", "include-modules", "jvm-default", "libdirs", "multiple-msbuild-targets",
            "noextension-type", "nuget-cache-dir", "php-source-root", "php-version", "pid-file", "project-template",
            "python-path", "python-version", "request-detached-lease", "ruby-path", "rubygem-path", "rules",
            "source-archive", "source-base-dir", "source-jars", "sourcepath", "sql-language",
            "store-license-pool-credentials", "vb-compile-options", "vb-imports", "vb-mytype", "vb-root",
            "xamarin", "xamarin-android-version", "xamarin-ios-version");

    final List<String> buildIds = new ArrayList<>();
    final Map<String, String> values = new LinkedHashMap<>();
    final List<String> flags = new ArrayList<>();
    final List<String> inputs = new ArrayList<>();
    Path logFile;

    public static void main(String[] args) {
        SourceAnalyzerStub stub = new SourceAnalyzerStub();
        int exitCode;
        try {
            stub.parse(args);
            exitCode = stub.run();
        } catch (Exception e) {
            stub.error(e.toString());
            exitCode = 1;
        }
        System.exit(exitCode);
    }

    void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-") || arg.length() == 1) {
                inputs.add(arg);
                continue;
            }
            String name = arg.substring(1);
            if (VALUE_OPTIONS.contains(name)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Option " + arg + " needs a value");
                }
                String value = args[++i];
                if (name.equals("b") || name.equals("build-id")) {
                    buildIds.add(value);
                } else {
                    values.put(name.equals("output-file") ? "f" : name, value);
                }
            } else {
                flags.add(name);
            }
        }
        if (values.containsKey("logfile")) {
            logFile = Paths.get(values.get("logfile")).toAbsolutePath();
        }
        log("Arguments: " + String.join(" ", args));
    }

    int run() throws Exception {
        if (flags.contains("version") || flags.contains("v")) {
            System.out.println("Source analyzer stand-in " + VERSION);
            return 0;
        }
        if (flags.contains("cleanup-managed-license")) {
            return error("Cannot release the managed license: no license server is available");
        }
        if (values.containsKey("import-build-session")) {
            return importSession(Paths.get(values.get("import-build-session")));
        }
        if (buildIds.isEmpty()) {
            return error("No build ID given (-b <id>)");
        }
        if (flags.contains("clean")) {
            for (String id : buildIds) {
                deleteTree(buildDir(id));
                log("Cleaned build ID " + id);
            }
            return 0;
        }
        if (flags.contains("scan")) {
            return scan();
        }
        if (buildIds.size() != 1) {
            return error("Exactly one build ID is needed here");
        }
        String id = buildIds.get(0);
        if (values.containsKey("export-build-session")) {
            return exportSession(id, Paths.get(values.get("export-build-session")));
        }
        return translate(id);
    }

    int translate(String id) throws IOException {
        Path cwd = Paths.get("").toAbsolutePath();
        Map<String, Long> record = readRecord(id);
        int count = 0;
        for (String input : inputs) {
            Path path = cwd.resolve(input).normalize();
            if (!Files.exists(path)) {
                warn("Input not found: " + input);
                continue;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(path)) {
                files = walk.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                String name = file.startsWith(cwd) ? cwd.relativize(file).toString() : file.toString();
                record.put(name.replace('\\', '/'), countLines(file));
                count++;
            }
        }
        if (count == 0) {
            warn("No source files found to translate for build ID " + id);
        }
        writeRecord(id, record);
        log(String.format("Translated %d file(s) into build ID %s", count, id));
        return 0;
    }

    int exportSession(String id, Path mbs) throws IOException {
        Path record = buildDir(id).resolve(RECORD);
        if (!Files.isRegularFile(record)) {
            return error("Unknown build ID: " + id);
        }
        createParent(mbs);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mbs))) {
            zip.putNextEntry(new ZipEntry(id + ".scasession"));
            zip.write(("version=" + VERSION + "\nbuildId=" + id + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("nst/" + RECORD));
            zip.write(Files.readAllBytes(record));
            zip.closeEntry();
        }
        log("Exported build ID " + id + " to " + mbs);
        return 0;
    }

    int importSession(Path mbs) throws IOException {
        String id = null;
        String version = null;
        byte[] record = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(mbs))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (!name.contains("/") && name.endsWith(".scasession")) {
                    id = name.substring(0, name.length() - ".scasession".length());
                    Properties props = new Properties();
                    props.load(new StringReader(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                    version = props.getProperty("version");
                } else if (name.equals("nst/" + RECORD)) {
                    record = zip.readAllBytes();
                }
            }
        }
        if (id == null || record == null) {
            return error("Not a mobile build session: " + mbs);
        }
        if (!VERSION.equals(version)) {
            return error(String.format("The session was made by version %s, this is %s", version, VERSION));
        }
        Path dir = buildDir(id);
        Files.createDirectories(dir);
        Files.write(dir.resolve(RECORD), record);
        log("Imported build ID " + id + " from " + mbs);
        return 0;
    }

    int scan() throws Exception {
        String fpr = values.get("f");
        if (fpr == null) {
            return error("No output file given (-f <file.fpr>)");
        }
        Map<String, Long> files = new LinkedHashMap<>();
        for (String id : buildIds) {
            if (!Files.isRegularFile(buildDir(id).resolve(RECORD))) {
                return error("Unknown build ID: " + id);
            }
            files.putAll(readRecord(id));
        }
        Progress progress = new Progress(files.size());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(MBEAN_NAME);
        server.registerMBean(new StandardMBean(progress, ProgressMBean.class), name);
        try {
            long scanMillis = (long) (Double.parseDouble(env("SCA_STUB_SCAN_SECONDS", "0")) * 1000);
            int steps = Math.max(files.size(), 1);
            for (int i = 0; i < steps; i++) {
                progress.completed = i;
                Thread.sleep(scanMillis / steps);
            }
            progress.completed = files.size();
        } finally {
            server.unregisterMBean(name);
        }

        StringBuilder list = new StringBuilder();
        long lines = 0;
        for (Map.Entry<String, Long> file : files.entrySet()) {
            list.append(file.getValue()).append('\t').append(file.getKey()).append('\n');
            lines += file.getValue();
        }
        String summary = String.format("buildId=%s%nversion=%s%nfiles=%d%nlines=%d%n",
                String.join(":", buildIds), VERSION, files.size(), lines);
        Path out = Paths.get(fpr).toAbsolutePath();
        createParent(out);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            zip.putNextEntry(new ZipEntry("files.txt"));
            zip.write(list.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("scan.properties"));
            zip.write(summary.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        log(String.format("Scanned %d file(s) of build ID %s into %s", files.size(), String.join(":", buildIds), out));
        return 0;
    }

    Path buildDir(String id) {
        String root = values.getOrDefault("project-root",
                env("SCA_STUB_PROJECT_ROOT", Paths.get(System.getProperty("user.home"), ".renriza", "sca-stub").toString()));
        return Paths.get(root, "build", id).toAbsolutePath();
    }

    Map<String, Long> readRecord(String id) throws IOException {
        Map<String, Long> record = new LinkedHashMap<>();
        Path file = buildDir(id).resolve(RECORD);
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    record.put(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)));
                }
            }
        }
        return record;
    }

    void writeRecord(String id, Map<String, Long> record) throws IOException {
        Path dir = buildDir(id);
        Files.createDirectories(dir);
        StringBuilder text = new StringBuilder();
        record.forEach((name, lines) -> text.append(lines).append('\t').append(name).append('\n'));
        Files.writeString(dir.resolve(RECORD), text.toString(), StandardCharsets.UTF_8);
    }

    static long countLines(Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        long lines = 0;
        for (byte b : data) {
            if (b == '\n') {
                lines++;
            }
        }
        return (data.length > 0 && data[data.length - 1] != '\n') ? lines + 1 : lines;
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : walk.sorted((a, b) -> b.compareTo(a)).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    static void createParent(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    void log(String message) {
        if (logFile == null) {
            return;
        }
        try {
            createParent(logFile);
            try (OutputStream out = Files.newOutputStream(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                 PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8)) {
                print.println("[sourceanalyzer stand-in] " + message);
            }
        } catch (IOException e) {
            System.err.println("Cannot write log file " + logFile + ": " + e);
        }
    }

    void warn(String message) {
        System.err.println("[warning] " + message);
        log("[warning] " + message);
    }

    int error(String message) {
        System.err.println("[error] " + message);
        log("[error] " + message);
        return 1;
    }

    /** The progress MBean's attributes, named like the client's progress bean properties. */
    public interface ProgressMBean {
        long getElapsedTime();

        double getPercentCompleted();

        String getCurrentPhaseMessage();

        long getEstimatedTimeRemaining();

        int getItemsCompletedInCurrentPhase();

        int getItemsRemainingInCurrentPhase();

        String getCurrentPhaseUnits();

        boolean getCurrentPhaseIsVariableLength();

        boolean getAnalysisHasStarted();
    }

    public static class Progress implements ProgressMBean {
        final long start = System.currentTimeMillis();
        final int total;
        volatile int completed;

        Progress(int total) {
            this.total = total;
        }

        public long getElapsedTime() {
            return System.currentTimeMillis() - start;
        }

        public double getPercentCompleted() {
            return total == 0 ? 1.0 : (double) completed / total;
        }

        public String getCurrentPhaseMessage() {
            return "Analyzing files";
        }

        public long getEstimatedTimeRemaining() {
            return completed == 0 ? 0 : getElapsedTime() * (total - completed) / completed;
        }

        public int getItemsCompletedInCurrentPhase() {
            return completed;
        }

        public int getItemsRemainingInCurrentPhase() {
            return total - completed;
        }

        public String getCurrentPhaseUnits() {
            return "files";
        }

        public boolean getCurrentPhaseIsVariableLength() {
            return false;
        }

        public boolean getAnalysisHasStarted() {
            return true;
        }
    }
}
