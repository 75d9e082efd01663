/*
 * Declares the release operations: flags set before a release, the release and binary locations
 * both as File and as path string, three release overloads, and queries on release state and
 * ordering. ClassProjectLocator builds a released design's path by appending the class name
 * directly to getClassBinaryPath.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Releases classes, deploy units and navigator configurations, and knows the release and binary
 * locations and the release environment currently selected.
 */
public interface ReleaseManager
{
    /**
     * ReleaseEnvironment equality compares names only, so an environment carrying just a matching
     * name counts as the same environment.
     */
    void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment);

    List<ReleaseEnvironment> getReleaseEnvironments();

    void setSkipRepositoryCheck(boolean skip);

    void setSkipSynchronization(boolean skip);

    void setSkipBuild(boolean skip);

    void setDBExport(boolean skip);

    File getClassReleaseLocation();

    File getDeployUnitReleaseLocation();

    /**
     * The binary locations as File take a CPU name, while the binary path strings declared below
     * take no CPU parameter.
     */
    File getClassBinaryLocation(String cpu);

    File getDeployUnitBinaryLocation(String cpu);

    String getClassReleasePath();

    String getDeployUnitReleasePath();

    /** The class binary path, ending with a separator. */
    String getClassBinaryPath();

    /**
     * Unlike getClassBinaryPath, this declaration states nothing about a trailing separator.
     */
    String getDeployUnitBinaryPath();

    /**
     * This overload takes a single FEC; the list overload below takes several FECs with the other
     * parameters unchanged.
     */
    void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage,
            boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions)
            throws FesaException;

    /**
     * The short overload takes only the document and the CPU, with no build arguments, FEC or
     * timing options.
     */
    void release(FesaDocument fesaDocument, String cpu) throws FesaException;

    void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs, boolean RTusage,
            boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions)
            throws FesaException;

    void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location)
            throws FesaException, InterruptedException;

    void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage)
            throws FesaException;

    void releaseBeans(String className, Version version) throws FesaException;

    void releaseNavigator(FesaDocument fesaDocument) throws FesaException;

    boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException;

    List<FesaDocument> sortForRelease(List<FesaDocument> fesaDocuments);

    boolean precheckRelease(File projectRoot, String cpu);

    boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC);

    /** Never null: the wiring sets the starting environment. */
    ReleaseEnvironment getCurrentReleaseEnvironment();
}
