/*
 * Restores npm dependencies before a scan. It walks the directory tree for package.json files
 * outside any node_modules folder. For each one it runs an install command in that file's folder
 * through installModules, choosing the tool by which lock file sits beside it.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class JsProjectConfigurator extends LanguageProjectConfigurator {
	private static final String NODE_MODULES = "node_modules";
	private static final String PACKAGE_JSON = "package.json";
	
	@Override
	protected void restoreDependencies(File currentDir) throws IOException {
		List<File> packageJsonFiles = new ArrayList<>();
        Files.walkFileTree(currentDir.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                if (attrs.isRegularFile() && path.getFileName().toString().equals(PACKAGE_JSON)) {
	                String fullPath = path.toAbsolutePath().toString();
	                // Compares whole path segments, so /app/node_modules/x/package.json is skipped
	                // while /app/my_node_modules/package.json is kept. Because the absolute path
	                // is split, a node_modules folder above currentDir also excludes every file
	                // below it.
	                String[] dirs = fullPath.split(Pattern.quote(File.separator));
	                // ignore package.json in node_modules directory
	                if (!Arrays.asList(dirs).contains(NODE_MODULES)) {
	                    packageJsonFiles.add(path.toFile());
	                }
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // Installs start only after the walk ends, so the node_modules trees they create are never
        // visited. yarn.lock wins when both lock files exist. Failures are only logged by
        // installModules, so the loop goes on to the next folder.
        for (File packageJsonFile : packageJsonFiles) {
            File baseDir = packageJsonFile.getParentFile();
            if (FileUtil.isExistingFile(new File(baseDir, "yarn.lock"))) {
                //install dependent node modules using yarn
                installModules(baseDir, "yarn install");
            } else if (FileUtil.isExistingFile(new File(baseDir, "package-lock.json"))) {
                //install dependent node modules from the lock file using npm
                installModules(baseDir, "npm ci");
            } else {
            	//install dependent node modules using npm
            	installModules(baseDir, "npm install");
            }
        }
	}
}
