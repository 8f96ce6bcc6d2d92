/*
 * Adds Ruby gem folders to a project when the current directory holds Ruby sources.
 * configureProject calls getGemPaths, which runs the gem tool in that directory; on Windows it
 * goes through the comspec shell. Each returned folder is wrapped in a dependency with an empty
 * extension list. The set is insertion-ordered, so a path repeated in the tool output appears
 * once, in the order it was first seen.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.projectpackager.dependency.Dependency;
import com.renriza.cloud.projectpackager.dependency.DirectoryPatternDependency;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.spec.properties.RubyProperties;
import com.renriza.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class RubyProjectConfigurator extends LanguageProjectConfigurator {

    /**
     * For Ruby sources, every non-empty gems folder of the gem paths becomes a gem path of the
     * Ruby properties.
     */
    @Override
    protected void configureProject(File currentDir, Project project, List<String> translationArguments) {
        // The Ruby properties are added even when no gem folder was found, for example when gem is
        // not installed.
        if (FileExtensionUtil.containsSourceExtensionOf(currentDir, Technology.getTechnology("ruby"))) {
            RubyProperties rubyProperties = new RubyProperties();
            List<Dependency> gemPaths = new ArrayList<>();
            for (String gemPath : getGemPaths(currentDir)) {
                gemPaths.add(new DirectoryPatternDependency(gemPath, Collections.emptyList()));
            }
            rubyProperties.setGemPaths(gemPaths);
            project.addLanguageProperties(rubyProperties);
        }
    }

    /**
     * Output of 'gem env gempath' is split on the path separator; "/a:/b" gives /a/gems and
     * /b/gems, each kept only if it is a non-empty folder. Any failure gives an empty set.
     */
    private Set<String> getGemPaths(File currentDir) {
        List<String> commands = new ArrayList<>();
        if (SystemUtil.isWindows()) {
            // /C makes the command interpreter run the gem command and then exit.
            commands.add(System.getenv("comspec"));
            commands.add("/C");
        }
        commands.addAll(List.of("gem", "env", "gempath"));
        ProcessRunner pr = new ProcessRunner(commands.toArray(new String[0]), Boolean.parseBoolean(props.getProperty(SHOW_OUTPUT)));
        pr.setWorkDir(currentDir);
        Set<String> gemPaths = new LinkedHashSet<>();
        try {
            // A nonzero exit logs stderr and returns the empty set, and the catch below does the
            // same when the process cannot be run.
            if (pr.execute() != 0) {
                log.warn(pr.getStdErr());
                return gemPaths;
            }
        } catch (Exception ex) {
            log.warn("Failed to run 'gem env gempath'", ex);
            return gemPaths;
        }
        // Trimming drops the trailing line break so the last path stays usable; the separator is
        // ';' on Windows and ':' elsewhere.
        for (String gemPath : pr.getStdOut().trim().split(Pattern.quote(File.pathSeparator))) {
            File[] gems = new File(gemPath, "gems").listFiles();
            if (gems != null && gems.length > 0) {
                // The stored value is the absolute path of the gems subfolder, not of the gem path
                // itself.
                gemPaths.add(new File(gemPath, "gems").getAbsolutePath());
            }
        }
        return gemPaths;
    }
}
