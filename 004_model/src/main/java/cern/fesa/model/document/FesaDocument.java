/*
 * Represents a FESA XML document file on disk and classifies it by its name suffix. read parses
 * the file into a cached DOM tree with a time stamp and returns a deep clone wrapped by
 * FesaEntityFactory, so callers never edit the cached tree. write serialises an entity's tree and
 * refreshes the cache and stamp, and invalidateCache forces the next read to parse again. The path
 * helpers work out the project directory and name from the file's location and extension, and
 * isSynchronized compares the file's modification time with the project's Makefile.
 */
package cern.fesa.model.document;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FesaDocument extends File
{
    private static final ILogger LOGGER = LoggingManager.getLogger(FesaDocument.class.getName());

    public static final String DESIGN_CLASS_EXTENSION = ".design";

    public static final String DEPLOY_UNIT_EXTENSION = ".deploy";

    public static final String INSTANTIATION_EXTENSION = ".instance";

    public static final String DOCUMENTATION_CLASS_EXTENSTION = ".xmldoc";

    /**
     * Matches a whole name of one or more letters, digits, '_', '-' or '.', followed by a dot and
     * one of the seven listed extensions. So "my_class-2.design" matches, while "a b.design" (it
     * has a space) and "x.txt" do not.
     */
    public static final String FESA_DOCUMENT_EXTENSION_REGEX = "([A-Za-z0-9_-]|\\.)+\\.(design|deploy|instance|xmldoc|subset|deploysubset|instancesubset)";

    public static final String SUBSET_CLASS_EXTENSION = ".subset";

    public static final String SUBSET_DU_EXTENSION = ".deploysubset";

    public static final String SUBSET_INSTANCE_EXTENSION = ".instancesubset";

    private static final long serialVersionUID = 1L;

    /**
     * The xml document AS PARSED FROM FILE SYSTEM.
     */
    private Document cache;

    /**
     * Time stamp telling when cached document was read from filesystem; -1 until the first read.
     */
    private long cacheStamp = -1;

    /**
     * The delay for synchronizing the xml document files and makefiles.
     */
    private final int SYNCHRONIZE_DELAY = 5 * 1000;

    public FesaDocument(URI uri)
    {
        super(uri);
        this.cache = null;
        this.cacheStamp = -1;
    }

    public FesaDocument(String parent, String child)
    {
        super(parent, child);
    }

    public FesaDocument(String pathname)
    {
        super(pathname);
    }

    public FesaDocument(File parent, String child)
    {
        super(parent, child);
    }

    public FesaDocument(File file)
    {
        // The File is passed through toURI, which builds an absolute URI, so the document always
        // carries an absolute path even when the given File was relative.
        super(file.toURI());
    }

    public boolean isDesignClass()
    {
        return this.getName().endsWith(DESIGN_CLASS_EXTENSION);
    }

    public boolean isDeployUnit()
    {
        return this.getName().endsWith(DEPLOY_UNIT_EXTENSION);
    }

    public boolean isInstantiationClass()
    {
        return this.getName().endsWith(INSTANTIATION_EXTENSION);
    }

    public boolean isDocumentationClass()
    {
        return this.getName().endsWith(DOCUMENTATION_CLASS_EXTENSTION);
    }

    /**
     * Creates a fresh document iff this document was never read, or the file on
     * the filesystem is newer than the cached document. The document is parsed
     * into an entity object and returned.
     */
    public FesaEntity read() throws FesaException
    {
        try
        {
            // File.lastModified returns 0 for a missing file and the stamp starts at -1, so the
            // first call (and any call after invalidateCache) always tries a parse. Later calls
            // parse again only when the file on disk is newer than the stamp.
            if (this.lastModified() > this.cacheStamp)
            {
                LOGGER.debug("Reading xml file {}", this.getName());
                this.cache = XmlUtils.buildDocument(this);
                this.cacheStamp = System.currentTimeMillis();
            }

            // The factory gets a deep clone, so edits made through the returned entity never
            // change the cached tree, and each call yields an independent copy.
            return FesaEntityFactory.newFesaEntity((Document) this.cache.cloneNode(true));
        } catch (SAXException e)
        {
            throw new FesaXmlException("File " + this.getName() + " could not be parsed: " + e.getMessage(), e);
        } catch (ParserConfigurationException e)
        {
            throw new FesaException(e.getMessage(), e);
        } catch (IOException e)
        {
            throw new FesaException(e.getMessage(), e);
        }
    }

    public void write(FesaEntity entity) throws FesaException
    {
        if (entity == null) { throw new IllegalArgumentException("Could not write null entity"); }

        try
        {
            LOGGER.debug("Writing xml file {}", this.getName());
            XmlUtils.writeDocument(this, entity.getXmlDocument());
            // The cache takes a copy once written, so later edits to entity do not leak into it.
            this.cache = (Document) entity.getXmlDocument().cloneNode(true);
            // Using the file's own modification time as the stamp means the next read finds
            // lastModified equal to the stamp and reuses this cache instead of parsing what was
            // just written.
            this.cacheStamp = this.lastModified();
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not write document to file " + this.getName() + ": " + e.getMessage(), e);
        } catch (TransformerFactoryConfigurationError e)
        {
            throw new FesaException(e.getMessage(), e);
        }
    }

    public File getProjectPath()
    {
        // The project is the grandparent directory of the file, so /proj/src/Foo.design gives
        // /proj. Instance files sit two levels deeper, so /proj/src/test/host/x.instance also
        // gives /proj.
        File project = this.getParentFile().getParentFile();

        if (this.isInstantiationClass())
        {
            project = project.getParentFile().getParentFile();
        }

        return project;
    }

    public String getExtension()
    {
        // Uses the last dot, so "a.b.design" yields "design"; a name with no dot throws a
        // RuntimeException.
        int dotPosition = this.getName().lastIndexOf('.');

        if (dotPosition == -1) { throw new RuntimeException("FesaDocument named " + this.getName()
                + " doesn't have an extension"); }

        return this.getName().substring(dotPosition + 1);
    }

    public String getProjectName()
    {
        // Called only for its check: names that do not end in .design or .deploy throw here. So
        // "Foo.design" returns "Foo" while "Foo.instance" throws.
        this.getProjectType();

        String name = this.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * Determines the project type (CLASS_PROJECT or DEPLOY_UNIT_PROJECT) of the
     * project this document belongs to.
     * 
     * @return the project type.
     */
    public ProjectType getProjectType()
    {
        String extensionWithDot = "." + this.getExtension();

        if (extensionWithDot.equals(FesaDocument.DESIGN_CLASS_EXTENSION))
            return ProjectType.CLASS_PROJECT;
        else if (extensionWithDot.equals(FesaDocument.DEPLOY_UNIT_EXTENSION))
            return ProjectType.DEPLOY_UNIT_PROJECT;
        else
            throw new RuntimeException("This FesaDocument is not a class design or a deploy-unit design: "
                    + this.getName());
    }

    public boolean isSynchronized()
    {
        File makefile = new File(this.getProjectPath(), "Makefile");

        if (makefile.exists())
        {
            long makefileModificationTime = makefile.lastModified();
            long designModificationTime = this.lastModified();

            // The Makefile must be newer than the document by more than five seconds. With the
            // document at 10000 ms, a Makefile at 15000 ms gives false and one at 15001 ms gives
            // true; a missing Makefile also gives false.
            return makefileModificationTime > designModificationTime + this.SYNCHRONIZE_DELAY;

        }

        return false;
    }

    public void invalidateCache()
    {
        // Any real lastModified value is at least 0, so a stamp of -1 makes the next read parse
        // the file from disk again.
        this.cacheStamp = -1;
    }
}
