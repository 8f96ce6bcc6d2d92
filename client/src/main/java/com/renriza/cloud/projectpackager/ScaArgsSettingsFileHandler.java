package com.renriza.cloud.projectpackager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Reads and writes a project's settings file of extra analyzer arguments. The file is JSON with
 * two lists of arguments, one per element:
 * <pre>
 * { "translationArgs" : [ "-jdk", "17" ], "scanArgs" : [ "-rules", "my-rules.xml" ] }
 * </pre>
 * A missing list reads as an empty one.
 */
public class ScaArgsSettingsFileHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private ScaArgsSettingsFileHandler() {
    }

    public static ScaArguments parseScaAdditionalArgumentsFromFile(File file) throws IOException {
        return MAPPER.readValue(file, ScaArguments.class);
    }

    public static void writeScaAdditionalArgumentsToFile(File file, ScaArguments arguments) throws IOException {
        MAPPER.writeValue(file, arguments);
    }

    /**
     * Translation and scan arguments; a null list becomes an empty one.
     */
    public static class ScaArguments {
        private final List<String> translationArgs;
        private final List<String> scanArgs;

        @JsonCreator
        public ScaArguments(@JsonProperty("translationArgs") List<String> translationArgs,
                @JsonProperty("scanArgs") List<String> scanArgs) {
            this.translationArgs = translationArgs == null ? new ArrayList<>() : translationArgs;
            this.scanArgs = scanArgs == null ? new ArrayList<>() : scanArgs;
        }

        @JsonProperty
        public List<String> getTranslationArgs() {
            return translationArgs;
        }

        @JsonProperty
        public List<String> getScanArgs() {
            return scanArgs;
        }
    }
}
