/*
 * Brings a FESA modelling document into line with its FESA version and the workspace around it. It
 * sets the schema file each kind of entity should point to, rebuilds the XInclude node listing the
 * external class views a design class or deploy unit needs, corrects the class paths of a deploy
 * unit's classes, and gives an id to elements that lack one. The document-level fix reads the
 * entity, runs the entity-level fix and writes the entity back only if a step changed it. Each
 * step reports whether it changed the entity and the flags are OR-ed together; an exception
 * becomes a FixResult carrying an error.
 */
package cern.fesa.control.validation;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.time.TimeUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DocumentFixer fixes modeling documents.
 * <p>
 * It sets the schema of design classes, deploy units, instantiations and documentation classes,
 * the include nodes and class paths of design classes and deploy units, and missing ids.
 */
public class DocumentFixer
{
    /**
     * FixResult is the result of the fixing operation
     */
    public class FixResult
    {
        /**
         * Specifies if document has been modified.
         */
        public final boolean dirty;

        /**
         * If fixing have been unsuccessful, error field hold the cause of the problem
         */
        public final FesaDocumentError error;

        /**
         * Success result: error stays null, so isOk is true.
         */
        private FixResult(boolean dirty)
        {
            this.dirty = dirty;
            this.error = null;
        }

        /**
         * Failure result: dirty is always false. A FesaXmlException keeps its own details in the
         * error, while any other exception becomes an ERROR-level message.
         */
        private FixResult(Exception e)
        {
            this.dirty = false;

            // create FesaDocumentError from exception
            if (e instanceof FesaXmlException)
            {
                error = new FesaDocumentError((FesaXmlException) e);
            }
            else
            {
                error =
                    new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "Could not fix document: " + e.getMessage());
            }
        }

        public boolean isOk()
        {
            return error == null;
        }
    }

    private static final ILogger LOGGER = LoggingManager.getLogger(DocumentFixer.class.getName());

    private final VersionRange ASSOCIATION_VERSIONRANGE = new VersionRange(
        Version.createVersionNoCheck(2, 0, 0), Version.createVersionNoCheck(3, 1, 0));

    /**
     * External inclusion constant string
     */
    private static final String INCLUDE_TAG = "xi:include";
    /**
     * The namespace declaration and href attribute are written on each include element; href is
     * also what fixIncludeNode compares.
     */
    private static final String INCLUDE_XMLNS = "xmlns:xi";
    private static final String INCLUDE_XMLNS_VALUE = "http://www.w3.org/2001/XInclude";
    private static final String INCLUDE_HREF = "href";
    private static final String HELP =
        "Check if class is either released or locally synchronized with proper version";

    /**
     * The stamp has one-second resolution, so ids made within the same second are told apart by
     * index.
     */
    private static final String STAMP_READABLE_FORMAT = "yyMMddHHmmss";
    /**
     * These are static, so the stamp and counter are shared by every DocumentFixer instance in the
     * process, not kept per document.
     */
    private static String previousStamp;
    private static int index = 0;

    /**
     * Both managers come through their setters. fixIds uses versionManager on every fix, and
     * fixClassPath uses releaseManager when a class is only found released, so both must be set
     * before fix is called.
     */
    private VersionManager versionManager;
    private ReleaseManager releaseManager;

    /**
     * Fixes the document by setting missing includes
     *
     * @param fesaDocument to fix
     * @return the FixResult
     */
    public FixResult fix(FesaDocument fesaDocument)
    {
        FixResult result;
        try
        {
            FesaEntity entity = fesaDocument.read();
            result = fix(entity, fesaDocument.getParentFile());
            // Once the entity is saved, the returned result reports nothing pending: dirty is
            // false and there is no error.
            if (result.dirty)
            {
                fesaDocument.write(entity);
                // problem is fixed set status to ok
                result = new FixResult(false);
            }

        }
        catch (Exception e)
        {
            result = new FixResult(e);
        }

        // On any error the cache is dropped, so the next read parses the file again instead of
        // returning an entity that may be half fixed.
        if (!result.isOk())
        {
            // on error drop the cached entity
            fesaDocument.invalidateCache();
        }
        return result;
    }

    /**
     * Fixes the document by setting missing includes. This is a lower level method where caller is
     * responsible to save changes of the entity
     *
     * @param entity to fix
     * @param parentDir parentDir where entity is located (this is used to derive the lab workspace,
     *            <i>parentDir/../..</i>)
     * @return the FixResult
     */
    public FixResult fix(FesaEntity entity, File parentDir)
    {
        try
        {
            // Each step runs even if an earlier one already changed the entity, because |= always
            // evaluates its right side. An exception from any step ends the fix with an error
            // result and skips the later steps.
            boolean dirty = false;
            dirty |= fixIncludes(entity, parentDir);
            dirty |= fixIds(entity);
            //Lab-dependent part
            dirty |= fixLabSpecific(entity);

            return new FixResult(dirty);
        }
        catch (Exception e)
        {
            return new FixResult(e);
        }

    }

    /**
     * Lab-dependent part of fixer
     * @param entity to fix
     * @return true if entity is dirty
     */
    protected boolean fixLabSpecific(FesaEntity entity) throws FesaException
    {
        // Hook for subclasses that add lab-dependent fixes; an override should return true only if
        // it changed the entity. The base version changes nothing.
        return false;
    }
    private boolean fixIds(FesaEntity entity) throws FesaException
    {
        boolean dirty = false;
        // Ids are generated only when the entity's FESA version lies in the range the version
        // manager enables; otherwise the entity is left as it is.
        if (versionManager.getEnabledIdVersionRange().contains(entity.getFesaVersion())) {
            // Every id-bearing element list of a design class is filled in; for a deploy unit only
            // the concurrency layer elements are.
            if (entity instanceof DesignClass)
            {
                DesignClass design = (DesignClass) entity;
                dirty |= generateMissingIds(design.getPropertyElements());
                dirty |= generateMissingIds(design.getItemElements());
                dirty |=  generateMissingIds(design.getLogicalEventElements());
                dirty |=  generateMissingIds(design.getEventSourceElements());
                dirty |=  generateMissingIds(design.getCustomEventElements());
                dirty |=  generateMissingIds(design.getFieldElements());
                dirty |=  generateMissingIds(design.getHwdAddressFieldElements());
                dirty |=  generateMissingIds(design.getCustomTypeElements());
                dirty |=  generateMissingIds(design.getEnumItemElements());
                dirty |=  generateMissingIds(design.getStateEnumCustomStateElements());
                dirty |=  generateMissingIds(design.getStructItemElements());
            }
            else if (entity instanceof DeployUnit) {
                DeployUnit deploy = (DeployUnit) entity;
                dirty |= generateMissingIds(deploy.getConcurrencyLayerElements());
            }
        }
        return dirty;
    }

    /**
     * Gives each element with an absent or empty id attribute the id _<stamp>_<index>, and keeps
     * existing ids. For example, three elements stamped in the same second S get _S_0, _S_1 and
     * _S_2, and the first element in a later second restarts at 0.
     */
    private  boolean generateMissingIds(List<Element> elements) {
        boolean dirty = false;
        for (Element element : elements)
        {
            String id = element.getAttribute("id");
            if (id.isEmpty())
            {
                dirty = true;
                String stamp = TimeUtils.getTime(STAMP_READABLE_FORMAT);
                // The counter restarts only when the second changes, so ids made in the same
                // second stay distinct across calls and instances.
                if (stamp.equals(previousStamp))
                {
                    index++;
                }
                else {
                    previousStamp = stamp;
                    index = 0;
                }
                element.setAttribute("id", "_" + stamp + "_" + index);
            }
        }
        return dirty;
    }

    private boolean fixIncludes(FesaEntity entity, File parentDir) throws FesaException
    {
        LOGGER.debug("Fixing includes for {}", entity.getName());
        LOGGER.debug("Fixing new for {}", entity.getName());

        boolean dirty = false;
        Document doc = entity.getXmlDocument();

        // The workspace is two levels above the entity's directory (parentDir/../..); local class
        // projects and their views are looked up there.
        File workspace = parentDir.getParentFile().getParentFile();
        Version fesaVersion = entity.getFesaVersion();
        // A fresh, empty include element is built in the entity's own document. It is filled with
        // the wanted includes and swapped in only if it differs from the current one.
        Node includeNode = doc.createElement("include");

        if (entity instanceof DesignClass)
        {
            DesignClass design = (DesignClass) entity;

            // check schema
            try
            {
                File schema = ResourceLocator.getInstance().getDesignClassSchema(fesaVersion);
                dirty |= fixSchema(design, schema);
            }
            catch (NoSuchElementException e)
            {
                // A schema missing for this FESA version is reported as a FesaException rather
                // than a NoSuchElementException.
                throw new FesaException("Schema not found");
            }

            // inheritance
            Header inheritance = design.getInheritance();
            if (inheritance != null)
            {
                // Inherited and composed class views are included in the design class, and each
                // must exist on disk, or a FesaXmlException is thrown.
                appendInclude(includeNode, workspace, inheritance, fesaVersion, ClassViewsFinder.ViewType.INHERITED);
            }

            // compositions
            List<DesignClassHeader> compositions = design.getCompositions();
            for (DesignClassHeader composition : compositions)
            {
                appendInclude(includeNode, workspace, composition, fesaVersion, ClassViewsFinder.ViewType.COMPOSED);
            }

            // associations
            List<DesignClassHeader> associations = design.getAssociations();
            for (DesignClassHeader association : associations)
            {
                // Passing a null include node means association views are looked up but never
                // added to a design class.
                appendInclude(null, workspace, association, fesaVersion, ClassViewsFinder.ViewType.ASSOCIATED);
            }

            dirty |= fixIncludeNode(design, includeNode);
        }
        else if (entity instanceof DeployUnit)
        {
            DeployUnit deploy = (DeployUnit) entity;

            // check schema
            try
            {
                File schema = ResourceLocator.getInstance().getDeployUnitSchema(fesaVersion);
                dirty |= fixSchema(deploy, schema);
            }
            catch (NoSuchElementException e)
            {
                throw new FesaException("Schema not found");
            }

            List<DesignClassHeader> classes = deploy.getClasses();
            for (DesignClassHeader classHeader : classes)
            {
                // Each class of a deploy unit contributes its scheduling view and its associated
                // view, and its path is corrected. The associated view is dropped for FESA 4.0.0
                // and later.
                appendInclude(includeNode, workspace, classHeader, fesaVersion, ClassViewsFinder.ViewType.SCHEDULING);

                appendInclude(includeNode, workspace, classHeader, fesaVersion, ClassViewsFinder.ViewType.ASSOCIATED);

                // fix Class path
                dirty |= fixClassPath(classHeader, workspace);
            }

            dirty |= fixIncludeNode(deploy, includeNode);
        }

        else if (entity instanceof InstantiationClass)
        {
            // the instantiation schema is not in the resources, it is taken from the project's
            // generated/xml directory
            File project = parentDir.getParentFile().getParentFile().getParentFile();
            // The schema sits in the project three levels above the entity's directory and is
            // named after that directory. For example, a parentDir named FOO gives
            // <project>/generated/xml/FOO-InstantiationSchemaFEC.xsd.
            File schema =
                new File(project, "generated" + File.separator + "xml" + File.separator + parentDir.getName()
                    + "-InstantiationSchemaFEC.xsd");
            dirty |= fixSchema(entity, schema);
            if (!schema.exists())
            {
                throw new FesaException("Schema " + schema + " not found");
            }
        }
        else if (entity instanceof DocumentationClass)
        {
            // Documentation classes only have their schema checked; they get no includes.
            try
            {
                File schema = ResourceLocator.getInstance().getDocumentationClassSchema(fesaVersion);
                dirty |= fixSchema(entity, schema);
            }
            catch (NoSuchElementException e)
            {
                throw new FesaException("Schema not found");
            }
        }

        // Entities of any other type are left unchanged and report false.
        return dirty;

    }

    /**
     * Points the entity at the expected schema file unless it already names an equal File, meaning
     * the same abstract path. If reading the current schema fails, it counts as absent, so the
     * expected schema is written in that case.
     */
    private boolean fixSchema(FesaEntity entity, File schema) throws FesaException
    {
        boolean dirty = false;
        File currentSchema = null;
        try
        {
            currentSchema = entity.getSchema();
        }
        catch (FesaException e)
        {
            // do nothing here, some documents may not contain schema at all, so the error is
            // catched but just not used in the current logic
        }
        if (!schema.equals(currentSchema))
        {
            entity.setSchema(schema);
            dirty = true;
        }
        return dirty;
    }

    /**
     * Replaces the entity's include node with the freshly built one when they differ. With no
     * current node, only a non-empty new node counts as a change. Otherwise the nodes match only
     * with the same number of children and equal href attributes in the same order, and a
     * non-element child on either side counts as a difference. For example, the same two hrefs in
     * swapped order make the entity dirty.
     */
    private boolean fixIncludeNode(FesaEntity entity, Node includeNode) throws FesaException
    {
        boolean dirty = false;
        Node currentIncludeNode = entity.getIncludeNode();
        if (currentIncludeNode == null)
        {
            if (includeNode.hasChildNodes())
            {
                dirty = true;
            }
        }
        else
        {
            NodeList includes = includeNode.getChildNodes();
            NodeList currentIncludes = currentIncludeNode.getChildNodes();
            if (includes.getLength() == currentIncludes.getLength())
            {
                // compare one by one includes
                for (int i = 0, length = includes.getLength(); !dirty && i < length; i++)
                {
                    Node include = includes.item(i);
                    Node currentInclude = currentIncludes.item(i);
                    if (!(include instanceof Element) || !(currentInclude instanceof Element))
                    {
                        // we normally should have here only element nodes
                        dirty = true;
                    }
                    else
                    {
                        Element includeElement = (Element) include;
                        Element currentIncludeElement = (Element) currentInclude;
                        if (!includeElement.getAttribute(INCLUDE_HREF).equals(currentIncludeElement.getAttribute(INCLUDE_HREF)))
                        {
                            dirty = true;
                        }
                    }
                }
            }
            else
            {
                dirty = true;
            }
        }

        if (dirty)
        {
            entity.setIncludeNode(includeNode);
        }
        return dirty;
    }

    /**
     * @param includeNode
     * @param workspace
     * @param header
     * @param fesaVersion
     * @param viewType
     * @throws FesaException
     */
    private void appendInclude(final Node includeNode, final File workspace, final Header header,
        final Version fesaVersion, final ClassViewsFinder.ViewType viewType) throws FesaException
    {
        // The view is resolved before the null check, so it is looked up even when nothing will be
        // appended.
        File external = ClassViewsFinder.getView(workspace, header, viewType);
        if (includeNode != null)
        {
            // From FESA 4.0.0 on, associated views are never included.
            if ((viewType == ClassViewsFinder.ViewType.ASSOCIATED) && fesaVersion.greaterOrEqual(new Version("4.0.0")))
            {
                external = null;
            }

            if (external != null)
            {
                // A missing view file fails the fix with a FesaXmlException tied to the header's
                // XML node. The message names the class and version and suggests checking that the
                // class is released or synchronized locally.
                if (!external.exists())
                {
                    throw new FesaXmlException("External document " + external.getName() + " for "
                        + header.getName() + " v" + header.getVersion() + " not found. " + HELP,
                        header.getHeaderRoot());
                }
                LOGGER.trace("Including file {}", external.getAbsolutePath());
                Document doc = includeNode.getOwnerDocument();
                Element include = doc.createElement(INCLUDE_TAG);
                include.setAttribute(INCLUDE_XMLNS, INCLUDE_XMLNS_VALUE);
                include.setAttribute(INCLUDE_HREF, external.getAbsolutePath());
                includeNode.appendChild(include);
            }
        }
    }

    private boolean skipExternal(final Version fesaVersion, final ClassViewsFinder.ViewType viewType)
    {
        return viewType == ClassViewsFinder.ViewType.ASSOCIATED && !ASSOCIATION_VERSIONRANGE.contains(fesaVersion);
    }

    /**
     * @param header
     * @param workspace
     * @throws FesaException
     */
    private boolean fixClassPath(DesignClassHeader header, File workspace) throws FesaException
    {
        boolean modified = false;
        String className = header.getName();
        Version classVersion = header.getVersion();
        String currentPath = header.getPath();
        // A local project in the workspace takes precedence over a released class; both are looked
        // up before the choice is made.
        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);
        String path = null;
        if (localClass != null)
        {
            // only canonical path is okay
            File pathFile = localClass.getProjectPath();
            try
            {
                // Falls back to the absolute path when the canonical one cannot be resolved.
                path = pathFile.getCanonicalPath();
            }
            catch (IOException e)
            {
                path = pathFile.getAbsolutePath();
            }
        }
        else if (releasedClass != null)
        {
            // The release binary path is joined directly to the class name, with no separator
            // added. For example, class Foo version 1.2.0 gives <binary path>Foo/1.2.0 with a '/'
            // separator.
            path = releaseManager.getClassBinaryPath() + className + File.separator + classVersion;
        }
        else
        {
            // A class found neither locally nor released stops the fix with a FesaXmlException on
            // the header's node.
            throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP,
                header.getHeaderRoot());
        }

        // The header is rewritten, and reported as modified, only when the derived path differs
        // from the stored one.
        if (path != null && !path.equals(currentPath))
        {
            header.setPath(path);
            modified = true;
        }
        return modified;
    }

    public void setVersionManager(VersionManager versionManager)
    {
        this.versionManager = versionManager;
    }

    public void setReleaseManager(ReleaseManager releaseManager)
    {
        this.releaseManager = releaseManager;
    }
}
