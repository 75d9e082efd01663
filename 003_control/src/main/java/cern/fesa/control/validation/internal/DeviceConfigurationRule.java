package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class represents a rule to check if the FESA device configuration is correct.
 *
 */
public class DeviceConfigurationRule implements ValidationRule {

    private static final ILogger LOGGER = LoggingManager.getLogger(DeviceConfigurationRule.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        // Report-only mode: the document is never changed here.
        executeRule(entity, false, errors);

        return errors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        // Fix mode runs the same checks, but the errors it collects are dropped; only the modified
        // flag reaches the caller.
        boolean modified = executeRule(entity, true, errors);

        return modified;
    }

    /**
     * Inside this function, are performed all common actions between execute and fix
     * 
     * @param fix boolean value that is used to decide if should fix or just execute
     * @return boolean value that shows if some change was made
     */
    private boolean executeRule(FesaEntity entity, boolean fix, List<FesaDocumentError> errors) {
        boolean modified = false;
        try {
            // Any other entity type yields no errors and no changes.
            if (entity instanceof InstantiationClass) {
                DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);

                // Check all timing-domain elements
                List<Element> timingDomainElems = ((InstantiationClass) entity).getTimingDomainElements();
                for (Element timingDomainElem : timingDomainElems) {
                    // Accelerator and zone are found relative to each timing-domain element. A
                    // missing one gives null, which extractValue reads as an empty value.
                    Element acceleratorElem = entity.getSingleElement(timingDomainElem, "../accelerator");
                    Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem, "../acceleratorZone");

                    String timingDomain = extractValue(timingDomainElem);
                    String accelerator = extractValue(acceleratorElem);
                    String acceleratorZone = extractValue(acceleratorZoneElem);

                    // Fix empty values if possible
                    if(fix) {
                        // The timing domain is filled in first and the local value is updated.
                        // That way the accelerator step below and the checks further down see the
                        // new value in the same pass.
                        if (timingDomain.isEmpty() && !accelerator.isEmpty()) {
                            String newTimingDomain = devConf.getTimingDomain(accelerator);
                            if (newTimingDomain != null) {
                                timingDomainElem.setAttribute("value", newTimingDomain);
                                modified = true;
                                timingDomain = newTimingDomain;
                            }
                        }

                        // When several accelerators match, the first one the set's iterator
                        // returns is taken, so the choice follows the set's iteration order. An
                        // absent element is left as it is.
                        if (accelerator.isEmpty() && !timingDomain.isEmpty() && acceleratorElem != null) {
                            Set<String> accelerators = devConf.getAccelerators(timingDomain);
                            if (!accelerators.isEmpty()) {
                                accelerator = accelerators.iterator().next();
                                acceleratorElem.setAttribute("value", accelerator);
                                modified = true;
                            }
                        }

                        // Replace the accelerator zone by the first known one if it is not valid for the accelerator
                        if(!accelerator.isEmpty() && acceleratorZoneElem != null) {
                            // An empty zone is also replaced here, since a non-empty set never
                            // contains "".
                            Set<String> zones = devConf.getAcceleratorZones(accelerator);
                            if (!zones.isEmpty() && !zones.contains(acceleratorZone)) {
                                acceleratorZone = zones.iterator().next();
                                acceleratorZoneElem.setAttribute("value", acceleratorZone);
                                modified = true;
                            }
                        }
                    }

                    // Can only check if an accelerator is valid if the timing domain is definitely set
                    if (!timingDomain.isEmpty() && !accelerator.isEmpty()) {
                        Set<String> accelerators = devConf.getAccelerators(timingDomain);
                        if (!accelerators.contains(accelerator)) {
                            errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem));
                        }
                    }
                    
                    // Can only check if an accelerator zone is valid if accelerator is known
                    if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
                        Set<String> zones = devConf.getAcceleratorZones(accelerator);
                        if (!zones.contains(acceleratorZone)) {
                            errors.add(buildError("acceleratorZone", acceleratorZone, "accelerator", accelerator, acceleratorZoneElem));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute device configuration rule: " + e.getMessage());
        }

        return modified;
    }

    /**
     * Build FesaDocumentError object with correct error message
     * 
     * @param tag name of the tag that contains the invalid value
     * @param value value that is invalid
     * @param predTag name of the previous tag
     * @param predValue value of the previous tag
     * @param confElement element that contains the value with problem
     * @return FesaDocumentError object with error reference and message
     */
    private FesaDocumentError buildError(String tag, String value, String predTag, String predValue, Element confElement) {
        String message = tag + " '" + value + "' is not a valid value for " + predTag + " '" + predValue + "'";
        // Line and column are passed as -1; the element is located by its XPath instead.
        return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(confElement));
    }

    /**
     * Get the value attribute from an element if it exists (if not returns an empty string)
     * 
     * @param element element to extract the "value" from
     * @return value from the element if exists, if not an empty string
     */
    private String extractValue(Element element) {
        // DOM getAttribute returns "" for an absent attribute, so a missing element and a missing
        // attribute both read as "".
        String value = "";

        if (element != null) {
            value = element.getAttribute("value");
        }

        return value;
    }
}
