package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.w3c.dom.Element;

/**
 * The "subscribed-property-ref" attribute is only applicable to "on-subscription" events and must refer to a subscribable property.
 */
public class OnSubscribablePropertyRule implements ValidationRule
{

    private static final ILogger LOGGER = LoggingManager.getLogger(OnSubscribablePropertyRule.class.getName());

    /**
     * Executes the validation rule
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity Entity element on which the rule is applied to
     * @return The list of {@link FesaDocumentError}
     */
    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        try
        {
            if (entity instanceof DesignClass)
            {
                DesignClass design = (DesignClass) entity;
                // Receives the folder above the project, not the project folder itself. The set
                // holds the property names a subscribed-property-ref may point to.
                SortedSet<String> associatedClassProps = ClassViewsFinder.getAssociatedClassProps(design, projectPath.getParentFile());
                List<Element> logicalEvents = design.getLogicalEventElements();
                for(Element logicalEvent : logicalEvents)
                {
                    errors.addAll(checkSubscribedPropertyRefValidity(logicalEvent, associatedClassProps));
                }
            }
        }
        catch (Exception e)
        {
            // A failure on one event drops the remaining events, but errors already gathered are
            // returned.
            LOGGER.error("Could not execute rule", e);
        }
        return errors;
    }

    /**
     * Events without subscribed-property-ref yield an empty list. The two checks are independent,
     * so one event can produce two errors.
     */
    public List<FesaDocumentError> checkSubscribedPropertyRefValidity(Element logicalEvent, SortedSet<String> associatedClassProps)
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        if (logicalEvent.hasAttribute("subscribed-property-ref"))
        {
            // The type comparison is exact and case-sensitive.
            if(!logicalEvent.getAttribute("type").equals("on-subscription"))
                errors.add(buildErrorNotAnOnSubscriptionEvent(logicalEvent));
            // The reference must equal one of the names exactly. An empty set makes every
            // reference invalid.
            if(!associatedClassProps.parallelStream().anyMatch(logicalEvent.getAttribute("subscribed-property-ref")::equals))
                errors.add(buildErrorInvalidProp(logicalEvent));
        }

        return errors;
    }

    private FesaDocumentError buildErrorNotAnOnSubscriptionEvent(Element event)
    {
        String message = "The attribute subscribed-property-ref is only applicable in 'on-subscription' type events";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(event));
    }

    private FesaDocumentError buildErrorInvalidProp(Element event)
    {
        String message = "The property "+event.getAttribute("subscribed-property-ref")+" does not exist or is not subscribable";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(event));
    }

    /**
     * Fixes the error detected within the document if necessary
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity Entity element on which the rule is applied to
     * @return true if fixed, false otherwise
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }
}
