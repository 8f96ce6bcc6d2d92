/*
 * Adds COBOL properties to a project when the translation arguments or the source tree point to
 * COBOL. The arguments are checked first. Only when none qualifies is currentDir walked, stopping
 * at the first regular file the cobol technology accepts.
 */
package com.renriza.cloud.cli.command.packager;

import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.cli.option.sca.ScaTranslationOption;
import com.renriza.cloud.projectpackager.spec.Project;
import com.renriza.cloud.projectpackager.spec.Technology;
import com.renriza.cloud.projectpackager.spec.properties.CobolProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class CobolProjectConfigurator extends LanguageProjectConfigurator {

    @Override
    protected void configureProject(File currentDir, Project project, List<String> translationArguments) throws IOException {
        Technology cobol = Technology.getTechnology("cobol");

        List<String> cobolOptions =
                Stream.of(ScaTranslationOption.COPYDIRS,
                                ScaTranslationOption.DIALECT,
                                ScaTranslationOption.CHECKER_DIRECTIVES)
                        .map(ScaOption::asLongString)
                        .toList();

        boolean enableCobolTranslation = false;
        // Null arguments count as empty. An argument qualifies if it equals one of the three long
        // option forms, or if it has the file-extensions property prefix and ends in cobol in any
        // case. The flag is overwritten on each pass, but the loop stops at the first match, so
        // the result is true if any argument qualifies.
        for (String translationArg : Optional.ofNullable(translationArguments).orElse(Collections.emptyList())) {
            enableCobolTranslation = cobolOptions.contains(translationArg);

            enableCobolTranslation = enableCobolTranslation ||
                    (translationArg.startsWith("-Dcom.fortify.sca.fileextensions.") && translationArg.toLowerCase().endsWith("cobol"));

            if (enableCobolTranslation) {
                break;
            }
        }

        if (!enableCobolTranslation) {
            // Fall back to scanning for files recognized as COBOL sources
            final boolean[] hasDefaultCobolFiles = {false};

            // I/O errors during the walk propagate out of configureProject as IOException.
            Files.walkFileTree(
                    currentDir.toPath(),
                    new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                            if (attrs.isRegularFile() && cobol.accept(path.toFile())) {
                                hasDefaultCobolFiles[0] = true;
                                return FileVisitResult.TERMINATE;
                            }

                            return FileVisitResult.CONTINUE;
                        }

                    });
            enableCobolTranslation = hasDefaultCobolFiles[0];
        }

        // Properties are only added here; nothing is removed when no COBOL is found.
        if (enableCobolTranslation) {
            project.addLanguageProperties(new CobolProperties());
        }
    }
}
