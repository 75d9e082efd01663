package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

/**
 * Shares projects into the version control repository and keeps them there.
 */
public interface RepositoryManager
{
    boolean doesTagExist(File projectRoot, ProjectType projectType, Version version) throws FesaException;

    boolean isProjectWorkingCopy(File projectRoot, ProjectType type) throws FesaException;

    /** The files of the project that differ from the repository. */
    List<File> projectStatus(File projectRoot) throws FesaException;

    void createTag(File projectRoot, ProjectType projectType, String tagName) throws FesaException;

    /** Puts the project under version control; deep also adds its files and pushes. */
    void shareProject(File projectRoot, ProjectType projectType, boolean deep) throws FesaException;

    String getDefaultIgnoreSettings();

    void configureIgnore(File projectRoot, String ignoreString) throws FesaException;

    void configureIgnore(File projectRoot) throws FesaException;

    void add(File projectRoot, File[] files) throws FesaException;

    /** Forgets the connection so that the next access uses the current credentials. */
    void resetConnection();
}
