/*
 * Releases FESA projects and works out where releases go, from two base directories set through
 * setters: a release location and a binary location. Class and deploy-unit paths are built by
 * adding a fixed subdirectory to one of those bases, so the setters must run before any path
 * getter. A class release runs make in the project root with fixed release variables plus the CPU.
 * A navigator release copies an FEC zip file, generated beforehand, into the deploy-unit release
 * tree.
 */
package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

/** @see cern.fesa.control.release.ReleaseManager */
public class DefaultReleaseManager implements ReleaseManager {
    private static final ILogger LOGGER = LoggingManager.getLogger(DefaultReleaseManager.class
            .getName());

    /**
     * Make variables passed on every release; releaseParams appends the CPU, so cpu "x86" gives
     * "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO CPU=x86".
     */
    protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";
    /**
     * Ends in a slash so plain string concatenation onto a base that ends in a separator yields a
     * directory path.
     */
    protected static final String CLASS_LOCATION = "fesa-class/";
    protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";
    private static final String ZIP_EXTENSION = ".zip";

    private ResourceLocator resourceLocator;

    protected List<ReleaseEnvironment> releaseEnvironments;
    protected ReleaseEnvironment currentReleaseEnvironment;

    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
        this.releaseEnvironments = releaseEnvironments;
    }

    @Override
    public void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment) {
        this.currentReleaseEnvironment = releaseEnvironment;
    }

    @Override
    public List<ReleaseEnvironment> getReleaseEnvironments() {
        return releaseEnvironments;
    }

    @Override
    public void setSkipRepositoryCheck(boolean skip) {
        // ignore
    }

    @Override
    public void setSkipSynchronization(boolean skip) {
        // ignore
    }

    @Override
    public void setSkipBuild(boolean skip) {
        // ignore
    }

    @Override
    public void setDBExport(boolean skip) {
        // ignore
    }
    
    private String releaseLocation;

    /**
     * Forces a trailing separator so the path getters can concatenate directly: "rel" becomes
     * "rel/", and getClassReleasePath then gives "rel/fesa-class/". A null argument fails on
     * endsWith.
     */
    public void setReleaseLocation(String releaseLocation) {
        this.releaseLocation = releaseLocation;
        if (!releaseLocation.endsWith(File.separator)) {
            this.releaseLocation += File.separator;
        }
    }
 
    private String binaryLocation;

    /**
     * Normalised the same way as the release location; getClassBinaryPath and
     * getDeployUnitBinaryPath rely on the trailing separator.
     */
    public void setBinaryLocation(String binaryLocation) {
        this.binaryLocation = binaryLocation;
        if (!binaryLocation.endsWith(File.separator)) {
            this.binaryLocation += File.separator;
        }
    }
    
    @Override
    public File getClassReleaseLocation() {
        // File form of the class release path; new File rejects a null string, so this needs
        // setReleaseLocation to have run.
        return new File(new File(releaseLocation), CLASS_LOCATION);
    }

    @Override
    public File getDeployUnitReleaseLocation() {
        return new File(new File(releaseLocation), DEPLOY_LOCATION);
    }
    
    @Override
    public File getClassBinaryLocation(String cpu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getDeployUnitBinaryLocation(String cpu) {
        throw new UnsupportedOperationException();
    }
   
    @Override
    public String getClassReleasePath() {
        return releaseLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitReleasePath() {
        return releaseLocation + DEPLOY_LOCATION;
    }
    
    @Override
    public String getClassBinaryPath() {
        return binaryLocation + CLASS_LOCATION;
    }
    
    @Override
    public String getDeployUnitBinaryPath() {
        return binaryLocation + DEPLOY_LOCATION;
    }
    
    /*
     * Release method
     */
    @Override
    public void release(final FesaDocument fesaDocument, String cpu, String buildArguments,
            String fec, boolean RTusage, boolean useCustomTimingScript,
            String customTimingScriptPath, boolean useComfortFunctions)
            throws FesaException {
        LOGGER.debug("Releasing " + fesaDocument.getName() + " for CPU {} on FEC {}", cpu, fec);
        try {
            File projectRoot = fesaDocument.getProjectPath();
            // The command runs with the project root as its working directory; its argument string
            // comes from releaseParams, which subclasses can change.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as a FesaException naming the document, CPU
            // and FEC.
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, e);
        }
    }
    
    @Override
    public void release(FesaDocument fesaDocument, String cpu)
            throws FesaException {
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu,
            String buildArguments, List<String> fecs, boolean RTusage,
            boolean useCustomTimingScript, String customTimingScriptPath,
            boolean useComfortFunctions) throws FesaException {
    }
    
    @Override
    public void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location)
            throws FesaException, InterruptedException {
    }
    
    @Override
    public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseBeans(String className, Version version) throws FesaException {
        throw new UnsupportedOperationException(
                "Beans release must be implemented in lab specific parts");
    }

    @Override
    public void releaseNavigator(FesaDocument fesaDocument) throws FesaException {
        //the fec zip file (has to be generated before launching this method)
        File fec = fesaDocument.getParentFile();
        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        // The deploy-unit name is the name of the directory three levels above the FEC directory.
        String duName = fec.getParentFile().getParentFile().getParentFile().getName();
        String fecName = fec.getName();
        String instanceName = fesaDocument.getName();
        // The zip must already exist; otherwise this fails before any directory is created.
        if (!zipFile.exists()) {
            throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
        }
        //build the navigator config file name and location
        File destRoot = getDeployUnitReleaseLocation();
        // The FEC name and instance name are joined with no separator: FEC "f1" and instance
        // "inst" in unit "du" give "fecs/du/f1inst.zip" under the deploy-unit release location.
        File dest = new File(destRoot, "fecs/" + duName + "/" + fecName + instanceName + ZIP_EXTENSION);
        // The boolean result of mkdirs is ignored; if the directory cannot be made, the copy below
        // fails and is wrapped.
        dest.getParentFile().mkdirs();
        //copy the fec zip file to the config file
        try {
            LOGGER.debug("copy {} to {}", zipFile, dest);
            // REPLACE_EXISTING lets a repeated navigator release overwrite the earlier config
            // file.
            Files.copy(zipFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new FesaException("Could not release navigator config file: " + e.getMessage(), e);
        }
    }
    
    @Override
    public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException {
        File location;
        // Only class and deploy-unit projects have a binary location; any other type is rejected.
        if (type == ProjectType.CLASS_PROJECT) {
            location = getClassBinaryLocation(cpu);
        } else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
            location = getDeployUnitBinaryLocation(cpu);
        } else {
            throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
        }
        // Released means a directory named after the entity, with a version subdirectory, exists
        // under the binary location, e.g. "<location>/MyClass/1.0".
        File fesaEntityPath = new File(location, name + File.separator + version.toString());
        return fesaEntityPath.exists();
    }
    
    @Override
    public List<FesaDocument> sortForRelease(List<FesaDocument> fesaDocuments) {
        // Release order is the same as the build order BuildManager computes.
        return BuildManager.sortFesaDocuments(fesaDocuments);
    }
    
    @Override
    public boolean precheckRelease(File projectRoot, String cpu)  {
        return true;
    }
    
    @Override
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC) {
        return false;
    }
    
    @Override
    public ReleaseEnvironment getCurrentReleaseEnvironment() {
        return this.currentReleaseEnvironment;
    }

    protected String releaseParams(String cpu) {
        return RELEASE_PARAMS + releaseCpuParam(cpu);
    }
    
    /**
     * Protected so subclasses can change how the CPU is passed to make; the leading space
     * separates it from RELEASE_PARAMS.
     */
    protected String releaseCpuParam(String cpu) {
        return " CPU=" + cpu;
    }
}
