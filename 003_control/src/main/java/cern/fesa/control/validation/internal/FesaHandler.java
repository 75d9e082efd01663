package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * FesaHandler is a SAX error handler used during the parsing of FESA documents, it extracts all syntactic (validation) errors.
 *
 */
public class FesaHandler implements ErrorHandler {

    private static final ILogger LOGGER = LoggingManager.getLogger(FesaHandler.class.getName());

    /**
     * Get the dom node of the current parsed element.
     */
    private static final String CURRENT_NODE = "http://apache.org/xml/properties/dom/current-element-node";

    /**
     * The actual parser used.
     */
    private final DOMParser parser;

    /**
     * Name of the file being parsed.
     */
    private final String fileName;

    /**
     * The encountered syntactical errors.
     */
    private List<FesaDocumentError> errors;

    /**
     * Constructor
     *
     * @param fesaDocument
     *            The fesa document currently parsed
     * @param parser
     *            the parser status
     */
    public FesaHandler(FesaDocument fesaDocument, DOMParser parser) {
        this.parser = parser;
        this.fileName = fesaDocument.getName();
        this.errors = new LinkedList<>();
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // None of these callbacks rethrows, so problems are collected instead of aborting the
        // parse through this handler.
        addError(ErrorLevel.WARNING, e);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        addError(ErrorLevel.ERROR, e);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        addError(ErrorLevel.FATAL, e);
    }

    public final List<FesaDocumentError> getErrors() {
        return errors;
    }

    private void addError(ErrorLevel level, SAXParseException e) {
        Element element = null;

        try {
            // If the property cannot be read, element stays null and the error is still recorded.
            element = (Element) parser.getProperty(CURRENT_NODE);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e1) {
            LOGGER.error("Could not get current parsed element: {}", e1.getMessage());
        }

        FesaDocumentError error = null;
        String file = e.getSystemId();
        // A system id not ending with the document's name means the problem is in an included
        // file. Position and message go into the text, and no element is attached.
        if (!file.endsWith(fileName)) {
            error = new FesaDocumentError(level,
                    "Error in included file: " + file + " at " + e.getLineNumber() + ":" + e.getColumnNumber() + " => " + e.getMessage(),
                    -1, -1, null);
        } else {
            error = new FesaDocumentError(level, e, element);
        }

        errors.add(error);
    }
}
