package com.renriza.cloud.projectpackager.spec;

import com.renriza.cloud.projectpackager.spec.properties.DependencyContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One project of the specification. Paths are absolute in a specification written by the
 * packagers and relative to the package root (Src/..., Libs/...) in the metadata of a package.
 * Source files, excluded paths and translation arguments are never null.
 */
public class Project {
    private String name;
    private String root;
    private List<String> sourceFiles = new ArrayList<>();
    private List<String> sourceFolders;
    private Set<String> excluded = new LinkedHashSet<>();
    private List<DependencyContainer> languageProperties = new ArrayList<>();
    private List<String> additionalTranslationArgs = new ArrayList<>();
    private boolean fileCollectionOnly;

    /**
     * Without a name set, the name of the root folder.
     */
    public String getName() {
        if (name == null && root != null) {
            return new File(root).getName();
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    /**
     * Files or folders to package; empty means the source folders or, failing those, the root.
     */
    public Collection<String> getSourceFiles() {
        return sourceFiles;
    }

    public void setSourceFiles(Collection<String> sourceFiles) {
        this.sourceFiles = sourceFiles == null ? new ArrayList<>() : new ArrayList<>(sourceFiles);
    }

    public void appendSourceFiles(List<String> files) {
        sourceFiles.addAll(files);
    }

    public Collection<String> getSourceFolders() {
        return sourceFolders;
    }

    public void setSourceFolders(Collection<String> sourceFolders) {
        this.sourceFolders = sourceFolders == null ? null : new ArrayList<>(sourceFolders);
    }

    /**
     * Absolute paths or Ant-style patterns of files to leave out. The live, mutable set.
     */
    public Set<String> getExcluded() {
        return excluded;
    }

    public void setExcluded(Collection<String> excluded) {
        this.excluded = excluded == null ? new LinkedHashSet<>() : new LinkedHashSet<>(excluded);
    }

    public List<DependencyContainer> getLanguagePropertyList() {
        return languageProperties;
    }

    public void addLanguageProperties(DependencyContainer properties) {
        languageProperties.add(properties);
    }

    /**
     * Extra analyzer translation arguments of this project. The live, mutable list (the argument
     * parser removes entries from it).
     */
    public List<String> getAdditionalTranslationArgs() {
        return additionalTranslationArgs;
    }

    public void setAdditionalTranslationArgs(List<String> additionalTranslationArgs) {
        this.additionalTranslationArgs = additionalTranslationArgs == null ? new ArrayList<>()
                : new ArrayList<>(additionalTranslationArgs);
    }

    /**
     * A project that only brings files into the package (Docker or open-source scan files); it
     * is dropped from the package metadata.
     */
    public boolean isFileCollectionOnly() {
        return fileCollectionOnly;
    }

    public void setFileCollectionOnly(boolean fileCollectionOnly) {
        this.fileCollectionOnly = fileCollectionOnly;
    }
}
