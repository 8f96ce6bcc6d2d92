/*
 * Finds a Python interpreter, either inside a given virtual environment or on PATH, detects its
 * major version and whether it runs inside a virtual environment, and can install a requirements
 * file into it with pip. collectPythonInfo is the entry point. When a requirements file is set and
 * no environment is active, it builds or reuses a temporary virtual environment cached per working
 * directory. installDependenciesFromRequirements accepts the executable and flag that the returned
 * PythonInfo carries. Interpreter details come from helper scripts in the resources directory, run
 * by executePythonScript and parsed from their printed lines. The requirements path given to the
 * constructor is shared state, read when the temporary environment is created, compared and
 * filled.
 */
package com.renriza.cloud.cli.util;

import com.renriza.system.Version;
import com.renriza.util.FileUtil;
import com.renriza.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PythonHandler {
    /**
     * Folder under the application working directory that holds every temporary virtual
     * environment built by createAndReturnTempVirtualEnv.
     */
    private static final String PYTHON_VIRTUAL_ENV_FOLDER_NAME = "pve";
    /**
     * Used with matches(), so the whole name must fit: "python", "python3" and "python3.11" match,
     * while "python-config" does not; on Windows the name must also end in ".exe".
     */
    private final Pattern pythonExecPattern = Pattern.compile("^python\\d*(\\.\\d+)*" + (SystemUtils.IS_OS_WINDOWS ? "\\.exe$" : ""));
    /**
     * Helper script names, resolved against the resources directory by
     * getPythonScriptFromResources.
     */
    private final String GET_PYTHON_VERSION_SCRIPT = "get-python-version.py";
    private final String GET_SITE_PACKAGES_SCRIPT = "get-site-packages.py";
    private final String DETECT_VIRTUAL_ENVIRONMENT_SCRIPT = "detect-virtual-environment.py";
    private final Log log;
    private final String productType;
    private final String requirementsFilePath;

    public PythonHandler(Log log, String productType, String requirementsFilePath) {
        this.log = log != null ? log : LogFactory.getLog(getClass());
        // A null product type falls back to a default, which selects the working directory used
        // for temporary environments.
        this.productType = productType != null ? productType : "scancentral";
        // May be null; every requirements-related step is skipped or refused when it is.
        this.requirementsFilePath = requirementsFilePath;
    }

    /**
     * The returned flag is true for an explicit path and otherwise reflects the detection script.
     * When a temporary environment is created, the flag stays false while the executable points
     * into that environment. The version is always that of the interpreter found first.
     */
    public PythonInfo collectPythonInfo(String virtualEnvironmentPath, String autodetectedPythonVersion) throws ExecutionException {
        String pythonExe;
        int pythonVersion;
        boolean virtualEnvironment;

        // an explicitly given virtual environment takes precedence; otherwise a Python executable is looked up on PATH
        if (virtualEnvironmentPath != null) {
            if (!FileUtil.isExistingDirectory(virtualEnvironmentPath)) {
                throw new ExecutionException(String.format("The specified Python virtual environment %s does not exist.", virtualEnvironmentPath));
            }
            // in Windows: <virtual environment path>\Scripts\python.exe
            // in Unix: <virtual environment path>/bin/python3
            pythonExe = getPythonExecPath(virtualEnvironmentPath);
            if (pythonExe == null) {
                throw new ExecutionException("A Python executable was not found in " + virtualEnvironmentPath);
            }
            pythonVersion = detectPythonVersion(pythonExe);
            virtualEnvironment = true;
        } else {
            // A null version accepts the first python executable found on PATH; otherwise only one
            // reporting that major version is accepted.
            pythonExe = detectPythonExecOnPath(autodetectedPythonVersion);

            if (pythonExe == null) {
                throw new ExecutionException(String.format("Proper %s executable is not found.",
                        autodetectedPythonVersion != null ? "python " + autodetectedPythonVersion : "python"));
            }
            pythonVersion = detectPythonVersion(pythonExe);
            virtualEnvironment = detectVirtualEnvironmentActivated(pythonExe);

            // An already active environment is used as is; a temporary one is built only when a
            // requirements file can fill it.
            if (!virtualEnvironment && requirementsFilePath != null) {
                String tempVirtualEnvFolder = createAndReturnTempVirtualEnv(pythonExe, pythonVersion);
                pythonExe = getPythonExecPath(tempVirtualEnvFolder);
            }
        }

        return new PythonInfo(pythonExe, pythonVersion, virtualEnvironment);
    }

    /**
     * Does nothing when skipBuild is set. With a requirements file it installs into pythonExe.
     * Without one it fails unless the interpreter is already in a virtual environment, whose
     * packages are then used unchanged.
     */
    public void installDependenciesFromRequirements(String pythonExe, boolean virtualEnvironment, boolean skipBuild) throws ExecutionException {
        if (!skipBuild) {
            if (requirementsFilePath != null) {
                runPipInstall(pythonExe, requirementsFilePath);
            } else if (!virtualEnvironment) {
                throw new ExecutionException("Virtual environment is deactivated. There is no Python installation from which to collect packages." +
                        System.lineSeparator() + "You must start ScanCentral client from an activated virtual environment, specify a path " +
                        "to an existing virtual environment, or specify a path to a requirements file.");
            }
        }
    }

    /**
     * Fails with ExecutionException when pip cannot be imported or when pip exits non-zero.
     */
    private void runPipInstall(String pythonExe, String requirements) throws ExecutionException {
        Process proc = null;
        CompletableFuture<String> errorOutput = null;
        ProcessBuilder pb = new ProcessBuilder();
        // Probes by running "import pip" with the same interpreter, so pip must belong to that
        // installation.
        if (checkPythonModuleExistence(pythonExe, "pip")) {
            try {
                List<String> args = new ArrayList<>(Arrays.asList(pythonExe, "-m", "pip"));
                args.addAll(Arrays.asList("install", "-r", requirements));
                pb.command(args);
                log.info("Execute " + StringUtil.join(pb.command(), " "));
                proc = pb.start();
                // The error output is read while pip runs, so that a full pipe cannot block pip.
                InputStream errorStream = proc.getErrorStream();
                errorOutput = CompletableFuture.supplyAsync(() -> readLinesFromStream(errorStream));
                // Reads standard output on this thread until the stream ends, which normally
                // happens when pip exits.
                String output = readLinesFromStream(proc.getInputStream());
                log.debug("Process output:" + System.lineSeparator() + output);
                proc.waitFor();
            } catch (IOException | InterruptedException e) {
                // Start or wait failures are only logged here; the exit-value check below still
                // runs whenever the process was started.
                log.error(e);
            }
            // Error output is logged only after a non-zero exit, and any such exit aborts with an
            // ExecutionException.
            if (proc != null && proc.exitValue() != 0) {
                log.error("Process finished with " + proc.exitValue() + " exit value. Error output:");
                log.error(errorOutput.join());
                throw new ExecutionException("Python packages installation finished with an error. See the log file for details.");
            }
        } else {
            log.warn("Pip was not found. Requirements cannot be installed");
            throw new ExecutionException("Pip was not found. The requirements can not be installed");
        }
    }

    /**
     * Runs the site-packages script and keeps only lines that name existing directories. It drops
     * the script's own folder, which Python puts on its module path when running a script.
     */
    public List<String> detectSitePackagesFolder(String pythonExec) throws ExecutionException {
        File pythonScript = getPythonScriptFromResources(GET_SITE_PACKAGES_SCRIPT);
        List<String> sitePackages = executePythonScript(pythonExec, pythonScript);
        return sitePackages.stream()
                .filter(sitePackage -> !sitePackage.equals(pythonScript.getParent()))
                .filter(FileUtil::isExistingDirectory)
                .collect(Collectors.toList());
    }

    private String getPythonExecPath(String pythonInstallationDir) {
        return findExecutablePath(pythonInstallationDir, Arrays.asList("", "Scripts", "bin"), pythonExecPattern);
    }

    /**
     * Subfolders that do not exist give a null listing and are skipped. Within one folder the
     * first executable match in listing order wins, so with both python and python3 present either
     * may be picked.
     */
    private String findExecutablePath(String pythonInstallationDir, List<String> relativeSubfolders, Pattern filePattern) {
        for (String subfoldersPath : relativeSubfolders) {
            File f = new File(pythonInstallationDir, subfoldersPath);
            File[] files = f.listFiles();
            if (files != null) {
                Optional<String> exec = Stream.of(files)
                        .filter(file -> filePattern.matcher(file.getName()).matches())
                        .filter(File::canExecute)
                        .map(File::getAbsolutePath)
                        .findFirst();

                if (exec.isPresent()) {
                    return exec.get();
                }
            }
        }
        return null;
    }

    /**
     * Layout is <working dir>/pve/py<version>/<hash>/<project folder name>; for version 3 and
     * current directory /work/app this is pve/py3/<hash>/app. The hash folder also keeps a copy of
     * the requirements file, used to decide whether the environment can be reused.
     */
    private String createAndReturnTempVirtualEnv(String pythonExec, int pythonVersion) throws ExecutionException {
        String version = Version.getMajorMinorDotPatchVersion(ClientVersionUtil.getVersion());
        String cloudscanWorkingDir = CloudscanPathUtil.getAppWorkingDir(productType, version);
        File pythonVirtualEnvFolder = new File(cloudscanWorkingDir, PYTHON_VIRTUAL_ENV_FOLDER_NAME);
        File userDir = SystemUtils.getUserDir();
        // The hash of the current directory keeps apart projects that share a folder name in
        // different locations.
        int hash = userDir.hashCode();
        File tempVirtualEnv = new File(FileUtil.path(pythonVirtualEnvFolder.getAbsolutePath(), "py" + pythonVersion, String.valueOf(hash), userDir.getName()));
        if (tempVirtualEnv.exists()) {
            // Reuse happens only when the stored copy of the requirements file matches the current
            // one byte for byte.
            if (!isRequirementsFileChanged(tempVirtualEnv.getParentFile())) {
                log.info("Temporary Python " + pythonVersion + " virtual environment for project [" + userDir.getAbsolutePath() +"] already exists. Use the existing virtual environment.");
                log.info("Remove " + tempVirtualEnv.getAbsolutePath() + " folder to generate new one.");
                return tempVirtualEnv.getAbsolutePath();
            }
            log.info("Deleting temporary virtual environment: " + tempVirtualEnv.getParentFile().getAbsolutePath());
            try {
                // Deletes the whole hash folder, including the old requirements copy, so the copy
                // below starts fresh.
                FileUtils.deleteDirectory(tempVirtualEnv.getParentFile());
            } catch (IOException ex) {
                throw new ExecutionException("Unable to delete virtual environment folder in " + tempVirtualEnv.getParentFile().getAbsolutePath(), ex);
            }
        }
        if (tempVirtualEnv.getParentFile() != null && !tempVirtualEnv.getParentFile().exists()) {
            if (!tempVirtualEnv.getParentFile().mkdirs()) {
                throw new ExecutionException("Unable to create virtual environment folder in " + tempVirtualEnv.getParentFile().getAbsolutePath());
            }
        }

        // The copy is made before the environment is created. If creation fails, the next run
        // finds no environment folder and builds it again regardless of the copy.
        copyRequirementsToTempVirtualEnv(tempVirtualEnv.getParentFile());

        // Python 3 uses the built-in venv module; any other version uses virtualenv.
        String virtualEnvironmentPythonModule = pythonVersion == 3 ? "venv" : "virtualenv";
        if (!checkPythonModuleExistence(pythonExec, virtualEnvironmentPythonModule)) {
            if (!checkPythonModuleExistence(pythonExec, "pip")) {
                log.error("Unable to install virtualenv module because pip was not found");
                throw new ExecutionException("Unable to create temporary virtual environment. See the log file for details");
            } else {
                log.info("Install virtualenv into used user python installation(" + pythonExec + ")");
                ProcessBuilder virtualEnvironmentInstallProcessBuilder = new ProcessBuilder();
                List<String> args = new ArrayList<>();
                args.addAll(Arrays.asList(pythonExec, "-m", "pip"));
                args.add("install");
                args.add("--user");
                args.add("virtualenv");
                virtualEnvironmentInstallProcessBuilder.command(args);
                // pip's output is discarded and its error output read while it runs, so that no full
                // pipe can block it.
                virtualEnvironmentInstallProcessBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                try {
                    Process installVirtualEnvProc = virtualEnvironmentInstallProcessBuilder.start();
                    InputStream errorStream = installVirtualEnvProc.getErrorStream();
                    CompletableFuture<String> errorOutput = CompletableFuture.supplyAsync(() -> readLinesFromStream(errorStream));
                    if (installVirtualEnvProc.waitFor() == 0) {
                        // After a --user install, virtualenv is used even for Python 3, because
                        // venv was found missing.
                        virtualEnvironmentPythonModule = "virtualenv";
                    } else {
                        log.error(errorOutput.join());
                        throw new ExecutionException("Unable to create temporary virtual environment. See the log file for details");
                    }
                } catch (InterruptedException | IOException e) {
                    log.error(e);
                    throw new ExecutionException("Unable to create temporary virtual environment. See the log file for details");
                }
            }
        }

        log.info("Creating temporary virtual environment in " + tempVirtualEnv.getAbsolutePath());
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(pythonExec, "-m", virtualEnvironmentPythonModule, tempVirtualEnv.getAbsolutePath());
        try {
            Process proc = processBuilder.start();
            // Standard output of the creation process is never read; error output is read only
            // after it has exited.
            if (proc.waitFor() == 0) {
                return tempVirtualEnv.getAbsolutePath();
            } else {
                log.error(readLinesFromStream(proc.getErrorStream()));
            }
        } catch (IOException | InterruptedException e) {
            log.error(e);
        }

        // Reached after a non-zero exit, an I/O failure or an interruption, all of which end in
        // the same exception.
        throw new ExecutionException("Unable to create temporary virtual environment. See the log file for details");
    }

    /**
     * A relative requirements path is resolved against the current directory, as in
     * copyRequirementsToTempVirtualEnv, so both refer to the same file. The copy is looked up by
     * the current file's name. If no copy has that name, for example after switching to a
     * differently named requirements file, the result is "changed".
     */
    private boolean isRequirementsFileChanged(File tempVirtualEnvParent) throws ExecutionException {
        File currentRequirements;
        if (Paths.get(requirementsFilePath).isAbsolute()) {
            currentRequirements = new File(requirementsFilePath);
        } else {
            currentRequirements = new File(SystemUtils.getUserDir(), requirementsFilePath);
        }
        File existingRequirements = new File(tempVirtualEnvParent, currentRequirements.getName());
        if (existingRequirements.exists()) {
            try {
                boolean result = !FileUtils.contentEquals(currentRequirements, existingRequirements);
                if (result) {
                    log.info("The requirements file has been changed");
                }
                return result;
            } catch (IOException ex) {
                throw new ExecutionException("Unable to compare requirements files", ex);
            }
        } else {
            log.info("The requirements file name may have been changed");
            return true;
        }
    }

    /**
     * Keeps the source file name, which is what isRequirementsFileChanged later looks up.
     */
    private void copyRequirementsToTempVirtualEnv(File tempVirtualEnvParent) throws ExecutionException {
        File source;
        if (Paths.get(requirementsFilePath).isAbsolute()) {
            source = new File(requirementsFilePath);
        } else {
            source = new File(SystemUtils.getUserDir(), requirementsFilePath);
        }
        File dest = new File(tempVirtualEnvParent, source.getName());
        try {
            log.info(String.format("Copying %s into %s", source.getAbsolutePath(), dest.getParentFile().getAbsolutePath()));
            FileUtils.copyFile(source, dest);
        } catch (IOException ex) {
            String message = String.format("Unable to copy %s into %s", source.getAbsolutePath(), dest.getParentFile().getAbsolutePath());
            throw new ExecutionException(message, ex);
        }
    }

    /**
     * Walks PATH entries in order and returns the first regular executable file whose name matches
     * the python pattern. Returns null when none qualifies.
     */
    private String detectPythonExecOnPath(String requiredPythonVersion) {
        for (String dir : System.getenv("PATH").split(Pattern.quote(File.pathSeparator))) {
            File directory = new File(dir);
            File[] files = directory.listFiles((d, name) -> pythonExecPattern.matcher(name).matches());

            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.canExecute()) {
                        // Each candidate is run to check its version. For "3", a python2 found
                        // earlier on PATH is skipped in favour of a later python3. A non-numeric
                        // requirement throws NumberFormatException for every candidate, so the
                        // search ends with null.
                        if (requiredPythonVersion != null) {
                            try {
                                if (Integer.parseInt(requiredPythonVersion) == detectPythonVersion(file.getAbsolutePath())) {
                                    return file.getAbsolutePath();
                                }
                            } catch (NumberFormatException | ExecutionException e) {
                                log.debug(String.format("%s is not Python %s version", file.getAbsolutePath(), requiredPythonVersion));
                            }
                        } else {
                            return file.getAbsolutePath();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs "python -c import <module>". Only a result of 0 from runner.execute() counts as
     * present; an IOException counts as absent.
     */
    private boolean checkPythonModuleExistence(String pythonExec, String module) {
        try {
            String[] command = {pythonExec, "-c", String.format("import %s", module)};
            ProcessRunner runner = new ProcessRunner(command, false);
            return runner.execute() == 0;
        } catch (IOException e) {
            log.error(e);
        }
        return false;
    }

    private File getPythonScriptFromResources(String scriptName) {
        return new File(CloudscanPathUtil.getCloudscanResourcesDir(), scriptName);
    }

    /**
     * Takes the first printed line as an integer major version. Empty output, or a line such as
     * "3.11", leads to ExecutionException.
     */
    private int detectPythonVersion(String pythonExec) throws ExecutionException {
        List<String> result = executePythonScript(pythonExec, getPythonScriptFromResources(GET_PYTHON_VERSION_SCRIPT));
        if (!result.isEmpty()) {
            try {
                return Integer.parseInt(result.get(0));
            } catch (NumberFormatException e) {
                log.error(e);
                throw new ExecutionException("Unable to detect Python version.");
            }
        } else {
            throw new ExecutionException("Unable to detect Python version.");
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case. Empty output also gives
     * false.
     */
    private boolean detectVirtualEnvironmentActivated(String pythonExec) throws ExecutionException {
        List<String> result = executePythonScript(pythonExec, getPythonScriptFromResources(DETECT_VIRTUAL_ENVIRONMENT_SCRIPT));
        if (!result.isEmpty()) {
            return Boolean.parseBoolean(result.get(0));
        }
        return false;
    }

    /**
     * Returns each line the script prints to standard output, in order. Anything on error output
     * is logged but does not fail the call. Start failure, interruption or a read error becomes
     * ExecutionException.
     */
    private List<String> executePythonScript(String pythonExec, File scriptFile) throws ExecutionException {
        ProcessBuilder pb = new ProcessBuilder();

        pb.command(pythonExec, scriptFile.getAbsolutePath());
        List<String> printedLines = new ArrayList<>();

        try {
            log.debug("Execute " + StringUtil.join(pb.command(), " "));
            Process proc = pb.start();
            InputStream in = proc.getInputStream();
            // Waits for the script to exit before reading its standard output.
            proc.waitFor();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = br.readLine()) != null) {
                    printedLines.add(line);
                }
            } catch (IOException e) {
                log.error(e);
                throw new ExecutionException("Unable to read output from: " + StringUtil.join(pb.command(), " "));
            } finally {
                // Runs whether or not the standard output read succeeded, so error output is
                // logged in both cases.
                String errorOutput = readLinesFromStream(proc.getErrorStream());
                if (!errorOutput.isEmpty()) {
                    log.error(errorOutput);
                }
            }
            return printedLines;
        } catch (InterruptedException | IOException e) {
            log.error(e);
            throw new ExecutionException("Unable to execute command " + StringUtil.join(pb.command(), " "));
        }
    }

    /**
     * Appends the platform line separator after every line, so the result is empty only for an
     * empty stream or a read failure, which is logged.
     */
    private String readLinesFromStream(InputStream is) {
        String result;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder appendable = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                appendable.append(line).append(System.lineSeparator());
            }
            result = appendable.toString();
        } catch (IOException e) {
            log.error(e);
            result = "";
        }
        return result;
    }

    /**
     * Single checked exception type for every failure in locating, probing or preparing Python.
     */
    public static class ExecutionException extends Exception {
        public ExecutionException(String msg) {
            super(msg);
        }

        public ExecutionException(String msg, Exception e) {
            super(msg, e);
        }
    }

    /**
     * Immutable result of collectPythonInfo; the private constructor means only the enclosing
     * class creates it.
     */
    public static class PythonInfo {
        private final int version;
        private final String pythonExe;
        private final boolean virtualEnvironment;

        private PythonInfo(String pythonExe, int version, boolean virtualEnvironment) {
            this.version = version;
            this.pythonExe = pythonExe;
            this.virtualEnvironment = virtualEnvironment;
        }

        public String getPythonExe() {
            return pythonExe;
        }

        public int getVersion() {
            return version;
        }

        public boolean isVirtualEnvironment() {
            return virtualEnvironment;
        }
    }
}
