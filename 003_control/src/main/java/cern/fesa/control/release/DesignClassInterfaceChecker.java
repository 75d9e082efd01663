package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class provides methods for performing the checks to determine if the
 * interface has or not been changed.
 */

public class DesignClassInterfaceChecker {
	/**
	 * Shared by all checks to log a document read failure before rethrowing.
	 */
	private static final ILogger LOGGER = LoggingManager.getLogger(DesignClassInterfaceChecker.class.getName());

	/**
	 * Checks for interface changes in all the elements of design class
	 * 
	 * @param releasedDocument
	 *            : released FESA document
	 * 
	 * @param localFesaDocument
	 *            : Document to be released
	 * 
	 * @param problems
	 *            : A list of problems found in the given FESA document
	 * @return true if interface has changed, false if no changes were found.
	 * @throws FesaException if the {@link DesignClass} can't be instantiated from the given document.
	 * 
	 */
	public boolean isInterfaceDifferent(FesaDocument releasedDocument, FesaDocument localFesaDocument,
			List<ReleaseProblem> problems) throws FesaException {

		// Checking if the property names have changed

		if (checkPropertyNameChanges(releasedDocument, localFesaDocument, problems))
			return true;

		// Check differences of any property

		if (checkPropertyNodeChanges(releasedDocument, localFesaDocument, problems))
			return true;

		// Check differences in custom-types

		if (checkCustomTypeChanges(releasedDocument, localFesaDocument, problems))
			return true;

		// Reached only when all three checks found nothing. Each check that returns true stops the
		// later ones, so they add no problems for that call.
		return false;
	}

	/**
	 * Check for differences in the design class properties names between the
	 * released one and the proposed release
	 * 
	 * @param releasedDocument
	 *            : released FESA document
	 * 
	 * @param localFesaDocument
	 *            : Document to be released
	 * 
	 * @param problems
	 *            : List of problems found in the given FESA document
	 * @return true if a property has been added, removed or renamed, else false.
	 * @throws FesaException throws exception
	 * 
	 */
	public boolean checkPropertyNameChanges(FesaDocument releasedDocument, FesaDocument localFesaDocument,
			List<ReleaseProblem> problems) throws FesaException {

		// A renamed property appears as one removal plus one addition, because names are compared
		// in both directions. Every difference is recorded rather than stopping at the first one.
		boolean propertyNameChanges = false;

		try {
			// Each check reads both documents itself; nothing read here is shared with the other
			// checks.
			DesignClass localClass = (DesignClass) localFesaDocument.read();
			DesignClass releasedClass = (DesignClass) releasedDocument.read();

			SortedSet<String> releasedClassPropertyNames = releasedClass.getPropertyNames();
			SortedSet<String> localClassPropertyNames = localClass.getPropertyNames();

			// Check if any property has been removed or renamed

			for (String name : releasedClassPropertyNames) {
				if (!localClassPropertyNames.contains(name)) {
					// A removed property carries only its released element and an added one only
					// its local element. The other side is null.
					problems.add(new InterfaceChange(localFesaDocument, "Property : " + name + " removed.", null,
							releasedClass.getPropertyByName(name)));
					propertyNameChanges = true;
				}
			}

			// Check if any new property has been added or renamed

			for (String name : localClassPropertyNames) {
				if (!releasedClassPropertyNames.contains(name)) {
					problems.add(new InterfaceChange(localFesaDocument, "Property : " + name + " added.",
							localClass.getPropertyByName(name), null));
					propertyNameChanges = true;
				}
			}
			return propertyNameChanges;
		} catch (FesaException e) {
			LOGGER.error("Couldn't read the design class.", e);
			// The failure is logged, then wrapped in a new FesaException with the same message and
			// cause.
			throw new FesaException(e.getMessage(), e);
		}
	}

	/**
	 * Check for differences in the properties in the design class between the
	 * released one and the proposed release
	 * 
	 * @param releasedDocument
	 *            : released FESA document
	 * 
	 * @param localFesaDocument
	 *            : Document to be released
	 * 
	 * @param problems
	 *            : List of problems found in the given FESA document
	 * @return true if a property has changed, false if no changes were made.
	 * @throws FesaException
	 *             If error occurs while reading a {@link DesignClass} from one of the documents provided.
	 * 
	 */
	public boolean checkPropertyNodeChanges(FesaDocument releasedDocument, FesaDocument localFesaDocument,
			List<ReleaseProblem> problems) throws FesaException {

		boolean propertyAttributeChanges = false;

		try {
			DesignClass localClass = (DesignClass) localFesaDocument.read();
			DesignClass releasedClass = (DesignClass) releasedDocument.read();

			List<Element> releasedClassProperties = releasedClass.getPropertyElements();
			List<Element> localClassProperties = localClass.getPropertyElements();

			for (Element element : localClassProperties) {
				Element releasedClassElement = null;
				// Properties are paired by their name attribute. Only local elements are walked,
				// so removed properties are never visited here; checkPropertyNameChanges reports
				// them.
				releasedClassElement = findElementWithAttribute(releasedClassProperties, "name", element);

				// Escape check for category if the property is newly added to
				// the design class
				if (releasedClassElement == null) {
					// A property missing from the released class has already been reported as
					// added by checkPropertyNameChanges, so no category or value-item check
					// applies.
					continue;
				}

				boolean attributeChanges = checkPropertyAttributeChanges(localFesaDocument, problems, element,
						releasedClassElement);
				// Accumulates over all properties so a later unchanged property cannot reset an
				// earlier true.
				propertyAttributeChanges = attributeChanges || propertyAttributeChanges;

				// Check for changes in the property value items
				if (!attributeChanges) // if attribute changes found
										// dont check for value items
				{
					propertyAttributeChanges = checkPropertyValueItemsChanges(problems, element, releasedClassElement)
							|| propertyAttributeChanges;
				}
			}

			return propertyAttributeChanges;
		} catch (FesaException e) {
			LOGGER.error("Couldn't read the design class.", e);
			throw new FesaException(e.getMessage(), e);
		}
	}

	/**
	 * Compares the element tag (the property category) and the multiplexed and cycle-bound
	 * attributes. For acquisition properties it also compares subscribable. Each check is
	 * independent, so one property can add several problems.
	 */
	private boolean checkPropertyAttributeChanges(FesaDocument localFesaDocument, List<ReleaseProblem> problems,
			Element localClassElement, Element releasedClassElement) {
		boolean propertyAttributeChanges = false;
		// check for change in property category
		if (!localClassElement.getNodeName().equals(releasedClassElement.getNodeName())) {
			problems.add(new InterfaceChange(localFesaDocument,
					"Property name: " + localClassElement.getAttribute("name") + " has category "
							+ localClassElement.getNodeName() + " different from released class property category"
							+ releasedClassElement.getNodeName() + ".",
					localClassElement, releasedClassElement));
			propertyAttributeChanges = true;
		}
		// check for change in the multiplexed property flag
		if (!localClassElement.getAttribute("multiplexed").equals(releasedClassElement.getAttribute("multiplexed"))) {
			problems.add(new InterfaceChange(localFesaDocument,
					"Property with name: " + localClassElement.getAttribute("name")
							+ " has multiplexed flag different from the released class property flag.",
					localClassElement, releasedClassElement));
			propertyAttributeChanges = true;
		}
		// check for change in the cycle-bound property flag
		if (!localClassElement.getAttribute("cycle-bound").equals(releasedClassElement.getAttribute("cycle-bound"))) {
			problems.add(new InterfaceChange(localFesaDocument,
					"Property with name: " + localClassElement.getAttribute("name")
							+ " has cycle-bound flag different from the released class property flag.",
					localClassElement, releasedClassElement));
			propertyAttributeChanges = true;
		}
		// check for changes in the subscribable attribute of property
		if (localClassElement.getParentNode().getNodeName().equals("acquisition")
				&& !localClassElement.getAttribute("subscribable")
						.equals(releasedClassElement.getAttribute("subscribable"))) {
			problems.add(new InterfaceChange(localFesaDocument,
					"Property with name: " + localClassElement.getAttribute("name")
							+ " has subcribable attirbute different from the released class subcribable"
							+ " attirbute for the property.",
					localClassElement, releasedClassElement));
			propertyAttributeChanges = true;
		}
		return propertyAttributeChanges;
	}

    /**
     * Check for differences in the property value-items
     * in the design class between the released one and the proposed release
     *
     *
     * @param problems
     *            : List of problems found in the given FESA document
     * @param element
     *            : Node element of property
     * @param releasedClassElement
     *            reference element
     * @return true if changes found else false.
     */
	public boolean checkPropertyValueItemsChanges(List<ReleaseProblem> problems, Element element,
			Element releasedClassElement) {

		boolean propertyValueItemsChanges = false;

		List<Element> localValueItems = XmlUtils.getChildElements(element, "value-item");
		List<Element> releasedValueItems = XmlUtils.getChildElements(releasedClassElement, "value-item");

		// Check difference in the names of value-items
		if (checkValueItemsNameChanged(localValueItems, releasedValueItems, element.getAttribute("name"), problems))
			propertyValueItemsChanges = true;

		// Runs the name check in both directions: local against released finds additions, released
		// against local finds removals. A rename therefore yields two problems.
		if (checkValueItemsNameChanged(releasedValueItems, localValueItems, element.getAttribute("name"), problems))
			propertyValueItemsChanges = true;

		// check the change in the type of a value-item
		if (checkValueItemsTypeChanged(localValueItems, releasedValueItems, element.getAttribute("name"), problems))
			propertyValueItemsChanges = true;

		return propertyValueItemsChanges;
	}

	/**
	 * 
	 * @param localValueItems
	 *            : List of value-items present in the current FESA document
	 * @param releasedValueItems
	 *            : List of value-items present in the released FESA document
	 * @param propertyName
	 *            : Property name attribute
	 * @param problems
	 *            : List of problems found in the given FESA document
	 * @return boolean
	 */
	private boolean checkValueItemsTypeChanged(List<Element> localValueItems, List<Element> releasedValueItems,
			String propertyName, List<ReleaseProblem> problems) {

		boolean valueItemsTypeChanges = false;

		for (Element item : localValueItems) {
			Element releasedValueItem = findElementWithAttribute(releasedValueItems, "name", item);

			// If item is not found in the released document, its a newly added
			// item, hence escape type check.

			if (releasedValueItem == null)
				continue;

			Element localValueItemType = findTypeOfValueItem(item);
			Element releasedValueItemType = findTypeOfValueItem(releasedValueItem);

			if (!(localValueItemType.getNodeName().equals(releasedValueItemType.getNodeName()))) {
				// The problem carries the parent property elements rather than the value-items,
				// and no document.
				problems.add(new InterfaceChange(null,
						"Value-tem with name: " + item.getAttribute("name") + " in property" + propertyName
								+ " has type changed from " + releasedValueItemType.getNodeName() + " to "
								+ localValueItemType.getNodeName(),
						(Element) item.getParentNode(), (Element) releasedValueItem.getParentNode()));
				valueItemsTypeChanges = true;
				// Once the type tag differs, its attributes and dimensions are not comparable, so
				// those checks are skipped for this item.
				continue;
			}

			// Ordered so the attribute check runs even when an earlier item already set the flag.
			valueItemsTypeChanges = checkValueItemTypeAttributeChanged(localValueItemType,
					releasedValueItemType, problems, propertyName, item) || valueItemsTypeChanges;
		}

		return valueItemsTypeChanges;
	}

	/**
	 * 
	 * @param localValueItemType
	 *            : Type element of current document value-item
	 * @param releasedValueItemType
	 *            : Type element of released document value-item
	 * @param problems
	 *            : List of problems found in the given FESA document
	 * @param propertyName
	 *            : Property name of the value item
	 * @param valueItem
	 *            : Value item
	 * @return false if no changes found
	 */
	private boolean checkValueItemTypeAttributeChanged(Element localValueItemType, Element releasedValueItemType,
			List<ReleaseProblem> problems, String propertyName, Element valueItem) {

		// Compares the type attribute. For non-scalar types it also requires each local child node
		// to have an equal node among the released children. Released children with no local
		// counterpart are never reported.
		boolean valueItemTypeAttributeChanges = false;

		// Check if the value item types category have changed

		if (!localValueItemType.getAttribute("type").equals(releasedValueItemType.getAttribute("type"))) {
			problems.add(new PropertyValueItemChange("Value-item-type of property " + propertyName + " value-item "
					+ valueItem.getAttribute("name") + " has been changed.", valueItem, null));
			valueItemTypeAttributeChanges = true;
		}

		// escape check for children of type element if node is of type scalar
		if (!(localValueItemType.getAttribute("type").equals("scalar"))) {
			List<Node> localValueItemTypeDimensions = XmlUtils.getChildNodes(localValueItemType);
			List<Node> releasedValueItemTypeDimensions = XmlUtils.getChildNodes(releasedValueItemType);

			// Compare the dimensions of the type element if it of some other
			// category and not scalar
			for (Node n : localValueItemTypeDimensions) {
				// isEqualNode compares node name, attributes and children, so any differing detail
				// in a dimension node counts as a change. One problem is added per unmatched local
				// node.
				if (!releasedValueItemTypeDimensions.stream().anyMatch(x -> x.isEqualNode(n))) {
					problems.add(new PropertyValueItemChange(propertyName + " value-item "
							+ valueItem.getAttribute("name") + " dimension(s) have been changed", valueItem, null));
					valueItemTypeAttributeChanges = true;
				}
			}
		}

		return valueItemTypeAttributeChanges;
	}

	/**
	 * Tries the FieldType values in declaration order and returns a child for the first type tag
	 * that has any. Returns null when the value-item has none of them.
	 */
	private Element findTypeOfValueItem(Element valueItem) {

		List<Element> valueItemType = new ArrayList<Element>();

		for (DesignClass.FieldType fieldType : DesignClass.FieldType.values()) {
			valueItemType.addAll(XmlUtils.getChildElements(valueItem, DesignClass.FieldType.getFieldType(fieldType)));
			if (!valueItemType.isEmpty())
				return valueItemType.stream().findAny().get();
		}
		return null;
	}

	/**
	 * 
	 * @param elements
	 *            : Elements in which we want to search
	 * @param attribute
	 *            : Attribute name to be compared
	 * @param givenElement
	 *            : The element whose attribute we want to search for in the a
	 *            list of elements
	 * @return the element which contains the given attribute and its value
	 */
	private Element findElementWithAttribute(List<Element> elements, String attribute, Element givenElement) {

		String givenElementAttribute = givenElement.getAttribute(attribute);
		// Returns the first element whose attribute value equals the given element's. With
		// duplicate values, later elements are never matched.
		Optional<Element> matchedElement = elements.stream().filter(x -> x.getAttribute(attribute).equals(givenElementAttribute)).findFirst();

		return matchedElement.isPresent() ? matchedElement.get() : null;
	}

	/**
	 * Check for changes in value-item names between the released one and the
	 * proposed release
	 * 
	 * @param changedValueItems
	 *            : The list that we want to check for changed elements
	 * @param actualValueItems
	 *            : The list that we want to check against
	 * @param propertyName
	 *            : Property name of the value item
	 * @param problems
	 *            : List of problems found in the given FESA document
	 * @return true if value name attribute have been changed (either removed,
	 *         added or renamed.
	 */
	private boolean checkValueItemsNameChanged(List<Element> changedValueItems, List<Element> actualValueItems,
			String propertyName, List<ReleaseProblem> problems) {

		boolean valueItemsNameChanged = false;

		for (Element item : changedValueItems) {

			Element matchedValueItem = findElementWithAttribute(actualValueItems, "name", item);
			// Check if name attribute found.
			if (!(matchedValueItem == null)) {
				// A value-item whose name exists on the other side is not reported here; only
				// unmatched names reach the problem below, whose second element is therefore
				// always null.
				continue;
			}

			// If the name attribute of value item has been changed (either
			// removed, added or renamed), then name attribute wont be found.
			problems.add(new PropertyValueItemChange("Value-item with name: " + item.getAttribute("name") + "in property "
					+ propertyName + " has been changed (added, removed or renamed).", item, matchedValueItem));
			valueItemsNameChanged = true;
		}

		return valueItemsNameChanged;
	}

	/**
	 * Check for changes within custom-types between the released one and the
	 * current proposed release
	 * 
	 * @param releasedDocument
	 *            : released FESA document
	 * @param localFesaDocument
	 *            : Document to be released
	 * @param problems
	 *            : List of problems found in the given FESA document
	 * @return true if the DesignClass custom types have been changed else false.
	 * @throws FesaException thrown is the given document can't be mapped to {@link DesignClass}
	 *            
	 */
	public boolean checkCustomTypeChanges(FesaDocument releasedDocument, FesaDocument localFesaDocument,
			List<ReleaseProblem> problems) throws FesaException {

		// Custom types are paired by name in both directions. Only types present in both documents
		// are compared further.
		boolean customTypeChanges = false;

		try {
			DesignClass releasedFesaEntity = (DesignClass) releasedDocument.read();
			DesignClass localFesaEntity = (DesignClass) localFesaDocument.read();
			List<Element> releasedCustomTypes = releasedFesaEntity.getCustomTypeElements();
			List<Element> localCustomTypes = localFesaEntity.getCustomTypeElements();

			// Check for removed custom-types

			for (Element element : releasedCustomTypes) {

				Optional<Element> matchedElement = localCustomTypes.stream()
						.filter(x -> x.getAttribute("name").equals(element.getAttribute("name"))).findFirst();

				if (!(matchedElement.isPresent())) {
					problems.add(new CustomTypeChange(localFesaDocument,
							"Custom-type with name: " + element.getAttribute("name") + " has been removed.", element, null));
					customTypeChanges = true;
				}
			}

			// Check if new custom-types have been added or these have been
			// renamed.
			for (Element element : localCustomTypes) {

				Optional<Element> matchedElement = releasedCustomTypes.stream()
						.filter(x -> x.getAttribute("name").equals(element.getAttribute("name"))).findFirst();

				if (!(matchedElement.isPresent())) {
					problems.add(new CustomTypeChange(localFesaDocument,
							"Custom-type with name: " + element.getAttribute("name") + " has been added.", element, null));
					customTypeChanges = true;
					continue;
				}

				// Recursively iterate over the child elements of the custom
				// type element and compare its attributes with the child of
				// the element in the released document.
				customTypeChanges = compareCustomTypeElements(matchedElement.get(), element, problems) || customTypeChanges;
			}
			return customTypeChanges;
		} catch (FesaException e) {
			LOGGER.error("Couldn't read the design class.", e);
			throw new FesaException(e.getMessage(), e);
		}
	}

	/**
	 * This method compares the changes in the attributes of a custom-type
	 * element and its children.
	 * 
	 * @param matchedElement
	 *            : custom-type element to be compared with the released one
	 * @param element
	 *            : custom-type element of the current document
	 * @param problems
	 *            :List of problems found in the given FESA document
	 * @return true if any of the element attributes	have been changed else false.
	 */
	private boolean compareCustomTypeElements(Element matchedElement, Element element, List<ReleaseProblem> problems) {

		boolean customTypeElementChanges = false;

		// check if one custom-type is equal to the custom-type of the other
		// release
		if (matchedElement.isSameNode(element))
			return customTypeElementChanges;

		// Child nodes are then matched by kind: enum children by the symbol of a released "item",
		// and state-enum children by tag and symbol. Children with no released match add no
		// problem.
		customTypeElementChanges = compareCustomTypeElementAttributes(matchedElement, element, problems);

		List<Node> localChildElements = XmlUtils.getChildNodes(element);
		List<Node> releasedElementChildNodes = XmlUtils.getChildNodes(matchedElement);

		String elementKind = element.getNodeName();

		for (Node n : localChildElements) {

			// Children without attributes are skipped; they have nothing to match on.
			if (!n.hasAttributes())
				continue;

			switch (elementKind) {
			case "enum":

				Node enumAttribute = n.getAttributes().getNamedItem("symbol");
				Optional<Node> matchedEnumAttributeElement = releasedElementChildNodes.stream()
						.filter(x -> x.hasAttributes() && x.getNodeName().equals("item")
								&& x.getAttributes().getNamedItem("symbol").getNodeValue().equals(enumAttribute.getNodeValue()))
						.findFirst();
				if (matchedEnumAttributeElement.isPresent()) {
					customTypeElementChanges = compareCustomTypeElementAttributes((Element) matchedEnumAttributeElement.get(),
							(Element) n, problems) || customTypeElementChanges;
				}
				break;

			case "state-enum":

				Node stateEnumAttribute = n.getAttributes().getNamedItem("symbol");
				Optional<Node> matchedStateEnumAttributeElement = releasedElementChildNodes.stream().filter(
						x -> x.hasAttributes() && x.getNodeName().equals(n.getNodeName()) && x.getAttributes().getNamedItem("symbol").getNodeValue()
								.equals(stateEnumAttribute.getNodeValue()))
						.findFirst();
				if (matchedStateEnumAttributeElement.isPresent()) {
					customTypeElementChanges = compareCustomTypeElementAttributes((Element) matchedStateEnumAttributeElement.get(),
							(Element) n, problems) || customTypeElementChanges;
				}
				break;

			default:
				// Other children, such as struct items, are matched by tag and name.
				Optional<Node> matchedChildElement = releasedElementChildNodes.stream().filter(
						x -> x.hasAttributes() && x.getNodeName().equals(n.getNodeName())
								&& ((Element) x).getAttribute("name").equals(((Element) n).getAttribute("name")))
						.findFirst();
				if (matchedChildElement.isPresent()) {
					customTypeElementChanges = compareCustomTypeElements((Element) matchedChildElement.get(), (Element) n,
							problems) || customTypeElementChanges;
				}
			}
		}

		return customTypeElementChanges;
	}

	private boolean compareCustomTypeElementAttributes(Element matchedElement, Element element, List<ReleaseProblem> problems) {

		boolean attributesChange = false;

		NamedNodeMap attributes = element.getAttributes();
		NamedNodeMap matchedAttributes = matchedElement.getAttributes();

		// Only local attributes are iterated, so an attribute present solely in the released
		// element produces no problem. Attributes are paired by name, and isEqualNode compares
		// their name and value.
		for (int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.item(i).getNodeName();

			// An attribute that the released element lacks counts as changed.
			Node matchedAttribute = matchedAttributes.getNamedItem(attributeName);
			if (matchedAttribute == null || !matchedAttribute.isEqualNode(attributes.item(i))) {
				problems.add(new CustomTypeChange(null, "Attribute of \"" + element.getNodeName() + "\" " + attributeName
						+ " has been changed in " + element.getAttribute("name"), element, matchedElement));
				attributesChange = true;
			}
		}
		return attributesChange;
	}
}
