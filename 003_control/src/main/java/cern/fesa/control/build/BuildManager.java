/*
 * Validates, synchronizes and builds FESA deploy units and design classes with make for one target
 * CPU. buildAll walks a deploy unit's classes depth first, so each class's direct dependencies are
 * built before the class, and builds the deploy unit last. Every step goes through
 * synchronizeAndBuild, which fixes and validates the document, checks CPU compatibility,
 * synchronizes only when needed and then runs make in the project folder. CPU compatibility comes
 * from the framework versions known to the version manager, intersected over the given entities.
 * Static helpers order documents by dependency and read extra make arguments from an Eclipse CDT
 * .cproject file.
 */
package cern.fesa.control.build;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.process.ProcessUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xpath.XPathAPI;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A Spring bean configured through its setters. documentFixer and versionManager are used without
 * null checks, so they must be injected before any build or CPU query runs.
 */
public class BuildManager implements InitializingBean {

    private final static ILogger LOGGER = LoggingManager.getLogger(BuildManager.class.getName());
    private static final String BUILD_COMMAND = "make ";
    private static final String PARALLEL_BUILD_OPTION = "-j";
    private static final String CPU_PARAMETER = " CPU=";
    /**
     * Static, so a single validator instance is shared by every BuildManager.
     */
    private static Validator VALIDATOR = new Validator();
    /**
     * Version threshold for getDirectBuildDependencies: from 2.3.0 on, only compositions count as
     * build dependencies; older classes use their relationships.
     */
    private static final Version ASSOCIATION_CODE_SELF_GENERATED = Version.createVersionNoCheck(2, 3, 0);
    protected DocumentFixer documentFixer;
    protected VersionManager versionManager;
    /**
     * Comma separated and split without trimming, so "a, b" yields "a" and " b".
     */
    private String cpus;
    private int defaultNumberOfThreads;
    /**
     * Inserted after "-j" in the make command; its value at Spring initialization is kept as the
     * default.
     */
    private int numberOfThreads;
    private String buildOptions;
    /**
     * File names deleted from each FEC folder of a deploy unit before it is synchronized.
     */
    protected List<String> deployUnitRunScripts = new ArrayList<String>();

    private String makeTargetClean;
    private String makeTargetBuild;

    /**
     * Build-time injection.
     * 
     * @param cpus
     *            A comma separated list of CPUs that can be used to build FESA
     *            classes.
     */
    public void setCpus(String cpus) {
        this.cpus = cpus;
    }

    /**
     * Build-time injection.
     * 
     * @param buildOptions
     *            The parameters passed to the build tool.
     */
    public void setBuildOptions(String buildOptions) {
        this.buildOptions = buildOptions;
    }

    /**
     * @return The list of all known build targets.
     */
    public String[] getCpuList() {
        // For example, "L865,x86_64" gives two entries.
        return cpus.split(",");
    }

    /**
     * Used to change the number of threads for the make command.
     * 
     * @param threads
     *            the number of threads to be used by the make command.
     */
    public void setNumberOfThreads(int threads) {
        this.numberOfThreads = threads;
    }

    /**
     * Used to change the number of threads for the make command.
     * 
     * @return the number of threads be used by the make command.
     */
    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    /**
     * Holds whatever numberOfThreads was when afterPropertiesSet ran, so callers can restore it
     * after setNumberOfThreads.
     */
    public int getDefaultNumberOfThreads() {
        return defaultNumberOfThreads;
    }

    public String getBuildOptions() {
        return buildOptions;
    }

    public void setMakeTargetClean(String makeTargetClean) {
        this.makeTargetClean = makeTargetClean;
    }

    public String getMakeTargetClean() {
        return makeTargetClean;
    }

    public void setMakeTargetBuild(String makeTargetBuild) {
        this.makeTargetBuild = makeTargetBuild;
    }

    public String getMakeTargetBuild() {
        return makeTargetBuild;
    }

    /**
     * Does nothing when the version manager turns CPU checks off; otherwise throws, naming the
     * entity's FESA version and the rejected CPU.
     */
    protected void checkCpuCompatibility(FesaEntity entity, String cpu) throws FesaException {
        if (versionManager.isCheckCpuCompatibility()) {
            // check that the CPU is within the entity compatibility range
            CpuSet compatibleCpus = getCompatibleCpus(entity);
            if (!compatibleCpus.containsCpu(cpu)) {
                throw new FesaException("FESA version " + entity.getFesaVersion() + " is not compatible with CPU "
                        + cpu);
            }

        }
    }

    /**
     * Classical make build.
     */
    public void build(File project, String cpu) throws FesaException {
        // Starts empty, so a missing or unreadable .cproject only logs a warning and does not stop
        // the build.
        String buildArguments = "";
        try {
            buildArguments = getBuildArguments(project, cpu);
        } catch (Exception e) {
            LOGGER.warn("Unable to get build arguments from .cproject file; using empty arguments", e);
        }
        try {
            // With 4 threads, buildOptions "-s", cpu "x86_64" and no extra arguments, this gives
            // "make  -j4 -s CPU=x86_64 ".
            final String command = BUILD_COMMAND + " " + PARALLEL_BUILD_OPTION + numberOfThreads + " " + buildOptions
                    + CPU_PARAMETER + cpu + " " + buildArguments;
            // Runs in the project folder; I/O and interruption failures are rethrown as
            // FesaException.
            ProcessUtils.launchProcess(command, project);
        } catch (IOException | InterruptedException e) {
            throw new FesaException(e.getMessage(), e);
        }
    }

    /**
     * Syncs and builds the classes of the deploy unit with their dependencies,
     * and then builds the deploy unit.
     */
    public void buildAll(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException {
        // The CPU check runs before the type check, so a non-deploy-unit can fail on CPU first.
        FesaEntity entity = fesaDocument.read();

        // check that build is ok for this CPU
        checkCpuCompatibility(entity, cpu);

        // Class projects are looked up as siblings of the deploy unit's project folder.
        File workspaceRoot = fesaDocument.getProjectPath().getParentFile();

        if (entity instanceof DeployUnit) {
            DeployUnit du = (DeployUnit) entity;
            // Step 1: sync/build all classes
            List<DesignClassHeader> classHeaders = du.getClasses();
            // A class shared by several parents is reached each time; synchronization is skipped
            // if it is already synchronized, but make runs again.
            for (DesignClassHeader classHeader : classHeaders) {
                buildClassAndDependencies(workspaceRoot, classHeader, cpu, localCompile);
            }
            // Step 2: sync/build the deploy unit skeleton
            synchronizeAndBuild(fesaDocument, cpu, localCompile);
        } else {
            throw new FesaException("File " + fesaDocument + " is not a deploy-unit");
        }
    }

    /**
     * Get the list of immediate dependencies of a class, and then build them.
     */
    public void buildClassAndDependencies(File workspaceRoot, DesignClassHeader header, String cpu,
            boolean localCompile) throws FesaException {
        // Finds the local class project by name and version; null means it is absent and stops the
        // whole build.
        FesaDocument classDocument = ClassProjectLocator.getLocalClass(workspaceRoot, header.getName(),
                header.getVersion());
        if (classDocument == null) {
            throw new FesaException(String.format("Local class not present (or not accessible): %s %s",
                    header.getName(), header.getVersion()));
        }
        // Assumes the document holds a DesignClass; any other entity type fails the cast.
        DesignClass design = (DesignClass) classDocument.read();
        // check that build is ok for this CPU
        checkCpuCompatibility(design, cpu);

        // Each dependency is handled recursively before this class, so the deepest dependencies
        // are built first.
        List<DesignClassHeader> relationships = getDirectBuildDependencies(design);
        for (DesignClassHeader relation : relationships) {
            buildClassAndDependencies(workspaceRoot, relation, cpu, localCompile);
        }
        synchronizeAndBuild(classDocument, cpu, localCompile);
    }

    /**
     * Called only when a document still needs synchronizing; for anything other than a deploy unit
     * it does nothing.
     */
    public void beforeSynchronize(FesaDocument fesaDocument) {
        if (fesaDocument.isDeployUnit()) {
            Set<File> fecFolders = FesaProjectUtils.getFecFolders(fesaDocument);

            // delete the run scripts of all installed FECs, if any
            for (File fecFolder : fecFolders) {
                for (String runScriptName : deployUnitRunScripts) {
                    File runScript = new File(fecFolder, runScriptName);
                    if (runScript.exists()) {
                        runScript.delete();
                    }
                }
            }
        }
    }

    public void synchronizeAndBuild(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException {
        // fix document header first
        DocumentFixer.FixResult result = documentFixer.fix(fesaDocument);
        List<FesaDocumentError> errors;
        if (result.isOk()) {
            errors = VALIDATOR.validate(fesaDocument, false);
        } else {
            errors = Collections.singletonList(result.error);
        }
        // All errors are printed, but only those that containsError counts as errors stop the
        // build.
        Validator.printErrors(errors);
        if (Validator.containsError(errors)) {
            throw new FesaException("'" + fesaDocument.getAbsolutePath() + "' is not valid.");
        }

        // Read after fixing, so the entity reflects the corrected document.
        FesaEntity entity = fesaDocument.read();

        // check that build is ok for this CPU
        checkCpuCompatibility(entity, cpu);

        // Before the synchronizer for the entity's FESA version runs, the listed run scripts are
        // removed from the deploy unit's FEC folders.
        if (!fesaDocument.isSynchronized()) {
            beforeSynchronize(fesaDocument);
            Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
            synchronizer.synchronize(fesaDocument, localCompile);
        }
        LOGGER.info("{} is synchronized", fesaDocument.getName());

        // make runs even when the document was already synchronized.
        build(fesaDocument.getProjectPath(), cpu);
    }

    public List<DesignClassHeader> getDirectBuildDependencies(DesignClass design) throws FesaException {
        // A class at 2.4.0 returns its compositions, and one at 2.2.0 returns its relationships.
        if (design.getFesaVersion().greaterOrEqual(ASSOCIATION_CODE_SELF_GENERATED)) {
            return design.getCompositions();
        } else {
            return design.getRelationships();
        }
    }

    /**
     * The order is whatever DependencyTree sorts for this document.
     */
    public static List<DesignClassHeader> getDependencies(final FesaDocument document) throws FesaException {
        final DependencyTree dt = new DependencyTree(document);
        return dt.getSortedDependenciesAsList();
    }

    /**
     * The caller's list must be mutable: instantiation classes are removed from it and appended at
     * the end, in TreeSet order, after all other documents.
     */
    public static List<FesaDocument> sortFesaDocuments(List<FesaDocument> documents) {
        Set<FesaDocument> instanceFiles = new TreeSet<FesaDocument>();

        Iterator<FesaDocument> documentsIterator = documents.iterator();
        FesaDocument document;
        while (documentsIterator.hasNext()) {
            document = documentsIterator.next();
            if (document.isInstantiationClass()) {
                instanceFiles.add(document);
                documentsIterator.remove();
            }
        }

        // Now ordering includes all other documents
        List<FesaDocument> result = getFullDependencies(documents);

        // Drops any dependency the trees found that was not among the remaining input documents.
        result.retainAll(documents);
        result.addAll(instanceFiles);

        return result;
    }

    /**
     * Takes the smallest unprocessed document, builds its dependency tree, moves already collected
     * documents to the position the new tree gives them, and marks every document in the tree as
     * processed.
     */
    private static List<FesaDocument> getFullDependencies(List<FesaDocument> documents) {
        Set<FesaDocument> documentsToProcess = new TreeSet<FesaDocument>(documents);
        Set<FesaDocument> sortedDocuments = new LinkedHashSet<FesaDocument>(documents.size());
        while (!documentsToProcess.isEmpty()) {
            FesaDocument currentDocument = documentsToProcess.iterator().next();
            try {
                DependencyTree dt = new DependencyTree(currentDocument);
                // Remove any duplicate keys
                sortedDocuments.removeAll(dt.getSortedProcessedDocuments());
                sortedDocuments.addAll(dt.getSortedProcessedDocuments());

                documentsToProcess.removeAll(dt.getSortedProcessedDocuments());
            } catch (FesaException e) {
                // Wrapped because sortFesaDocuments declares no checked exception.
                throw new RuntimeException(e);
            }
        }
        return new ArrayList<FesaDocument>(sortedDocuments);
    }

    /**
     * cpus lists the buildable CPUs; restricted is true when the entities' framework versions do
     * not all share the same CPUs.
     */
    public static class CpuSet {
        public String[] cpus;
        public boolean restricted;

        /**
         * Exact, case-sensitive match against each entry.
         */
        public boolean containsCpu(String cpu) {
            for (String c : cpus) {
                if (c.equals(cpu))
                    return true;
            }
            return false;
        }
    }

    /**
     * @return The list of the common buildable CPUs for the given fesa entity.
     */
    public CpuSet getCompatibleCpus(FesaEntity fesaEntity) {
        List<FesaEntity> entities = new ArrayList<FesaEntity>(1);
        entities.add(fesaEntity);
        return getCompatibleCpus(entities);
    }

    /**
     * @return The list of the common buildable CPUs for the given fesa
     *         entities.
     */
    public CpuSet getCompatibleCpus(List<FesaEntity> fesaEntities) {
        CpuSet result = new CpuSet();
        // With checks off, every configured CPU is returned and nothing is marked restricted.
        if (!versionManager.isCheckCpuCompatibility()) {
            result.cpus = getCpuList();
            result.restricted = false;
        } else {
            Set<String> fullCpuSet = new TreeSet<String>();
            // Reverse order, so a restricted result lists CPUs in descending order.
            Set<String> finalCpuSet = new TreeSet<String>(Collections.reverseOrder());
            boolean firstEntity = true;
            for (FesaEntity fesaEntity : fesaEntities) {
                // collect the compatible CPUs of the framework version of each entity
                try {
                    // Entities without a framework version, or whose lookup throws, are logged and
                    // skipped, so they never narrow the set.
                    FwkVersion fwkVersion = versionManager.getFwkVersionFromVersion(fesaEntity.getFesaVersion());
                    if (fwkVersion != null) {
                        Set<String> compatibleCpus = fwkVersion.getCompatibleCpus();
                        fullCpuSet.addAll(compatibleCpus);
                        // Only the first entity fills the set; later ones can only narrow it.
                        if (firstEntity) {
                            finalCpuSet.addAll(compatibleCpus);
                            firstEntity = false;
                        } else {
                            finalCpuSet.retainAll(compatibleCpus);
                        }
                    } else {
                        LOGGER.warn("Unable to find a version of the FESA framework");
                    }
                } catch (FesaException e) {
                    LOGGER.error("Cannot retrieve compatible platforms for the entity: " + fesaEntity);
                }
            }
            // check whether the hierarchy of entities is restricting the
            // compatible CPUs
            result.restricted = fullCpuSet.size() != finalCpuSet.size();

            if (!result.restricted) {
                // return the whole CPU list, no restriction
                result.cpus = getCpuList();
            } else {
                // return the share CPUs between all the fesa entities
                result.cpus = finalCpuSet.toArray(new String[finalCpuSet.size()]);
            }
        }
        return result;
    }

    public static String getFullBuildArguments(File project, String cpu) throws Exception {
        // .cproject is the Eclipse CDT project file; without it there are no extra arguments.
        File cprojectFile = new File(project, ".cproject");
        if (!cprojectFile.exists()) {
            return "";
        }
        Document document = XmlUtils.buildDocument(cprojectFile);
        // For cpu "x86_64", this selects the buildTarget text of the target named "compile x86_64"
        // in the CDT build-targets module.
        String query = "/cproject/storageModule" + "[@moduleId='org.eclipse.cdt.make.core.buildtargets']"
                + "/buildTargets/target[@name='compile " + cpu + "']/buildTarget";
        Node buildArgumentsNode = XPathAPI.selectSingleNode(document, query);
        if (buildArgumentsNode == null) {
            return "";
        }
        return buildArgumentsNode.getTextContent();
    }

    public static String getBuildArguments(File project, String cpu) throws Exception {
        String buildArguments = getFullBuildArguments(project, cpu);
        // Strips the CPU and -j arguments because build() adds its own.
        return removeCommonMakeArguments(buildArguments, cpu);
    }

    public static String removeCommonMakeArguments(String arguments, String cpu) {
        String cpuArgument = "CPU=" + cpu;
        // For cpu "x86_64", "CPU=x86_64 -j8 DEBUG=1" becomes " -j8 DEBUG=1". The regex then
        // removes " -j8", which leaves " DEBUG=1".
        String localArguments = arguments.replace(cpuArgument, "");
        // "-j" only matches at the start or after whitespace, with optional spaces and digits
        // after it.
        localArguments = localArguments.replaceAll("(^|\\s+)-j\\s*[0-9]*\\b", "");
        return localArguments;
    }

    public void afterPropertiesSet() throws Exception {
        // Called by Spring after injection, so the injected thread count becomes the default.
        defaultNumberOfThreads = numberOfThreads;
    }

    public void setDocumentFixer(DocumentFixer documentFixer) {
        this.documentFixer = documentFixer;
    }

    /**
     * @param versionManager
     *            the versionManager to set
     */
    public void setVersionManager(VersionManager versionManager) {
        this.versionManager = versionManager;
    }

    /**
     * Replaces the list rather than appending to it.
     */
    public void setDeployUnitRunScripts(List<String> deployUnitRunScripts) {
        this.deployUnitRunScripts = deployUnitRunScripts;
    }

}
