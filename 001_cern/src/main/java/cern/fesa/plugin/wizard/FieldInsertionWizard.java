package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.wizard.page.PropertySelectionPage;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A {@link FieldInsertionWizard} is open when the user want to reference one or many field(s) of a device class into an
 * instance class. It contains only one {@link PropertySelectionPage} to select where the reference(s) has to be added
 * 
 */
public class FieldInsertionWizard extends FesaWizard {

	/** gsi.fesa.utils.logging */
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FieldInsertionWizard.class.getName());

	/** a {@link PropertySelectionPage} to add the reference */
	private final PropertySelectionPage propertySelectionPage;
	/** The action that inserts the references into the selected properties */
	private final ReferenceInsertionAction action;
	/**
	 * Used both to build the page and to turn selected property names back into elements.
	 */
	private final DesignClass design;

	/** a {@link List} of the selected field(s) to be referenced */
	private final List<Element> fieldsToReference;

	private DesignClass.PropertyCategory propertyCategory;

	/**
	 * Constructor
	 * 
	 * @param action
	 * @param design
	 * @throws FesaException
	 */
	public FieldInsertionWizard(final ReferenceInsertionAction action, final List<Element> fieldsToReference,
			final DesignClass design) throws FesaException {
		super();
		this.fieldsToReference = fieldsToReference;
		this.design = design;
		this.action = action;

		// fieldsToReference must not be empty. The property category comes only from the first
		// field's parent element name, so all fields are expected to share it.
		Node categoryNode = fieldsToReference.get(0).getParentNode();
		DesignClass.FieldCategory category = DesignClass.FieldCategory.getValue(categoryNode.getNodeName());
		this.propertyCategory = DesignClassUtils.getFieldPropertyCategory(category);
		this.propertySelectionPage = new PropertySelectionPage(design, false, propertyCategory);
	}

	@Override
	public void addPages() {
		addPage(propertySelectionPage);
	}

	@Override
	public boolean performFinish() {
		List<String> selectedProperties;
		try {

			selectedProperties = propertySelectionPage.getSelectedPropertiesByFieldType();
			// The action is pointed at each property before inserting, and the whole field list is
			// inserted into every selected property.
			for (String propertyName : selectedProperties) {
				Element property = design.getPropertyByName(propertyName);
				action.setPropertyElement(property);
				action.insertReferences(fieldsToReference);

			}

		} catch (FesaException e) {
			// The error is shown, and the wizard still closes. References already inserted into
			// earlier properties stay.
			LOGGER.error("Couldn't get the property from the design class.", e);
			ExceptionDialog.openException(e);
		}

		return true;
	}
}
