/*
 * Flags value-items that reference a data field inside properties whose set or get action points
 * at a server action with implementation "custom". For a design class, each action element is
 * checked, and for each custom one every property is scanned. The property's set-action and
 * get-action server-action references are compared by name with the action. On a match, each
 * data-field-ref directly under any of the property's value-items adds one warning, located by the
 * property's XPath. Other entities yield an empty list, and an exception is logged and ends the
 * scan, returning the warnings gathered so far.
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
 * Rule to check if a property with a set-action or get-action of implementation
 * "custom" references a data-field in its value-items. If this is the case, a
 * warning will be generated as the data field will then be overridden by its
 * default value.
 */
public class CustomActionRule implements ValidationRule {

	private static final ILogger LOGGER = LoggingManager.getLogger(CustomActionRule.class.getName());

	/**
	 * Attribute value that marks an action as custom; the comparison is exact, so case matters.
	 */
	private final static String CUSTOM_TAG = "custom";

	private final static String IMPLEMENTATION_TAG = "implementation";

	@Override
	public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {

		// Warnings are appended in the order found, and this same list is returned even when an
		// exception cuts the scan short.
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			if (entity instanceof DesignClass) {

				List<Element> actionElements = ((DesignClass) entity).getActionElements();
				List<Element> propertyElements = ((DesignClass) entity).getPropertyElements();

				for (Element actionElement : actionElements) {

					// A missing attribute or a null element gives an empty string through
					// extractAttribute, so the equals calls below never receive null.
					String actionType = extractAttribute(actionElement, IMPLEMENTATION_TAG);
					String actionName = extractAttribute(actionElement, "name");

					if (actionType.equals(CUSTOM_TAG)) {

						for (Element propertyElement : propertyElements) {

							// If this lookup yields null, extractAttribute turns it into an empty
							// action name.
							Element setActionElem = entity.getSingleElement(propertyElement, "set-action/server-action-ref");
							String serverSetActionName = extractAttribute(setActionElem, "server-action-name-ref");

							if (actionName.equals(serverSetActionName)) {

								// getElementsByTagName searches all descendants of the property,
								// so nested value-items are included, while only their direct
								// children are tested below.
								NodeList valueItems = propertyElement.getElementsByTagName("value-item");
								for (int i = 0; i < valueItems.getLength(); i++) {
									Node valueItem = valueItems.item(i);
									if (valueItem.hasChildNodes()) {
										NodeList valueItemChildren = valueItem.getChildNodes();
										for (int j = 0; j < valueItemChildren.getLength(); j++) {
											Node child = valueItemChildren.item(j);
											// One warning is added per matching child, so a
											// value-item with two data-field-ref children produces
											// two warnings for the same property.
											if (child.getNodeName().equals("data-field-ref")) {
												String message = "Referenced data field in property with custom set action will be overridden by default value.";
												// Line and column are -1, and the property's XPath
												// serves as the location.
												errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
											}
										}
									}
								}
							}
							// Checked independently of the set-action, so a property whose set and
							// get both reference the same custom action gets warnings from both
							// blocks.
							Element getActionElem = entity.getSingleElement(propertyElement, "get-action/server-action-ref");
							String serverGetActionName = extractAttribute(getActionElem, "server-action-name-ref");
							if (actionName.equals(serverGetActionName)) {

								NodeList valueItems = propertyElement.getElementsByTagName("value-item");
								for (int i = 0; i < valueItems.getLength(); i++) {
									Node valueItem = valueItems.item(i);
									if (valueItem.hasChildNodes()) {
										NodeList valueItemChildren = valueItem.getChildNodes();
										for (int j = 0; j < valueItemChildren.getLength(); j++) {
											Node child = valueItemChildren.item(j);
											if (child.getNodeName().equals("data-field-ref")) {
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
		} catch (Exception e) {
			// Only the message is logged; the exception is not rethrown, and the partial list is
			// returned below.
			LOGGER.error("Could not apply custom action rules: " + e.getMessage());
		}

		return errors;
	}

	/**
	 * Returns the attribute's value, or an empty string when the element is null; DOM getAttribute
	 * also returns an empty string for an absent attribute.
	 */
	private String extractAttribute(final Element element, String attribute) {

		String value = "";

		if (element != null) {
			value = element.getAttribute(attribute);
		}

		return value;
	}

	/**
	 * This rule offers no automatic correction, so it always reports false.
	 */
	@Override
	public boolean fix(final File projectPath, final FesaEntity entity) {
		return false;
	}
}
