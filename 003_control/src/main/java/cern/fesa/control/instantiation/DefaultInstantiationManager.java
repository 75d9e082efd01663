/*
 * Creates FEC folders and instance documents for a deploy unit, and upgrades existing instance
 * files to the schema they reference. createInstance either copies a validated base instance or
 * generates a minimal skeleton from the FEC's generated instantiation schema. It then stamps the
 * deploy-unit name, server name, FEC name, timestamp and per-class global device names, and writes
 * "<instanceName>.instance" into the FEC folder. promoteInstance backs the file up, rewrites it
 * against the schema path stored in the file, and revalidates it. Skeleton generation and
 * promotion share the one XSPromoter configured in the constructor.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.time.TimeUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import jlibs.xml.sax.XMLDocument;
import jlibs.xml.xsd.XSConfiguration;
import jlibs.xml.xsd.XSParser;
import jlibs.xml.xsd.XSPromoter;

import org.apache.xerces.xs.XSModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultInstantiationManager implements InstantiationManager {

    private static final ILogger LOGGER = LoggingManager.getLogger(DefaultInstantiationManager.class.getName());

    /**
     * Appended to the FEC folder name to locate the schema under generated/xml; for example, FEC
     * "fec1" gives "fec1-InstantiationSchemaFEC.xsd".
     */
    private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";

    /**
     * Shared by all managers; createInstance uses it to check a base instance before copying it.
     */
    protected static final Validator VALIDATOR = new Validator();
    
    /* We use explicitly the Xalan TransformerFactory */
    protected final TransformerFactory transformerFactory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);

    protected final XSPromoter xsPromoter;

    public DefaultInstantiationManager() {
        
        // The generator emits only required content: fixed attributes but no optional attributes
        // or elements, non-random values, and exactly one occurrence of each repeated element and
        // list item.
        XSConfiguration configuration = new XSConfiguration();
        configuration.showContentModel = false;
        configuration.generateFixedAttributes = true;
        configuration.generateOptionalAttributes = false;
        configuration.generateOptionalElements = false;
        configuration.randomizeValues = false;
        configuration.minimumElementsGenerated = 1;
        configuration.maximumElementsGenerated = 1;
        configuration.minimumListItemsGenerated = 1;
        configuration.maximumListItemsGenerated = 1;
        
        this.xsPromoter = new XSPromoter(configuration);
    }
    
    /**
     * Returns "test/<fecName>" under the deploy unit's parent folder. If the folder is missing, it
     * is created and made writable for all users; an existing folder is returned unchanged.
     * fecConfigs is not read here.
     */
    @Override
    public File createFec(final FesaDocument deployUnit, final String fecName, final Map<String, String> fecConfigs) throws FesaException {
        LOGGER.debug("Create FEC {} for deploy-unit {}", fecName, deployUnit.getName());
        
        final File srcFolder = deployUnit.getParentFile();
        final File fecFolder = new File(srcFolder, "test" + File.separator + fecName);
        
        if (!fecFolder.exists()) {
            fecFolder.mkdirs();
            fecFolder.setWritable(true, false);
        }

        return fecFolder;
    }

    @Override
    public FesaDocument createInstance(final FesaDocument deployUnit,
                                        final File fecFolder,
                                        final String instanceName,
                                        final FesaDocument baseInstance) throws FesaException {
        final File projectRoot = deployUnit.getProjectPath();
        
        // Resolves to <projectRoot>/generated/xml/<fecFolderName>-InstantiationSchemaFEC.xsd. It
        // is set on the instance in both branches, so a copied base instance is pointed at this
        // FEC's schema.
        final File schemaFile = new File(projectRoot, "generated" + File.separator + "xml" + File.separator + fecFolder.getName() + INSTANCE_SCHEMA_EXTENSION);
        
        try {
            
            InstantiationClass instance;
            // A base instance must be an instantiation file and validate without errors; otherwise
            // a FesaException naming its path stops creation before anything is written.
            if (baseInstance != null) {
                if (!baseInstance.isInstantiationClass()) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not an instance file");
                }

                if (Validator.containsError(VALIDATOR.validate(baseInstance, false))) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not valid");
                }

                instance = new InstantiationClass(XmlUtils.buildDocument(baseInstance));
            } else {
                instance = createInstanceSkeleton(schemaFile);
            }
            
            instance.setSchema(schemaFile);
            
            final String duName = projectRoot.getName();
            final String fecName = fecFolder.getName();
            
            instance.setDeployUnitName(duName);
            // The server name joins the two names with a dot, for example "myDU.fec1".
            instance.setServerName(duName + '.' + fecName);
            
            // A failure here is only logged at info level, and creation continues without that
            // value.
            try {
                instance.setFecName(fecName);
                instance.setTimestamp(TimeUtils.getTime());
            } catch (FesaException ex) {
                LOGGER.info("Could not set FEC name or timestamp in instance file");
            }
            
            final List<String> classNames = instance.getClassNames();
            
            for (String className : classNames) {
                // The name is "GD_" plus the uppercase hex of the String hash of
                // className+duName+fecName. toHexString treats the int as unsigned, so a hash of
                // -1 gives "GD_FFFFFFFF". The same triple always gives the same name, but
                // different triples can collide.
                final int hash = (className + duName + fecName).hashCode();
                instance.setClassGlobalDeviceName(className, "GD_" + Integer.toHexString(hash).toUpperCase());
            }
            
            // For a copy, the ID attribute is removed from every device element. Each
            // device-instance element returned for a null argument gets "_new" appended to its
            // name, so "dev1" becomes "dev1_new".
            if (baseInstance != null) {
                final List<Element> allDevices = instance.getAllDeviceElements();
                
                for (Element device : allDevices) {
                    if (device.hasAttribute("ID")) {
                        device.removeAttribute("ID");
                    }
                }

                final List<Element> devices = instance.getDeviceInstanceElements(null);

                for (Element device : devices) {
                    final String newName = device.getAttribute("name") + "_new";
                    device.setAttribute("name", newName);
                }
            }
            
            FesaDocument fesaDocument = new FesaDocument(fecFolder, instanceName + ".instance");

            fesaDocument.write(instance);
            
            return fesaDocument;
            
        } catch (FesaException e) {
            throw e;
        } catch (Exception e) {
            throw new FesaException("Error while creating new instantiation class", e);
        }
    }
            
    /**
     * Copies the file to "<name>.backup" beside it first, replacing an older backup, so the
     * original content survives a failed promotion. The file is then promoted against the schema
     * it records, the schema is set again on the result, and the result is written, reread and
     * validated. Every failure, including I/O, is wrapped with the file name.
     */
    @Override
    public void promoteInstance(final FesaDocument instanceFile) throws FesaException {
        try {
            final File backup = new File(instanceFile.getParentFile(), instanceFile.getName() + ".backup");
            
            Files.copy(instanceFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            final InstantiationClass oldInstance = (InstantiationClass) instanceFile.read();
            
            final File schemaFile = oldInstance.getSchema();
            
            final InstantiationClass newInstance = promote(oldInstance, schemaFile);
            
            newInstance.setSchema(schemaFile);
            
            instanceFile.write(newInstance);
            instanceFile.read();
            
            new Validator().validate(instanceFile, true);
        } catch (Exception e) {
            throw new FesaException("Error while promoting instantiation class " + instanceFile.getName(), e);
        }
    }

    /**
     * Parses the schema and generates an "instantiation-unit" element into a DOMResult. A result
     * node that is not already a Document is converted by XmlUtils before being wrapped as an
     * InstantiationClass.
     */
    protected InstantiationClass createInstanceSkeleton(final File schemaFile) throws TransformerConfigurationException, ParserConfigurationException {
        
        final XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        
        final DOMResult result = new DOMResult();
        xsPromoter.generate(xsModel, new QName("instantiation-unit"), new XMLDocument(result, false, 0, "UTF-8"));
        
        final Node root = result.getNode();
        
        Document document = null;
        
        if (root instanceof Document) {
            document = (Document) root;
        } else {
            document = XmlUtils.buildDocument(root);
        }
        
        return new InstantiationClass(document);
    }
    
    /**
     * Uses the same steps as createInstanceSkeleton, but passes the old document to the promoter,
     * which rebuilds its content according to the schema.
     */
    private InstantiationClass promote(final InstantiationClass oldInstantiationClass, final File schemaFile) throws TransformerConfigurationException, ParserConfigurationException {
        final XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        
        final DOMResult result = new DOMResult();
        xsPromoter.promote(xsModel, oldInstantiationClass.getXmlDocument(), new XMLDocument(result, false, 0, "UTF-8"));
        
        final Node root = result.getNode();
        
        Document document = null;
        
        if (root instanceof Document) {
            document = (Document) root;
        } else {
            document = XmlUtils.buildDocument(root);
        }
        
        return new InstantiationClass(document);
    }
    
    @Override
    public Map<String, String[]> getFecConfigs() {
        //no fec-configs by default
        return Collections.emptyMap();
    }
}
