package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.xdv.clx.base.ClxValidator;
import org.xdv.clx.base.ClxValidatorFactory;
import org.xdv.clx.builder.ClxBuilderException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Some references and iterators for XML Schema grammars and elements.
 *
 */
public class FesaGrammarPool implements XMLGrammarPool {

    private static final ILogger LOGGER = LoggingManager.getLogger(FesaGrammarPool.class.getName());

    /**
     * The one and only instance to provide clients access to the grammar pool
     */
    private static FesaGrammarPool instance;

    private ClxValidatorFactory factory;

    /**
     * Flag to indicate the pool is locked
     */
    private boolean isLocked;

    /**
     * Stores the path to the CLX validators
     */
    private Map<File, List<String>> clxReferences;

    /**
     * Caches Clx validator objects
     */
    private Map<File, ClxValidator> cachedClxValidators;

    /**
     * Caches grammar objects
     */
    private Map<File, XSGrammar> cachedGrammars;

    /**
     * PRIVATE inner class which is responsible for finding all template references inside the xs:annotation elements. Note that this
     * specific implementation expects annotations with the following elements for each template reference:
     *
     * <xs:appinfo> <clx-file href="<path to clx file>/> </xs:appinfo>
     *
     * So it extracts the "href" attribute of the elements inside each "clx-file" element by the means of SAX.
     *
     * At the end the Handler will have a list with the path to each clx file for the current element.
     *
     */
    private class ClxPathsFinder extends DefaultHandler {

        /**
         * The name of the "clx-file" element to search for
         */
        private static final String CLX_FILE_ELEMENT_NAME = "clx-file";

        private List<String> clxPaths;

        private boolean isClxFile;

        public ClxPathsFinder() {
            clxPaths = new ArrayList<>();
            isClxFile = false;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The qualified name is compared case-insensitively, so a prefixed name such as
            // x:clx-file does not match.
            if (qName.equalsIgnoreCase(CLX_FILE_ELEMENT_NAME)) {
                isClxFile = true;
            } else {
                // href is read from elements nested inside clx-file, not from clx-file itself. The
                // flag stays set until the clx-file end tag.
                if (isClxFile) {
                    String href = attributes.getValue("href");
                    if (href != null) {
                        clxPaths.add(href);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equalsIgnoreCase(CLX_FILE_ELEMENT_NAME)) {
                isClxFile = false;
            }
        }

        public List<String> getClxPaths() {
            return this.clxPaths;
        }

    }

    /**
     * Private default constructor to prevent clients from instantiating it, instead clients must use FesaGrammarPool.getInstance()
     */
    private FesaGrammarPool() {
        this.factory = new ClxValidatorFactory();
        this.isLocked = false;

        this.clxReferences = new HashMap<>();
        this.cachedClxValidators = new HashMap<>();
        this.cachedGrammars = new HashMap<>();
    }

    /**
     * Used by clients to access the one single instance of the FesaGrammarPool
     * 
     * @return instance of FesaGrammarPool
     */
    public static FesaGrammarPool getInstance() {
        // Created on first call and reused afterwards.
        if (instance == null) {
            instance = new FesaGrammarPool();
        }
        return instance;
    }

    /**
     * Method used to search any referenced CLX validator of the given grammar. It searches for all elements of the grammar annotations.
     *
     * @param grammar
     *            The {@link XSGrammar}
     * @return List of the paths of the referenced clx validators
     */
    private final List<String> findClxValidatorReferences(XSGrammar grammar) {

        List<String> clxPaths = new ArrayList<>();
        XSModel model = grammar.toXSModel();
        // getComponents returns only top-level element declarations, so annotations on locally
        // declared elements are not searched.
        XSNamedMap elementDeclarations = model.getComponents(XSConstants.ELEMENT_DECLARATION);

        for (int i = 0; i < elementDeclarations.getLength(); i++) {
            XSElementDecl element = (XSElementDecl) elementDeclarations.item(i);
            XSAnnotation annotation = element.getAnnotation();
            if (annotation != null) {
                // A new finder per annotation keeps the clx-file flag from carrying over between
                // annotations.
                ClxPathsFinder clxPathsFinder = new ClxPathsFinder();
                annotation.writeAnnotation(clxPathsFinder, XSAnnotation.SAX_CONTENTHANDLER);
                clxPaths.addAll(clxPathsFinder.getClxPaths());
            }
        }
        return clxPaths;
    }

    /**
     * [XMLGrammarPool interface] Parser caches grammars after it loads them. The clx references of each new XML Schema grammar are
     * stored, and the grammar itself is cached if the pool is unlocked and the schema lies under a base resources location.
     * 
     * @param grammarType
     *            type of grammar
     * @param grammars
     *            Array of grammars to be cached
     */
    @Override
    public void cacheGrammars(String grammarType, Grammar[] grammars) {

        // Grammars of any other type are ignored.
        if (grammarType.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {

            for (Grammar grammar : grammars) {
                try {
                    XSGrammar xsGrammar = (XSGrammar) grammar;
                    URL schemaUrl = new URL(grammar.getGrammarDescription().getExpandedSystemId());
                    // Canonical form makes one schema reached through different paths map to one
                    // key. getClxValidators canonicalizes the same way before looking up.
                    File schemaFile = new File(schemaUrl.getFile()).getCanonicalFile();

                    if (!cachedGrammars.containsKey(schemaFile)) {
                        // References are stored even when the grammar itself is not cached below.
                        // In that case they are recomputed the next time the schema comes through.
                        clxReferences.put(schemaFile, findClxValidatorReferences(xsGrammar));

                        for (String prefix : ResourceLocator.getInstance().getBaseResourcesLocationList()) {
                            File baseLocation = new File(prefix);

                            // The parent directory of each base resources location is used as the
                            // root. Path.startsWith compares whole path elements, not characters.
                            if (!this.isLocked && (schemaFile.toPath().startsWith(baseLocation.getParentFile().getCanonicalPath()))) {
                                LOGGER.debug("Caching grammar {}", schemaFile);
                                cachedGrammars.put(schemaFile, xsGrammar);
                                break;
                            }
                        }
                    }

                } catch (IOException e) {
                    // An IOException affects only this grammar.
                    LOGGER.error("Error while caching grammar: {}", e.getMessage());
                }

            }
        }
    }

    /**
     * [XMLGrammarPool interface] Parser queries the pool how to resolve the xsi:noNamespaceSchemaLocation attribute. The parser always
     * requests the grammar by specifying null for the namespace URI. However, since we the XMLGrammarDescription also contains the
     * XMLSchema URI, we can determine if this is the schema we need.
     * 
     * @param desc
     *            The XMLGrammarDescription with expected file reference
     * @return the grammar
     */
    @Override
    public Grammar retrieveGrammar(XMLGrammarDescription desc) {

        if (desc != null) {
            // Looked up by the same canonical file that cacheGrammars keys the grammar by.
            try {
                return cachedGrammars.get(new File(new URL(desc.getExpandedSystemId()).getFile()).getCanonicalFile());
            } catch (IOException e) {
                // No file location, so no grammar of this pool.
            }
        }

        return null;
    }

    /**
     * [XMLGrammarPool interface] Returns the grammar set that is assumed the parser was prepopulated with. More specifically, this
     * would mean that implementors of this interface would supply some number of grammars in advance as indexed by their document roots
     * and never call cacheGrammars() or return grammars not in their initial set. Needless to say, this is not the case and while this
     * is an acceptable answer for this method, there is potential gain to be had by prepopulating our pool so that the parser does not
     * have to add these to the pool on the fly. However, our almost certainly the bulk of our time is spent loading grammar files and
     * guaranteeing that the grammars in our initial set are exactly the ones we'd use in parsing, so at this point, we just take the
     * savings as they fall.
     * 
     * @return Array of Grammars
     */
    @Override
    public Grammar[] retrieveInitialGrammarSet(String grammarType) {

        // An empty array means the pool offers no preloaded grammars.
        return new Grammar[0];
    }

    /**
     * [XMLGrammarPool interface] Locks the pool so that it won't accept any more grammars. While we still need the parser to cache any
     * grammars it has read, it is not necessary for us to perform the steps around test and put() for said reason.
     */
    @Override
    public void lockPool() {
        // While locked, cacheGrammars and getClxValidators stop adding entries, but existing
        // entries are still served.
        isLocked = true;
    }

    /**
     * [XMLGrammarPool interface] This operation would presumably iterate over the Grammars in the pool and set their "locked" flag to
     * false so as to enable them be rehabilitated, but since it is unnecessary in our situation, we simply update the field to reflect
     * that the pool is now unlocked.
     */
    @Override
    public void unlockPool() {
        isLocked = false;
    }

    /**
     * [XMLGrammarPool interface] Clears the cached grammars, the cached clx validators and the stored clx references.
     */
    @Override
    public void clear() {
        // All three maps are cleared together so no clx reference outlives its grammar.
        cachedGrammars.clear();
        cachedClxValidators.clear();
        clxReferences.clear();
    }

    /**
     * Returns the list of ClxValidators the specified grammar is referencing, or an empty list if none was found. This is needed because
     * the parser does not offer any mean to get the grammar of an imported element of an XML file and therefore does not expose the
     * grammar's annotation data.
     *
     * @param xsdFile
     *            The schema file of the grammar for which we want to get its ClxValidators, if any
     * @param fesaVersion
     *            The FESA version used to locate the clx files
     * @return The list of ClxValidator objects, empty if no ClxValidator could be found
     * @throws IOException
     */
    public final List<ClxValidator> getClxValidators(File xsdFile, Version fesaVersion) throws IOException {
        ClxValidator clxValidator = null;
        List<ClxValidator> clxValidators = new ArrayList<>();
        // null when this schema never passed through cacheGrammars; the result is then an empty
        // list.
        List<String> clxPaths = this.clxReferences.get(xsdFile.getCanonicalFile());

        if (clxPaths != null) {
            for (String path : clxPaths) {

                try {
                    // Paths resolve per FESA version, so the same path can yield different files
                    // and separate cache entries.
                    File clxFile = ResourceLocator.getInstance().getModelResource(path, fesaVersion, ResourceLocator.ResourceType.XML);

                    if (cachedClxValidators.containsKey(clxFile)) {
                        clxValidator = cachedClxValidators.get(clxFile);
                    } else {
                        LOGGER.debug("Caching clx validator {}", clxFile);
                        clxValidator = this.factory.createValidator(clxFile);

                        // While locked, an uncached validator is rebuilt on every call.
                        if (!isLocked) {
                            cachedClxValidators.put(clxFile, clxValidator);
                        }
                    }
                    clxValidators.add(clxValidator);
                    // Ignore and log errors thrown as FesaException and ClxBuilderException
                } catch (FesaException | ClxBuilderException e) {
                    LOGGER.error("Error while caching grammar: {}", e.getMessage());
                }
            }
        }

        return clxValidators;
    }

}
