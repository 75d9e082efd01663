/*
 * Warns when a property bound to a custom server action still references data fields in its value
 * items. For each action element whose implementation attribute is custom, it scans every property
 * of the design. It reads the property's set-action and get-action server-action-ref names through
 * extractAttribute and matches them against the action's name. Each matching data-field-ref child
 * produces one WARNING at the property's xPath. Only DesignClass entities are examined; any other
 * entity gets an empty list.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This rule warns when a property whose set or get action is a custom server action
 * references data fields in its value items.
 */
public class LabCustomActionRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(LabCustomActionRule.class.getName());
    /**
     * Compared exactly against the implementation attribute; any other value, including an absent
     * attribute read as an empty string, skips the action.
     */
    private static final String CUSTOM_TAG = "custom";
    private static final String IMPLEMENTATION_TAG = "implementation";

    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        try {
            if(entity instanceof DesignClass)
            {
				List<Element> actionElements = ((DesignClass)entity).getActionElements();
				List<Element> propertyElements = ((DesignClass)entity).getPropertyElements();
                // Properties are rescanned for every custom action, so a property bound to two
                // custom actions is reported once for each.
                for (Element actionElement : actionElements) {
                    String actionType = extractAttribute(actionElement, IMPLEMENTATION_TAG);
                    String actionName = extractAttribute(actionElement, "name");
                    if (actionType.equals(CUSTOM_TAG)) {
                        for (Element propertyElement : propertyElements) {
                            // When this lookup gives null, extractAttribute turns it into an empty
                            // string, which fails the comparison against any action with a
                            // non-empty name.
                            Element setActionElem = entity.getSingleElement(propertyElement,"set-action/server-action-ref");
                            String serverSetActionName = extractAttribute(setActionElem, "server-action-name-ref");
                            if (actionName.equals(serverSetActionName)){
                                // getElementsByTagName matches value-item elements at any depth
                                // under the property, and each direct data-field-ref child adds
                                // its own warning; two value items with one reference each give
                                // two warnings.
                                NodeList valueItems = propertyElement.getElementsByTagName("value-item");
                                for(int i = 0; i < valueItems.getLength(); i++){
                                    Node valueItem = valueItems.item(i);
                                    if(valueItem.hasChildNodes()){
                                        NodeList valueItemChildren = valueItem.getChildNodes();
                                        for(int j = 0; j < valueItemChildren.getLength(); j++){
                                            Node valueItemChild = valueItemChildren.item(j);
                                            if(valueItemChild.getNodeName().equals("data-field-ref")){
                                                String message = "Referenced data field in property with custom set action will be overridden by default value.";
                                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
                                            }
                                        }
                                    }
                                }
                            }
                            // The get check runs independently of the set check, so a property
                            // whose set and get both name this custom action gets warnings from
                            // both branches.
                            Element getActionElem = entity.getSingleElement(propertyElement,"get-action/server-action-ref");
                            String serverGetActionName = extractAttribute(getActionElem, "server-action-name-ref");
                            if (actionName.equals(serverGetActionName)){
                                NodeList valueItems = propertyElement.getElementsByTagName("value-item");
                                for(int i = 0; i < valueItems.getLength(); i++){
                                    Node valueItem = valueItems.item(i);
                                    if(valueItem.hasChildNodes()){
                                        NodeList valueItemChildren = valueItem.getChildNodes();
                                        for(int j = 0; j < valueItemChildren.getLength(); j++){
                                            Node valueItemChild = valueItemChildren.item(j);
                                            if(valueItemChild.getNodeName().equals("data-field-ref")){
                                                String message = "Referenced data field in property with custom get action will be overridden by default value.";
                                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // Exceptions are logged, not rethrown; warnings gathered before the failure are still
            // returned.
            LOGGER.error("Could not apply custom action rules: " + e.getMessage());
        }
        return errors;
    }

    /**
     * A null element yields an empty string, and for a present element a missing attribute also
     * comes back empty under DOM getAttribute.
     */
    private String extractAttribute(Element element, String attribute) {
        String value = "";
        if(element != null) {
            value = element.getAttribute(attribute);
        }
        return value;
    }

	public boolean fix(File projectPath, FesaEntity entity)
	{
	    // The design is never rewritten; the warnings must be resolved by hand.
	    return false;
	}
}
