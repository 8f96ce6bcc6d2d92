package com.renriza.cloud.projectpackager.spec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Reads and writes the scan specification as JSON. The JSON holds the fields of
 * ParsedSpecification, Project, the language properties blocks (told apart by "type") and the
 * dependencies (told apart by "kind"); null fields are left out and unknown properties are ignored.
 */
public class SpecificationAdapter {
    /**
     * Name of the package entry that holds the specification (PackageCreator writes it).
     */
    public static final String METADATA_ENTRY = "metadata";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private SpecificationAdapter() {
    }

    /**
     * Reads the specification without checking its content. An empty file (such as the fresh
     * temporary file a packager has not written yet) gives an empty specification.
     */
    public static ParsedSpecification getUnvalidatedSpecification(File file) throws IOException {
        if (file.length() == 0 && file.isFile()) {
            return new ParsedSpecification();
        }
        return MAPPER.readValue(file, ParsedSpecification.class);
    }

    /**
     * Like getUnvalidatedSpecification, but a missing file gives an empty specification.
     */
    public static ParsedSpecification getUnvalidatedSpecificationOrCreateNew(File file) throws IOException {
        return file.exists() ? getUnvalidatedSpecification(file) : new ParsedSpecification();
    }

    /**
     * Reads the specification from the metadata entry of a package zip.
     */
    public static ParsedSpecification parseMetadataFromPackageZip(File packageFile) throws IOException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry entry = zip.getEntry(METADATA_ENTRY);
            if (entry == null) {
                throw new IOException(String.format("%s has no %s entry", packageFile, METADATA_ENTRY));
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return MAPPER.readValue(in, ParsedSpecification.class);
            }
        }
    }

    public static void saveSpecification(ParsedSpecification specification, File file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            saveSpecification(specification, out);
        }
    }

    /**
     * Writes the specification to the stream and leaves the stream open.
     */
    public static void saveSpecification(ParsedSpecification specification, OutputStream out) throws IOException {
        MAPPER.writeValue(out, specification);
        out.flush();
    }
}
