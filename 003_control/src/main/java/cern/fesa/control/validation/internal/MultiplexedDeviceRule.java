package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Ensures that all multiplexed devices are cycle-bound if the FESA version of the instance is at or above a certain version number
 */
public class MultiplexedDeviceRule implements ValidationRule {
    private static final ILogger LOGGER = LoggingManager.getLogger(MultiplexedDeviceRule.class.getName());
    private List<FesaDocumentError> errors;
    private Version asOfVersion;

    /**
     * Executes the validation rule
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity      Entity element on which the rule is applied to
     * @return The list of {@link FesaDocumentError}
     */
    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        // A fresh list per call keeps errors from an earlier entity out of this result; buildError
        // appends to this field, so it must be set before validateDevices runs.
        errors = new LinkedList<>();
        try {
            if (entity instanceof InstantiationClass) {
                var instance = (InstantiationClass) entity;
                // Only instantiation files whose FESA version is at or above asOfVersion are
                // checked, so setAsOfVersion has to be called before the rule runs.
                if (instance.getFesaVersion().greaterOrEqual(asOfVersion)) {
                    validateDevices(instance.getAllDeviceElements());
                }
            }
        } catch (Exception e) {
            // A device without a configuration, mainMuxCriterion or cycleBound element ends the
            // scan here, and the errors gathered up to that device are still returned.
            LOGGER.error("Could not execute multiplexed device rule: " + e.getMessage());
        }
        return errors;
    }

    private void validateDevices(List<Element> deviceElements) {
        for (Element deviceElement : deviceElements) {
            validateDevice(deviceElement);
        }
    }

    private void validateDevice(Element deviceElement) {
        String deviceName = deviceElement.getAttribute("name");
        Element configurationElement = (Element) deviceElement.getElementsByTagName("configuration").item(0);
        Element multiplexedElement = (Element) configurationElement.getElementsByTagName("mainMuxCriterion").item(0);
        // Any value other than exactly "NONE" counts as multiplexed, including an empty or absent
        // value attribute.
        boolean multiplexed = !multiplexedElement.getAttribute("value").equals("NONE");

        if (multiplexed) {
            Element cycleBoundElement = (Element) configurationElement.getElementsByTagName("cycleBound").item(0);
            // Boolean.valueOf is true only for "true" in any letter case, so an empty or other
            // value is treated as not cycle-bound and reported.
            boolean cycleBound = Boolean.valueOf(cycleBoundElement.getAttribute("value"));
            if (!cycleBound) {
                buildError(deviceName, cycleBoundElement);
            }
        }
    }

    private void buildError(String deviceName, Element cycleBoundElement) {
        String message = String.format("Device %s can't be both multiplexed and non cycle-bound.", deviceName);
        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(cycleBoundElement)));
    }

    /**
     * Fixes the error detected within the document if necessary
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity      Entity element on which the rule is applied to
     * @return true if fixed, false otherwise
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }

    /**
     * The version text is parsed once here rather than on every execute call.
     */
    public void setAsOfVersion(String asOfVersion) throws FesaException {
        this.asOfVersion = new Version(asOfVersion);
    }

}
