package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Flags setting properties that have at least one IN value-item: an error when the visibility is
 * operational, otherwise a warning. Only design classes at or above invalidAfterFesaVersion are
 * checked.
 */
public class SettingsInputOnlyItemsRule implements ValidationRule
{
    private final static ILogger LOGGER = LoggingManager.getLogger(SettingsInputOnlyItemsRule.class.getName());


    /**
     * Version starting from which the validation rule is applied.
     */
    private Version invalidAfterFesaVersion;


    /**
     * Executes the validation rule
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity      Entity element on which the rule is applied to
     * @return The list of {@link FesaDocumentError}
     */
    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        if (!(entity instanceof DesignClass))
        {
            return new ArrayList<>();
        }

        try
        {
            DesignClass design = (DesignClass) entity;
            // The boundary version itself is checked: only designs strictly lower than
            // invalidAfterFesaVersion are skipped.
            if (design.getFesaVersion().lowerThan(invalidAfterFesaVersion))
            {
                return new ArrayList<>();
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Could not execute " + getClass().getName(), e.getMessage());
            // Failures are rethrown wrapped instead of being returned as an empty list, so the
            // caller sees them.
            throw new RuntimeException("Could not execute " + getClass().getName(), e);
        }


        List<FesaDocumentError> errors = new LinkedList<>();
        try
        {
            DesignClass design = (DesignClass) entity;
            List<Element> properties = design.getSettingPropertyElements();

            //go through properties
            for(Element propertyElement : properties)
            {
                //  for each property, check whether it has any IN value item
                boolean propertyHasInputOnlyItems = false;
                // getElementsByTagName searches all descendants, so nested value-items count as
                // well as direct children.
                NodeList valueItems = propertyElement.getElementsByTagName("value-item");
                for (int i = 0; i < valueItems.getLength(); i++)
                {
                    Element valueItem = (Element) valueItems.item(i);
                    String valueItemDirection = valueItem.getAttribute("direction");
                    if (DesignClass.Direction.IN.equalsValue(valueItemDirection))
                    {
                        propertyHasInputOnlyItems = true;
                        // One IN item is enough to decide, so the scan stops at the first one.
                        break;
                    }
                }

                //  if the property has IN items, create an error or a warning according to visibility
                if (propertyHasInputOnlyItems)
                {
                    // The visibility must match operational exactly for the error; any other or
                    // missing visibility gives only the deprecation warning.
                    if (DesignClass.Visibility.OPERATIONAL.equalsValue(propertyElement.getAttribute("visibility")))
                    {
                        String message = "Property \"" + propertyElement.getAttribute("name") + "\"";
                        message += " cannot have operational visibility because it has IN value-items.";
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                                XmlUtils.xPathFromNode(propertyElement)));
                    }
                    else
                    {
                        String message = "Property \"" + propertyElement.getAttribute("name") + "\"";
                        message += " has IN value-items (deprecated); it cannot have operational visibility.";
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                                XmlUtils.xPathFromNode(propertyElement)));
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Could not execute " + getClass().getName(), e.getMessage());
            throw new RuntimeException("Could not execute " + getClass().getName(), e);
        }
        return errors;
    }

    /**
     * Fixes the error detected within the document if necessary
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity      Entity element on which the rule is applied to
     * @return true if fixed, false otherwise
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }


    public void setInvalidAfterFesaVersion(String invalidAfterFesaVersion)
    {
        this.invalidAfterFesaVersion = Version.createVersionNoCheck(invalidAfterFesaVersion);
    }
}
