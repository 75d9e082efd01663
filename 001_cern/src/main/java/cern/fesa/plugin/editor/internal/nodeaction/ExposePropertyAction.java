/*
 * Exposes each selected field element of the design document as a property, using
 * PropertyInsertionAction to insert the property and link it to the field. The design is parsed
 * from the first node's owner document, so nodes must be non-empty. The property, category and
 * Get/Set action names are all derived from the field. A field whose capitalized property name
 * already exists is logged and skipped, and the loop goes on. All of this runs between
 * beginNodeAction and endNodeAction, and the finally block ends the node action even when a
 * FesaException cuts the loop short.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.utils.string.StringUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Expose Property Action
 * 
 */
public class ExposePropertyAction extends AbstractItemAction {
	private static final ILogger LOGGER = LoggingManagerConsole
			.getConsoleLogger(ExposePropertyAction.class.getName());
	/**
	 * The action name.
	 */
	private static final String EXPOSE_FIELD = "Expose field(s) as property";

	/**
	 * Field nodes to expose.
	 */
	private final List nodes;

	/**
	 * Created with the same manager and reused for every field.
	 */
	private PropertyInsertionAction action;

	/**
	 * Expose property action.
	 * 
	 * @param manager
	 *            Manager.
	 * @param nodes
	 *            Field nodes to expose.
	 */
	public ExposePropertyAction(final AbstractNodeActionManager manager,
			final List nodes) {
		super(manager, EXPOSE_FIELD);
		this.nodes = nodes;
		this.action = new PropertyInsertionAction(manager);
	}

	/**
	 * @return String of EXPOSE_FIELD constant.
	 */
	public String getUndoDescription() {
		return EXPOSE_FIELD;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		super.run();
		if (validateEdit(manager.getModel(), manager
				.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);
			try {
				DesignClass design = (DesignClass) FesaEntityFactory
						.newFesaEntity(((Node) nodes.get(0)).getOwnerDocument());
				String projectName=design.getName();
	
				// With an empty design name nothing is inserted.
				if(!projectName.isEmpty()){
					for (Iterator nodeIterator = nodes.iterator(); nodeIterator
							.hasNext();) {
						// A new list for each field, so each property references only its own
						// field.
						List<Element> fieldsToReference = new ArrayList<Element>();
						Element node = (Element) nodeIterator.next();
						// Property and field share the name attribute.
						String propertyName=node.getAttributes().getNamedItem("name").getNodeValue();
						String fieldName = node.getAttributes().getNamedItem("name").getNodeValue();
						
						Node multiplexedOrCycleBoundedNode;
						// multiplexed takes precedence when present; cycle-bound is used only when
						// it is absent.
						if(node.getAttributes().getNamedItem("multiplexed") != null)
							multiplexedOrCycleBoundedNode = node.getAttributes().getNamedItem("multiplexed");
						else
							multiplexedOrCycleBoundedNode = node.getAttributes().getNamedItem("cycle-bound");
						
						
						// parseBoolean gives false for any value other than "true", ignoring case; a
						// field with neither attribute is neither.
						boolean fieldMultiplexedOrCycleBounded=multiplexedOrCycleBoundedNode != null
								&& Boolean.parseBoolean(multiplexedOrCycleBoundedNode.getNodeValue());
						
						fieldsToReference.add(node);
						// The field's category is the tag name of its parent element, which is
						// mapped to a property category.
						String fieldCategory = node.getParentNode().getNodeName();
						
						String propertyCategory = DesignClassUtils.getFieldGSIPropertyCategory(
								DesignClass.FieldCategory.getValue(fieldCategory)).toString();
		
						String capitalizedPropertyName = StringUtils.capitalizeFirstLetter(propertyName);
		
						boolean globalDeviceData = isGlobalDeviceData(node);
						String getAction = "Get" + capitalizedPropertyName;
						String setAction = "Set" + capitalizedPropertyName;
						// Existence is checked using the capitalized name.
						if (design.getPropertyByName(capitalizedPropertyName) == null) {
							Element property = action.insertProperty(design,
									fieldName, globalDeviceData, propertyCategory,
									getAction, setAction,fieldMultiplexedOrCycleBounded);
							action.insertReferences(property, fieldsToReference);
						} else {
							//the property already exist, no mapping is allowed
							LOGGER.error("Property is already created.");
						}
					}
				}else{
					//projectName can not be determined
					LOGGER.error("Project name could not be determined.");
				}
			} catch (FesaException e) {				
				// Fields after the failing one are not processed.
				LOGGER.error("Error adding property", e);
			} finally {
				manager.endNodeAction(this);
			}

		}
	}

	/**
	 * The nearest ancestor named device-data or global-data decides the result. A field with
	 * neither ancestor counts as not global.
	 */
	private boolean isGlobalDeviceData(Node node) {
		Node ancestor = node.getParentNode();
		while (ancestor != null) {
			if (ancestor.getNodeName().equals("device-data")) {
				return false;
			}
			if (ancestor.getNodeName().equals("global-data")) {
				return true;
			}
			ancestor = ancestor.getParentNode();
		}
		return false;
	}

}
