package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.UnsignedIntegersRule;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractItemAction extends BaseAction {
    /**
     * Logger
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(AbstractItemAction.class.getName());

    /**
     * Constructor.
     *
     * @param manager
     *            Manager.
     * @param text
     *            Text.
     */
    public AbstractItemAction(final AbstractNodeActionManager manager, final String text) {
        super(manager, text);
    }

    /**
     * @param document
     *            document
     * @param tag
     *            tag
     * @param name
     *            name
     * @param type
     *            type
     * @param direction
     *            direction
     * @return Returns created element
     */
    protected Element createItem(Document document, String tag, String name, Node type, DesignClass.Direction direction) {
        return createItem(document, tag, name, type, direction, null);
    }

    /**
     * @param document
     *            document
     * @param tag
     *            name of the tag
     * @param name
     *            name of the item
     * @param type
     *            type of the item
     * @param direction
     *            direction
     * @param field
     *            if <code>null</code> no reference to a field exists
     * @return Returns created element
     */
    public Element createItem(Document document, String tag, String name, Node type, DesignClass.Direction direction, String field) {
        Element item = document.createElement(tag);
        item.setAttribute("name", name);
        item.setAttribute("direction", direction.toString());
        // The type node is appended as given. A node that is already in the tree is moved here, so
        // callers pass a detached copy such as the one from copyType.
        item.appendChild(type);

        if (field != null) {
            Element dataRef;

            // Only "state-item" gets a state-field-ref. Every other tag gets a data-field-ref.
            if (tag.equals("state-item")) {
                dataRef = document.createElement("state-field-ref");
            } else {
                dataRef = document.createElement("data-field-ref");

            }
            dataRef.setAttribute("field-name-ref", field);
            item.appendChild(dataRef);
        }
        return item;
    }

    /**
     * Copies the type of a scalar, array or function.
     *
     * @param element
     *            Element
     * @return copied type
     */
    public Node copyType(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                String name = ((Element) child).getTagName();
                // Matches a tag ending in "scalar" or containing "array" or "function". Only the
                // first matching child is used.
                if (name.endsWith("scalar") || name.contains("array") || name.contains("function")) {
                    String type = ((Element) child).getAttribute("type");
                    // The type is cloned to ensure it won't be a child node of the element
                    Node newChild = child.cloneNode(true);

                    // Unsigned integer types are replaced by their signed counterparts
                    if (type.startsWith("uint")) {
                        // Falls back to the original type, so if the lookup fails the copy keeps
                        // its unsigned type.
                        String finalType = type;
                        try {
                            finalType = UnsignedIntegersRule.getSignedType(type);
                        } catch (FesaException e) {
                            LOGGER.warn("Error getting signed type for " + type, e);
                        }
                        ((Element) newChild).setAttribute("type", finalType);
                    }

                    return newChild;
                }
            }
        }

        // Returns null when no child has a scalar, array or function tag, so callers must check
        // the result.
        return null;
    }

    /**
     * Create an array type
     * 
     * @param document
     *            Document
     * @param type
     *            Data Type
     * @param dimension
     *            Dimension
     * @return The Array Type element
     */
    public Element createArrayType(Document document, DesignClass.ScalarType type, int dimension) {
        Element array = document.createElement("array");
        array.setAttribute("type", type.toString());

        Element dim = document.createElement("dim");
        // The dimension is written as decimal text. For example, 16 gives <array
        // type="..."><dim>16</dim></array>.
        dim.appendChild(document.createTextNode(Integer.toString(dimension)));

        array.appendChild(dim);

        return array;
    }
}
