/*
 * Reports an error for each meaning element placed on data that may not carry one. In a design
 * class, a field keeps its meaning only if a direct child element has type 'bool'. A value-item
 * additionally must not reference a field through data-field-ref or data-field-bit-ref. Errors
 * point at the meaning element's XPath, and an exception is logged, ending the check with the
 * errors found so far.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Rule to check if <i>meaning</i> definition of a <i>field</i> or
 * <i>value-item</i> is only defined for boolean data (and, for value-items,
 * only without a field reference).
 */
public class DataMeaningRule implements ValidationRule {

	private static final ILogger LOGGER = LoggingManager.getLogger(DataMeaningRule.class.getName());

	@Override
	public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {

		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				List<Element> fields = design.getFieldElements();
				for (Element field : fields) {
					// Fields without a meaning child are skipped, since only present meanings are
					// validated.
					Element meaning = getMeaningElement(entity, field);
					if (meaning != null) {
						if (!isBoolean(entity, field)) {
							errors.add(buildError(meaning, false));
						}
					}
				}

				List<Element> valueItems = design.getValueItemElements();
				for (Element valueItem : valueItems) {
					Element meaning = getMeaningElement(entity, valueItem);
					if (meaning != null) {
						// Either condition alone fails the item, e.g. a bool value-item that also
						// has a data-field-ref still gets an error.
						if (!isBoolean(entity, valueItem) || hasFieldReference(entity, valueItem)) {
							errors.add(buildError(meaning, true));
						}
					}
				}
			}
		} catch (Exception e) {
			// The exception is swallowed after logging, and the partial list is returned.
			LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
		}

		return errors;
	}

	@Override
	public boolean fix(final File projectPath, final FesaEntity entity) {
		// No automatic correction exists for this rule, so it always reports false.
		return false;
	}

	private Element getMeaningElement(final FesaEntity entity, Element element) throws FesaException {

		return entity.getSingleElement(element, "meaning");
	}

	private boolean isBoolean(FesaEntity entity, Element element) throws FesaException {

		// True when any direct child element has a type attribute equal to 'bool'; the type is
		// looked for on a child, not on the element itself.
		return entity.getSingleNode(element, "./*[@type='bool']") != null;
	}

	private boolean hasFieldReference(FesaEntity entity, Element valueItem) throws FesaException {

		// The XPath union makes either kind of field reference count.
		return entity.getSingleElement(valueItem, "data-field-ref|data-field-bit-ref") != null;
	}

	private FesaDocumentError buildError(Element meaningElement, boolean isValueItem) {

		// The suffix depends on the caller: value-items end with " with no field reference.",
		// fields just with a period.
		String message = "Meaning element can only be defined for data of type 'bool'";
		if (isValueItem) {
			message += " with no field reference.";
		} else {
			message += ".";
		}

		// Severity is ERROR, with -1 for line and column and the meaning element's XPath as the
		// location.
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(meaningElement));
	}
}
