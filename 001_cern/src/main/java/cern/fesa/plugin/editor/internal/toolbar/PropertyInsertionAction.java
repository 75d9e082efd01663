package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.utils.string.StringUtils;

import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inserts a lab property into the design open in the editor: the property element in the device or
 * global interface, and its get (and, for a setting, set) server actions. Its changes go through
 * the node action manager, so they join the undo step of the node action that calls it.
 */
@SuppressWarnings("restriction")
public class PropertyInsertionAction {

    private final AbstractNodeActionManager manager;

    /**
     * @param manager
     *            the node action manager of the editor's outline
     */
    public PropertyInsertionAction(AbstractNodeActionManager manager) {
        this.manager = manager;
    }

    /**
     * Inserts the property named after the field, its first letter capitalised, for example field
     * "voltage" gives property "Voltage".
     * 
     * @param design
     *            the design, over the editor's document
     * @param fieldName
     *            the name of the field the property exposes
     * @param globalDeviceData
     *            true for a field of the global data: the property goes to the global interface
     * @param propertyCategory
     *            the tag of the property, GSI-Setting-Property or GSI-Acquisition-Property
     * @param getActionName
     *            the name of the get server action
     * @param setActionName
     *            the name of the set server action, used by setting properties only
     * @param multiplexedOrCycleBound
     *            the value of the property's multiplexed attribute
     * @return the property element
     * @throws FesaException
     *             if the interface or actions element cannot be looked up
     */
    public Element insertProperty(DesignClass design,
            String fieldName,
            boolean globalDeviceData,
            String propertyCategory,
            String getActionName,
            String setActionName,
            boolean multiplexedOrCycleBound) throws FesaException {
        Document document = design.getXmlDocument();
        boolean setting = propertyCategory.equals(DesignClass.PropertyCategory.GSI_SETTING.toString());

        Element property = document.createElement(propertyCategory);
        property.setAttribute("name", StringUtils.capitalizeFirstLetter(fieldName));
        property.setAttribute("multiplexed", Boolean.toString(multiplexedOrCycleBound));
        if (setting) {
            property.appendChild(createActionRef(document, "set-action", setActionName));
        }
        property.appendChild(createActionRef(document, "get-action", getActionName));

        try {
            Element root = document.getDocumentElement();
            Element interfaceElement = (Element) XmlUtils.getOrCreateChildElement(document, root, "interface");
            Element deviceOrGlobal = (Element) XmlUtils.getOrCreateChildElement(document,
                    interfaceElement,
                    globalDeviceData ? "global-interface" : "device-interface");
            append((Element) XmlUtils.getOrCreateChildElement(document, deviceOrGlobal, setting ? "setting" : "acquisition"),
                    property);

            Element actions = (Element) XmlUtils.getOrCreateChildElement(document, root, "actions");
            if (setting) {
                append(actions, createServerAction(document, "set-server-action", setActionName));
            }
            append(actions, createServerAction(document, "get-server-action", getActionName));
        } catch (TransformerException e) {
            throw new FesaException("Could not insert property " + property.getAttribute("name") + ": " + e.getMessage(), e);
        }
        return property;
    }

    /**
     * Inserts items referencing the fields into the property, as the "Insert References" action
     * does.
     * 
     * @param property
     *            the property element
     * @param fields
     *            the field elements to reference
     */
    public void insertReferences(Element property, List<Element> fields) {
        new ReferenceInsertionAction(manager, property).insertReferences(fields);
    }

    /**
     * Appends the element as the last child of parent, formatted.
     */
    private void append(Element parent, Element element) {
        manager.insertNodesAtIndex(parent, Collections.singletonList(element), parent.getChildNodes().getLength(), true);
    }

    private Element createActionRef(Document document, String tag, String actionName) {
        Element action = document.createElement(tag);
        Element ref = document.createElement("server-action-ref");
        ref.setAttribute("server-action-name-ref", actionName);
        action.appendChild(ref);
        return action;
    }

    private Element createServerAction(Document document, String tag, String actionName) {
        Element action = document.createElement(tag);
        action.setAttribute("name", actionName);
        action.setAttribute("implementation", "default");
        return action;
    }
}
