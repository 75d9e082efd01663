package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a rule to check for empty event configuration elements so they can be caught as errors
 *
 */
public class EmptyEventConfigurationRule implements ValidationRule {

    private static final ILogger LOGGER = LoggingManager.getLogger(EmptyEventConfigurationRule.class.getName());

    /**
     * Replaced at the start of every execute call; buildError appends to whichever list was set
     * last.
     */
    private static List<FesaDocumentError> errors;

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {

        errors = new ArrayList<>();

        if (entity instanceof InstantiationClass) {
            InstantiationClass instance = (InstantiationClass) entity;

            try {
                for (Element classElement : instance.getClassElements()) {
                    validateClass(classElement);
                }
            } catch (Exception e) {
                // A failure stops the remaining class elements from being checked; errors found
                // before it are still returned.
                LOGGER.error("Could not execute empty event configuration rule: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return errors;
    }

    /**
     * This method validates the event configuration elements of the instantiation's class element
     * 
     * @param classElement Instantiation's class element to be validated
     */
    private void validateClass(Element classElement) {
        // get the list of event-configuration elements
        NodeList nodeList = classElement.getElementsByTagName("event-configuration");

        // iterate through the list of event-configuration elements and validate them
        for (int i = 0; i < nodeList.getLength(); i++) {
            // getElementsByTagName matches descendants at any depth, in document order, so nested
            // event-configuration elements are validated too.
            validateEventConfigurationElement((Element) nodeList.item(i));
        }
    }

    /**
     * This method validates a given event configuration element
     * 
     * @param eventConfigurationElement Event configuration element to be validated
     */
    private void validateEventConfigurationElement(Element eventConfigurationElement) {
        // get the name of the event configuration
        String eventConfigurationName = eventConfigurationElement.getAttribute("name");

        // iterate through the elements of the current event configuration and validate each one of
        // them
        NodeList children = eventConfigurationElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only element children are checked; text, whitespace and comment nodes between them
            // are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                validateNotEmpty((Element) child, eventConfigurationName);
            }
        }
    }

    /**
     * Validates if the element is not empty and adds an error if it is
     * 
     * @param element element to validate
     * @param eventConfigurationName name of the event configuration element that is being validated
     */
    private void validateNotEmpty(Element element, String eventConfigurationName) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text does not count as content: an element holding only text or whitespace is
            // reported as empty.
            if (child.getNodeType() == Node.ELEMENT_NODE) { // element not empty
                return;
            }
        }

        buildError(element, eventConfigurationName); // no child elements, it should have something!
    }

    /**
     * Generates error specifying which event configuration element has no content
     * 
     * @param element element that is empty
     * @param name name of event configuration element
     */
    private void buildError(Element element, String name) {
        // The name is "" when the event-configuration has no name attribute.
        String message = String.format("Event configuration element %s can't be empty.", name);
        errors.add(new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element)));
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        // This rule only reports; it never changes the document.
        return false;
    }

}
