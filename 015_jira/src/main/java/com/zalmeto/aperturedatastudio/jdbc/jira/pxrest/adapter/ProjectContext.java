package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.lib.FileStore;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.util.Collections;

/**
 * The host project that a loaded REST model is saved to: its name (the model is written as
 * name.rest), its file store and its connection options. This driver runs outside any host
 * project, so the current project has no name and a disabled store, and nothing is written.
 */
final class ProjectContext
{
    private static final ProjectContext NONE = new ProjectContext("", new FileStore(null, false),
            new PropertySet(Collections.emptyMap()));

    private final String name;
    private final FileStore fileStore;
    private final PropertySet connection;

    private ProjectContext(String name, FileStore fileStore, PropertySet connection)
    {
        this.name = name;
        this.fileStore = fileStore;
        this.connection = connection;
    }

    static ProjectContext current()
    {
        return NONE;
    }

    static String getProjectName()
    {
        return current().name;
    }

    FileStore getFileStore()
    {
        return fileStore;
    }

    /** The options of the project's connection. */
    PropertySet getConnection()
    {
        return connection;
    }
}
