package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Action to add, after each selected scalar numeric value-item of a setting property, the value
 * items that bound and describe it: "&lt;name&gt;_min" and "&lt;name&gt;_max" of the same type, and
 * "&lt;name&gt;_units", a char array.
 */
@SuppressWarnings("restriction")
public class MinMaxUnitsValueItemInsertionAction extends AbstractItemAction {

    private static final String INSERT_MIN_MAX_UNITS = "Insert MinMaxUnits value items";

    /**
     * Length of the units text.
     */
    private static final int UNITS_DIMENSION = 16;

    private final List valueItems;

    /**
     * Constructs the action.
     * 
     * @param manager
     *            the node action manager
     * @param valueItems
     *            the selected value-item elements
     */
    public MinMaxUnitsValueItemInsertionAction(AbstractNodeActionManager manager, List valueItems) {
        super(manager, INSERT_MIN_MAX_UNITS);
        this.valueItems = valueItems;
    }

    /**
     * @see org.eclipse.wst.xml.ui.internal.actions.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {
        return INSERT_MIN_MAX_UNITS;
    }

    /**
     * Inserts the items that the property does not hold yet right after each value-item.
     */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            for (Iterator iter = valueItems.iterator(); iter.hasNext();) {
                Element valueItem = (Element) iter.next();
                Element property = (Element) valueItem.getParentNode();
                Document document = valueItem.getOwnerDocument();
                String name = valueItem.getAttribute("name");

                List<Element> items = new ArrayList<Element>();
                for (String suffix : new String[] {"_min", "_max"}) {
                    if (!DesignClassUtils.containsValueItem(name + suffix, property)) {
                        items.add(createItem(document, "value-item", name + suffix, copyType(valueItem), DesignClass.Direction.INOUT));
                    }
                }
                if (!DesignClassUtils.containsValueItem(name + "_units", property)) {
                    items.add(createItem(document,
                            "value-item",
                            name + "_units",
                            createArrayType(document, DesignClass.ScalarType.CHAR, UNITS_DIMENSION),
                            DesignClass.Direction.INOUT));
                }
                if (!items.isEmpty()) {
                    manager.insertNodesAtIndex(property, items, XmlUtils.getNodeIndex(valueItem) + 1, true);
                }
            }
            manager.endNodeAction(this);
        }
    }
}
