/*
 * Checks every setting property of a design class for consistent multiplexing. execute hands each
 * property to checkMixedMuxValueItems. For a multiplexed property, that method walks the
 * value-items, and each inout value-item whose referenced field is not multiplexed gets an error
 * or a warning from generateError. It also flags the inconsistent-multiplexing attribute where it
 * does not belong, and flags a property that is both operational and inconsistently multiplexed.
 * setInvalidAfterFesaVersion must be called before execute, because generateError compares against
 * that threshold. fix never changes the entity.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a rule to check the multiplexed value-item elements to see if their attribute direction is set to inout and
 * pointing to a non-multiplexed field.
 */
public class ForbiddenMixingValueItemRule implements ValidationRule {

    private static final ILogger LOGGER = LoggingManager.getLogger(ForbiddenMixingValueItemRule.class.getName());

    /*
     * FESA version from which mixing value-items are reported as errors instead of warnings.
     */
    private Version invalidAfterFesaVersion;

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {

        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            // Entities that are not design classes give an empty list.
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                List<Element> properties = design.getSettingPropertyElements();

                for (Element propertyElement : properties) {
                    errors.addAll(checkMixedMuxValueItems(propertyElement, design));
                }
            }
        } catch (Exception e) {
            // Any failure is logged and then rethrown wrapped in a RuntimeException, so the caller
            // never gets a partially filled list.
            LOGGER.error("Could not execute mixed multiplexed and non multiplexed rule.", e.getMessage());
            throw new RuntimeException("Could not execute mixed multiplexed and non multiplexed rule.", e);
        }
        return errors;
    }

    private LinkedList<FesaDocumentError> checkMixedMuxValueItems(Element propertyElement, DesignClass design) {
        LinkedList<FesaDocumentError> errors = new LinkedList<>();

        // parseBoolean is true only for "true" in any case, so a missing or empty attribute counts
        // as not multiplexed.
        boolean propertyMultiplexed = Boolean.parseBoolean(propertyElement.getAttribute("multiplexed"));
        boolean inconsistentMultiplexingAttributePresent = propertyElement.hasAttribute("inconsistent-multiplexing");
        // For a non-multiplexed property, the only check is whether the attribute is present; it
        // is reported even when its value is "false".
        if (!propertyMultiplexed) {
            if (inconsistentMultiplexingAttributePresent) {
                errors.add(inconsistentMultiplexingAttributeError(propertyElement));
            }
            return errors;
        }

        boolean inconsistentMultiplexing = Boolean.parseBoolean(propertyElement.getAttribute("inconsistent-multiplexing"));
        // This search covers all descendants of the property, not only its direct children.
        NodeList valueItems = propertyElement.getElementsByTagName("value-item");

        try {
            for (int i = 0; i < valueItems.getLength(); i++) {
                Element valueItem = (Element) valueItems.item(i);
                String valueItemDirection = valueItem.getAttribute("direction");
                if (DesignClass.Direction.INOUT.equalsValue(valueItemDirection)) {
                    NodeList dataFieldRefs = valueItem.getElementsByTagName("data-field-ref");
                    // A value-item without a field reference has nothing to compare, so it is
                    // skipped.
                    if (dataFieldRefs.getLength() == 0) {
                        continue;
                    }
                    // Only the first data-field-ref of the value-item is checked.
                    String name = ((Element) dataFieldRefs.item(0)).getAttribute("field-name-ref");
                    Element dataField = design.getField(name);
                    if (dataField == null) {
                        // This exception is caught below and only logged, so the remaining
                        // value-items and the later attribute and visibility checks are skipped
                        // for this property.
                        throw new FesaException("Unable to get the field named " + name);
                    }
                    boolean fieldMultiplexed = Boolean.parseBoolean(dataField.getAttribute("multiplexed"));

                    if (!fieldMultiplexed) {
                        errors.add(generateError(design, propertyElement, valueItem, dataField, invalidAfterFesaVersion,
                                inconsistentMultiplexing));
                    }
                }
            }

            // The list holds only mixing errors at this point, so an empty list means the
            // attribute is present on a property that mixes nothing.
            if (errors.size() == 0 && inconsistentMultiplexingAttributePresent) {
                errors.add(inconsistentMultiplexingAttributeError(propertyElement));
            }

            boolean operationalVisibility = DesignClass.Visibility.OPERATIONAL.equalsValue(propertyElement.getAttribute("visibility"));
            // inconsistentMultiplexing is true only when the attribute value is "true", so a
            // present but false attribute never triggers this error.
            if (inconsistentMultiplexing && operationalVisibility) {
                errors.add(visibilityError(propertyElement));
            }

        } catch (FesaException e) {
            LOGGER.error("Could not get the design class for mixed values.", e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }

    /**
     * Generate a suitable error for a multiplexed property mixing non-multiplexed values
     *
     * @param entity
     * @param propertyElement
     *            The property that does not respect the FESA constraints on multiplexing
     * @param valueItemElement
     * @param dataField
     * @param configFesaVersion
     * @param inconsistentMultiplexing
     * @return an error with proper message
     * @throws FesaException
     */
    protected FesaDocumentError generateError(FesaEntity entity, Element propertyElement, Element valueItemElement, Element dataField,
            Version configFesaVersion, boolean inconsistentMultiplexing) throws FesaException {
        Version fesaEntityVersion = entity.getFesaVersion();

        String message = "Property \"" + propertyElement.getAttribute("name") + "\" is multiplexed, but its value-item \""
                + valueItemElement.getAttribute("name") + "\" has a reference to the field \"" + dataField.getAttribute("name")
                + "\" which is non-multiplexed.";

        // The result is an ERROR only when the entity's version is not lower than the threshold
        // and inconsistent multiplexing is off. For example, an entity below the threshold gets a
        // WARNING, and so does a property with inconsistent-multiplexing="true" at any version.
        return !(fesaEntityVersion.lowerThan(configFesaVersion) || inconsistentMultiplexing)
                ? new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(propertyElement))
                : new FesaDocumentError(ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement));
    }

    /**
     * Return an error when a consistent property has the attribute inconsistent-multiplexing.
     *
     * @param propertyElement
     * @return an error
     */
    protected FesaDocumentError inconsistentMultiplexingAttributeError(Element propertyElement) {
        String message = "Attribute \"inconsistent-multiplexing\" cannot appear in consistent properties";
        return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(propertyElement));
    }

    /**
     * Return an error when a multiplexed and inconsistent is operational.
     *
     * @param propertyElement the property that does not respect the FESA constraints on multiplexing
     * @return an error
     */
    protected FesaDocumentError visibilityError(Element propertyElement) {
        // Names the property so the message identifies which one breaks the rule.
        String message = new StringBuilder().append("Property \"").append(propertyElement.getAttribute("name"))
                .append("\" with attribute \"").append("inconsistent-multiplexing")
                .append("\" set to true cannot be operational").toString();
        return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(propertyElement));
    }

    public void setInvalidAfterFesaVersion(String invalidAfterFesaVersion) {
        // Stores the threshold as a Version, which execute later passes to generateError for each
        // mixed value-item.
        this.invalidAfterFesaVersion = Version.createVersionNoCheck(invalidAfterFesaVersion);
    }

}
