// Stand-in for the framework's per-version code generator (the Synchronizer in the plugin lib of each
// framework version), also registered as the default synchronizer. It writes only what later jobs
// read: the project's Makefile, a class's views, the instance schema of each FEC, subset documents and
// a mock instance.
package stubs.codegen;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.finder.ClassViewsFinder.ViewType;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes, below the project of the document:
 * <ul>
 * <li>{@code Makefile} (design, deploy unit): targets {@code all} (default) and {@code build} write
 * {@code build/<CPU>/<name>} with the make variables given; {@code clean} removes {@code build}. It
 * includes {@code Makefile.specific}, written empty when absent.</li>
 * <li>{@code generated/xml/<view type>-view.xml} for a design: the views of the class that other
 * documents include (ClassViewsFinder); the scheduling view holds the design's scheduling units and
 * client notifications, the others are empty.</li>
 * <li>{@code generated/xml/<fec>-InstantiationSchemaFEC.xsd} for each FEC folder of a deploy unit
 * (for an instance, its own FEC): the framework version's instance schema fitted to the deploy
 * unit (its name and versions fixed, its classes listed).</li>
 * <li>subsets: {@code subset/<subset>.subset} per subset of a design (the design renamed after the
 * subset, the name the configuration database lists it under),
 * {@code subset/<du>.deploysubset} for a deploy unit, {@code <fec>/subset/<name>.instancesubset} for
 * an instance (copies).</li>
 * <li>mock instance of a design or deploy unit: {@code src/test/mock/DeviceData_<name>.instance},
 * one global device {@code GD_<class>_mock} and one device {@code <class>_mock} per class, each with
 * the schema's default configuration, with its schema
 * {@code generated/xml/mock-InstantiationSchemaFEC.xsd}.</li>
 * </ul>
 */
public class CodegenSynchronizer implements Synchronizer
{
    private static final ILogger LOGGER = LoggingManager.getLogger(CodegenSynchronizer.class.getName());

    private static final String INSTANCE_SCHEMA = "instantiation/instantiation-gsi.xsd";

    private static final String MOCK = "mock";

    /** The device configurations of the mock devices: the instance schema's default values. */
    private static final String MULTIPLEXING = "<mainMuxCriterion value=\"NONE\"/><cycleBound value=\"false\"/>";

    private static final String GLOBAL_CONFIGURATION = "<configuration>" + MULTIPLEXING + "</configuration>";

    private static final String DEVICE_CONFIGURATION = "<configuration><timingDomain value=\"SIS\"/>"
            + "<accelerator value=\"SIS18\"/><acceleratorZone value=\"SIS18_RING\"/>" + MULTIPLEXING
            + "</configuration>";

    private static final String SCHEDULING_VIEW_ELEMENTS = "//scheduling-unit | //client-notification";

    private static final String CLASS_ELEMENT = "<xs:element name=\"%s\"><xs:complexType><xs:sequence>"
            + "<xs:element ref=\"global-instance\"/><xs:element ref=\"device-instance\" maxOccurs=\"unbounded\"/>"
            + "</xs:sequence></xs:complexType></xs:element>";

    private static final String MAKE_TARGETS = "all build:\n\tmkdir -p build/$(CPU)\n"
            + "\techo '$(NAME) $(MAKEOVERRIDES)' > build/$(CPU)/$(NAME)\n\nclean:\n\trm -rf build\n\n"
            + ".PHONY: all build clean\n";

    @Override
    public void synchronize(FesaDocument fesaDocument, boolean localCompile) throws FesaException
    {
        FesaEntity entity = fesaDocument.read();
        File project = fesaDocument.getProjectPath();
        LOGGER.info("Synchronize {} for framework {}", fesaDocument.getName(), entity.getFesaVersion());
        if (entity instanceof InstantiationClass)
        {
            writeInstanceSchema(project, fesaDocument.getParentFile().getName(), entity,
                    ((InstantiationClass) entity).getClassNames());
            return;
        }
        write(new File(project, "Makefile"), "# Generated for " + entity.getName() + " " + entity.getVersion()
                + ", framework " + entity.getFesaVersion() + "\nNAME = " + entity.getName()
                + "\nCPU ?= x86_64\n-include Makefile.specific\n\n" + MAKE_TARGETS);
        File specific = new File(project, "Makefile.specific");
        if (!specific.exists())
        {
            write(specific, "# Settings of this project for the generated Makefile\n");
        }
        if (entity instanceof DesignClass)
        {
            writeViews(project, entity);
        }
        if (entity instanceof DeployUnit)
        {
            for (File fec : FesaProjectUtils.getFecFolders(fesaDocument))
            {
                writeInstanceSchema(project, fec.getName(), entity, getClassNames(entity));
            }
        }
    }

    @Override
    public void synchronize(FesaDocument fesaDocument) throws FesaException
    {
        synchronize(fesaDocument, false);
    }

    @Override
    public List<FesaDocument> synchronizeSubsets(FesaDocument fesaDocument) throws FesaException
    {
        FesaEntity entity = fesaDocument.read();
        File subsetFolder = new File(fesaDocument.getProjectPath(), "subset");
        List<FesaDocument> subsets = new ArrayList<FesaDocument>();
        if (entity instanceof DesignClass)
        {
            for (String subset : ((DesignClass) entity).getSubsetNames())
            {
                FesaEntity subsetClass = fesaDocument.read();
                subsetClass.setName(subset);
                subsets.add(write(new FesaDocument(subsetFolder, subset + FesaDocument.SUBSET_CLASS_EXTENSION),
                        subsetClass));
            }
        }
        else if (entity instanceof DeployUnit)
        {
            subsets.add(write(new FesaDocument(subsetFolder, entity.getName() + FesaDocument.SUBSET_DU_EXTENSION),
                    entity));
        }
        else
        {
            String name = fesaDocument.getName().replace(FesaDocument.INSTANTIATION_EXTENSION, "");
            subsets.add(write(new FesaDocument(new File(fesaDocument.getParentFile(), "subset"), name
                    + FesaDocument.SUBSET_INSTANCE_EXTENSION), entity));
        }
        LOGGER.info("{} subset document(s) written for {}", subsets.size(), fesaDocument.getName());
        return subsets.isEmpty() ? null : subsets;
    }

    @Override
    public FesaDocument synchronizeMockInstance(FesaDocument fesaDocument) throws FesaException
    {
        FesaEntity entity = fesaDocument.read();
        if (entity instanceof InstantiationClass)
        {
            return null;
        }
        List<String> classNames = getClassNames(entity);
        Version version = entity.getVersion();
        StringBuilder xml = new StringBuilder("<instantiation-unit><information><deploy-unit-name>")
                .append(entity.getName()).append("</deploy-unit-name><deploy-unit-major-version>").append(version.major)
                .append("</deploy-unit-major-version><deploy-unit-minor-version>").append(version.minor)
                .append("</deploy-unit-minor-version><deploy-unit-tiny-version>").append(version.tiny)
                .append("</deploy-unit-tiny-version><fesa-version>").append(entity.getFesaVersion())
                .append("</fesa-version><server-name>").append(entity.getName()).append('.').append(MOCK)
                .append("</server-name><fec-name>").append(MOCK).append("</fec-name></information><classes>");
        for (String className : classNames)
        {
            xml.append('<').append(className).append("><global-instance name=\"GD_").append(className).append('_')
                    .append(MOCK).append("\">").append(GLOBAL_CONFIGURATION)
                    .append("</global-instance><device-instance name=\"").append(className).append('_').append(MOCK)
                    .append("\">").append(DEVICE_CONFIGURATION).append("</device-instance></").append(className)
                    .append('>');
        }
        xml.append("</classes></instantiation-unit>");

        File project = fesaDocument.getProjectPath();
        try
        {
            InstantiationClass instance = new InstantiationClass(XmlUtils.buildDocument(xml.toString()));
            instance.setSchema(writeInstanceSchema(project, MOCK, entity, classNames));
            File folder = new File(project, "src" + File.separator + "test" + File.separator + MOCK);
            LOGGER.info("Mock instance of {} written in {}", fesaDocument.getName(), folder);
            return write(new FesaDocument(folder, "DeviceData_" + entity.getName()
                    + FesaDocument.INSTANTIATION_EXTENSION), instance);
        }
        catch (FesaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new FesaException("Could not create mock instance of " + fesaDocument.getName(), e);
        }
    }

    @Override
    public void clear()
    {
        // nothing is cached
    }

    /**
     * The classes of a design (itself) or a deploy unit.
     */
    private static List<String> getClassNames(FesaEntity entity) throws FesaException
    {
        List<String> classNames = new ArrayList<String>();
        if (entity instanceof DeployUnit)
        {
            for (DesignClassHeader header : ((DeployUnit) entity).getClasses())
            {
                classNames.add(header.getName());
            }
        }
        else
        {
            classNames.add(entity.getName());
        }
        return classNames;
    }

    /**
     * Writes the views of the design, as ClassViewsFinder names them.
     */
    private static void writeViews(File project, FesaEntity design) throws FesaException
    {
        for (ViewType viewType : ViewType.values())
        {
            String name = viewType.name().toLowerCase() + "-view";
            File view = new File(project, "generated" + File.separator + "xml" + File.separator + name + ".xml");
            try
            {
                Document xml = XmlUtils.buildDocument("<" + name + "/>");
                if (viewType == ViewType.SCHEDULING)
                {
                    for (Element element : design.getElements(SCHEDULING_VIEW_ELEMENTS))
                    {
                        xml.getDocumentElement().appendChild(xml.importNode(element, true));
                    }
                }
                view.getParentFile().mkdirs();
                XmlUtils.writeDocument(view, xml);
            }
            catch (Exception e)
            {
                throw new FesaException("Could not write " + view, e);
            }
        }
    }

    /**
     * Writes the instance schema of the FEC: the framework version's instance schema with the deploy
     * unit's name and versions fixed, and one element per class (a global device and device
     * instances) in place of the open class list.
     * 
     * @return the schema written
     */
    private static File writeInstanceSchema(File project, String fecName, FesaEntity deployUnit,
            List<String> classNames) throws FesaException
    {
        Version version = deployUnit.getVersion();
        Map<String, String> fixedValues = new HashMap<String, String>();
        fixedValues.put("deploy-unit-name", deployUnit.getName());
        fixedValues.put("deploy-unit-major-version", String.valueOf(version.major));
        fixedValues.put("deploy-unit-minor-version", String.valueOf(version.minor));
        fixedValues.put("deploy-unit-tiny-version", String.valueOf(version.tiny));
        fixedValues.put("fesa-version", deployUnit.getFesaVersion().toString());

        File schema = ResourceLocator.getInstance().getModelResource(INSTANCE_SCHEMA, deployUnit.getFesaVersion(),
                ResourceType.XML);
        File copy = new File(project, "generated" + File.separator + "xml" + File.separator + fecName
                + "-InstantiationSchemaFEC.xsd");
        try
        {
            Document xsd = XmlUtils.buildDocument(schema);
            NodeList elements = xsd.getElementsByTagName("xs:element");
            Element classes = null;
            for (int i = 0; i < elements.getLength(); i++)
            {
                Element element = (Element) elements.item(i);
                String name = element.getAttribute("name");
                if (fixedValues.containsKey(name))
                {
                    element.setAttribute("fixed", fixedValues.get(name));
                }
                else if (name.equals("classes"))
                {
                    classes = element;
                }
            }
            Node classList = classes.getElementsByTagName("xs:any").item(0);
            for (String className : classNames)
            {
                Element classElement = XmlUtils.buildDocument(String.format(CLASS_ELEMENT, className))
                        .getDocumentElement();
                classList.getParentNode().insertBefore(xsd.importNode(classElement, true), classList);
            }
            classList.getParentNode().removeChild(classList);
            copy.getParentFile().mkdirs();
            XmlUtils.writeDocument(copy, xsd);
        }
        catch (Exception e)
        {
            throw new FesaException("Could not write " + copy, e);
        }
        return copy;
    }

    private static FesaDocument write(FesaDocument document, FesaEntity entity) throws FesaException
    {
        document.getParentFile().mkdirs();
        document.write(entity);
        return document;
    }

    private static void write(File file, String content) throws FesaException
    {
        file.getParentFile().mkdirs();
        try
        {
            FileUtils.writeFile(file, content);
        }
        catch (IOException e)
        {
            throw new FesaException("Could not write " + file, e);
        }
    }
}
