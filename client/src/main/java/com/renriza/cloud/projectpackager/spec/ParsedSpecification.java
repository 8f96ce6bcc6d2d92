package com.renriza.cloud.projectpackager.spec;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan specification: the projects to package, translate and scan. It is also the "metadata"
 * entry of a package.
 */
public class ParsedSpecification {
    private List<Project> projects = new ArrayList<>();

    /**
     * The live, mutable list.
     */
    public List<Project> getProjects() {
        return projects;
    }

    public void addProject(Project project) {
        projects.add(project);
    }
}
