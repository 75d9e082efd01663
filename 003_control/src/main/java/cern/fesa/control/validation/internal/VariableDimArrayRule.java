/*
 * Checks the integer bounds of variable dimensions in a design class's XML and returns a list of
 * errors. Each value item and field that holds an array, 2D array, function or function-list is
 * parsed into its min, max and default values per variable dimension, and each dimension is
 * checked for its own order. The value-item pass must run first: it groups value items that carry
 * a data-field-ref under the referenced field's name. The field pass then compares each field's
 * bounds with those of the value items that reference it. Any exception ends the scan; it is
 * logged, and the errors gathered so far are still returned.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Value item range rule, for checking consistent min, max and default ranges for value items.
 */
public class VariableDimArrayRule implements ValidationRule
{
    /**
     * Used only to log the exception that aborts execute.
     */
    private static final ILogger LOGGER = LoggingManager.getLogger(VariableDimArrayRule.class.getName());

    /**
     * Parsed bounds of one variable dimension. A bound stays null when its child element is
     * absent, and every check skips a null bound.
     */
    private static class VariableDimensionValues
    {
        /**
         * The variable-dim, variable-dim1/2 or variable-number-of-points/functions element the
         * bounds were read from; each error reports this element's XPath.
         */
        private Element variableDimElement;
        private Integer minValue;
        private Integer maxValue;
        private Integer defaultValue;
    }

    /**
     * All variable dimensions of one field or value item, in document order: one entry for an
     * array or function, two for a 2D array or function list.
     */
    private static class VariableDimensions
    {
        /**
         * The field or value item element itself; its name attribute labels field-reference
         * errors.
         */
        private final Element parent;
        /**
         * Holds a null entry where the container lacks that variable element, so positions stay
         * aligned. For example, an array2D with only variable-dim2 gives [null, values].
         */
        List<VariableDimensionValues> dimensions;

        public VariableDimensions(Element parent)
        {
            this.parent = parent;
        }
    }


    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        List<FesaDocumentError> errors = new LinkedList<>();

        // Maps a field name to the dimensions of every value item whose data-field-ref names it;
        // written in the value-item loop, read in the field loop.
        Map<String, List<VariableDimensions>> valueItemsReferencingFields = new HashMap<>();

        try
        {
            // Any entity that is not a DesignClass yields an empty list.
            if (entity instanceof DesignClass)
            {
                DesignClass design = (DesignClass) entity;

                List<Element> valueItems = design.getValueItemElements();

                for (Element valueItem : valueItems)
                {
                    // An item without an array, 2D array, function or function-list comes back
                    // null and is skipped, so it never enters the field map either.
                    VariableDimensions itemDimensions = getVariableDimensions(entity, valueItem);
                    if (itemDimensions == null)
                    {
                        continue;
                    }

                    errors.addAll(addDimErrors(entity, itemDimensions));

                    Element fieldRef = getDataFieldRef(entity, valueItem);
                    if (fieldRef != null)
                    {
                        String fieldName = fieldRef.getAttribute("field-name-ref");
                        List<VariableDimensions> valueItemsReferencingField = valueItemsReferencingFields.get(fieldName);

                        if (valueItemsReferencingField == null)
                        {
                            valueItemsReferencingField = new ArrayList<>();
                            valueItemsReferencingFields.put(fieldName, valueItemsReferencingField);
                        }
                        // Several value items referencing the same field all accumulate in that
                        // field's list.
                        valueItemsReferencingField.add(itemDimensions);
                    }
                }

                List<Element> fields = design.getFieldElements();

                for (Element field : fields)
                {
                    VariableDimensions fieldDimensions = getVariableDimensions(entity, field);
                    if (fieldDimensions == null)
                    {
                        continue;
                    }
                    
                    errors.addAll(addDimErrors(entity, fieldDimensions));
                    
                    // Looked up by the field's name attribute; a field no value item references
                    // gets only its own order checks.
                    List<VariableDimensions> referencingValueItems = valueItemsReferencingFields.get(field.getAttribute("name"));
                    if (referencingValueItems != null)
                    {
                        errors.addAll(addDataFieldRefErrors(entity, fieldDimensions, referencingValueItems));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A NumberFormatException from non-integer bound text or a FesaException from an
            // element lookup stops the whole rule here.
            LOGGER.error("Could not execute value-item range rule: " + e.getMessage(), e);
        }

        return errors;
    }

    /**
     * Tries the container kinds in a fixed order (array, 2D array, function, function-list) and
     * uses the first one present. Returns null only when none is found.
     */
    private VariableDimensions getVariableDimensions(FesaEntity entity, Element element) throws FesaException
    {
        VariableDimensions result = new VariableDimensions(element);

        Element arrayElement = getArray(entity, element);
        if (arrayElement != null)
        {
            // An array without variable-dim still gets one null entry, so a non-null result is
            // returned with nothing to check.
            Element variableDim = getVariableDim(entity, arrayElement);
            parseVariableDimensionValues(entity, result, variableDim);
            return result;
        }


        Element array2DElement = getArray2D(entity, element);
        if (array2DElement != null)
        {
            Element variableDim1 = getVariableDim1(entity, array2DElement);
            Element variableDim2 = getVariableDim2(entity, array2DElement);
            parseVariableDimensionValues(entity, result, variableDim1, variableDim2);
            return result;
        }

        Element functionElement = getFunction(entity, element);
        if (functionElement != null)
        {
            // For a single function, the only variable dimension is its number of points.
            Element variableDim = getVariableNumberOfPoints(entity, functionElement);
            parseVariableDimensionValues(entity, result, variableDim);
            return result;
        }


        Element functionListElement = getFunctionList(entity, element);
        if (functionListElement != null)
        {
            // For a function list, dimension 1 is the number of functions and dimension 2 the
            // number of points, the same slot order as variable-dim1/2 of a 2D array.
            Element variableDim1 = getVariableNumberOfFunctions(entity, functionListElement);
            Element variableDim2 = getVariableNumberOfPoints(entity, functionListElement);
            parseVariableDimensionValues(entity, result, variableDim1, variableDim2);
            return result;
        }

        return null;

    }

    /**
     * Replaces the dimension list with exactly one entry per argument, in argument order. Throws
     * NumberFormatException when min, max or default text is not a decimal integer.
     */
    private void parseVariableDimensionValues(FesaEntity entity, VariableDimensions dimensions, Element... elements)
        throws NumberFormatException, FesaException
        {
            dimensions.dimensions = new ArrayList<>(elements.length);
            for (Element element : elements)
            {
                if (element == null)
                {
                    dimensions.dimensions.add(null);
                }
                else
                {
                    VariableDimensionValues values = new VariableDimensionValues();
                    values.variableDimElement = element;

                    Element minValue = getMinValue(entity, element);
                    Element maxValue = getMaxValue(entity, element);
                    Element defaultValue = getDefaultValue(entity, element);


                    // Example: <min>2</min><max>10</max> with no default gives minValue 2,
                    // maxValue 10, defaultValue null.
                    if (minValue != null)
                    {
                        values.minValue = Integer.parseInt(getMinValue(entity,element).getTextContent());
                    }
                    if (maxValue != null)
                    {
                        values.maxValue = Integer.parseInt(getMaxValue(entity,element).getTextContent());
                    }
                    if (defaultValue != null)
                    {
                        values.defaultValue = Integer.parseInt(getDefaultValue(entity,element).getTextContent());
                    }
                    dimensions.dimensions.add(values);
                }
            }
        }

    /**
     * Checks each dimension for min <= default, min <= max and default <= max, and adds one error
     * per violated pair. Example: min 5, default 7, max 3 fails min/max and default/max, giving
     * two errors.
     */
    private List<FesaDocumentError> addDimErrors(FesaEntity entity, VariableDimensions dimensions) throws FesaException
    {
        List<FesaDocumentError> errors = new LinkedList<>();

        for (VariableDimensionValues values : dimensions.dimensions)
        {
            if (values == null)
            {
                continue;
            }
            Integer minValue = values.minValue;
            Integer maxValue = values.maxValue;
            Integer defaultValue = values.defaultValue;

            // A pair with either bound missing is not compared.
            if (minValue != null && defaultValue != null)
                if (minValue > defaultValue)
                {
                    errors.add(buildError(values.variableDimElement, "min", "default"));
                }
            if (minValue != null && maxValue != null)
                if (minValue > maxValue)
                {
                    errors.add(buildError(values.variableDimElement, "min", "max"));
                }

            if (defaultValue != null && maxValue != null)
                if (defaultValue > maxValue)
                {
                    errors.add(buildError(values.variableDimElement, "default", "max"));
                }

        }
        return errors;
    }

    /**
     * Parses both elements' text as int and reports whether the first is strictly greater. Throws
     * NumberFormatException on non-numeric text.
     */
    public boolean greaterThan(Element dim1, Element dim2)
    {
        int min = Integer.parseInt(dim1.getTextContent());
        int max = Integer.parseInt(dim2.getTextContent());
        return min > max;
    }

    /**
     * Compares the field against every value item that references it, concatenating the errors in
     * list order.
     */
    private List<FesaDocumentError> addDataFieldRefErrors(FesaEntity entity, VariableDimensions fieldDimensions, List<VariableDimensions> valueItemsDimensions) throws FesaException
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        String fieldName = fieldDimensions.parent.getAttribute("name");
        for (VariableDimensions valueItemDimensions : valueItemsDimensions)
        {
            errors.addAll(addDimRefErrors(entity, valueItemDimensions, fieldDimensions, fieldName));
        }

        return errors;
    }

    /**
     * Every bound a value item sets must also be set on the field's dimension at the same index,
     * or an error names that bound. When both are set, the item must stay inside the field's
     * limits. Example: field min 1 max 100, item min 0 max 50 gives one "min" error.
     */
    private List<FesaDocumentError> addDimRefErrors(FesaEntity entity, VariableDimensions varDimValueItem, VariableDimensions varDimField, String fieldName) throws FesaException
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        // Both lists are read at the same index, bounded by the field's count. A dimension the
        // value item lacks reads as one without variable element.
        for (int i = 0; i < varDimField.dimensions.size(); i++)
        {
            // Value-item dimensions beyond the field's count are never examined.
            VariableDimensionValues valueItemDimensions = i < varDimValueItem.dimensions.size() ? varDimValueItem.dimensions.get(i) : null;
            VariableDimensionValues fieldDimensions = varDimField.dimensions.get(i);

            Integer minVarDimValueItem = null;
            Integer defaultVarDimValueItem = null;
            Integer maxVarDimValueItem = null;
            if (valueItemDimensions != null)
            {
                minVarDimValueItem = valueItemDimensions.minValue;
                defaultVarDimValueItem = valueItemDimensions.defaultValue;
                maxVarDimValueItem = valueItemDimensions.maxValue;
            }

            Integer minVarDimField = null;
            Integer defaultVarDimField = null;
            Integer maxVarDimField = null;
            if (fieldDimensions != null)
            {
                minVarDimField = fieldDimensions.minValue;
                defaultVarDimField = fieldDimensions.defaultValue;
                maxVarDimField = fieldDimensions.maxValue;
            }

            // Example: if the field's dimension is null while the item sets min and max, two "no
            // dimension exists" errors are added.
            if (minVarDimValueItem != null && minVarDimField == null)
            {
                errors.add(buildErrorFieldRefNull(valueItemDimensions.variableDimElement, "min", fieldName));
            }
            if (defaultVarDimValueItem != null && defaultVarDimField == null)
            {
                errors.add(buildErrorFieldRefNull(valueItemDimensions.variableDimElement, "default", fieldName));
            }
            if (maxVarDimValueItem != null && maxVarDimField == null)
            {
                errors.add(buildErrorFieldRefNull(valueItemDimensions.variableDimElement, "max", fieldName));
            }

            if (minVarDimValueItem != null && minVarDimField != null)
            {
                // field.min <= value-item.min
                if (minVarDimField > minVarDimValueItem)
                {
                    errors.add(buildErrorFieldRef(valueItemDimensions.variableDimElement, "min", fieldName));
                }
            }

            if (defaultVarDimValueItem != null && defaultVarDimField != null)
            {
                // value-item.default <= field.default
                if (defaultVarDimValueItem > defaultVarDimField)
                {
                    errors.add(buildErrorFieldRef(valueItemDimensions.variableDimElement, "default", fieldName));
                }
            }

            if (maxVarDimValueItem != null && maxVarDimField != null)
            {
                // field.max >= value-item.max
                if (maxVarDimValueItem > maxVarDimField)
                {
                    errors.add(buildErrorFieldRef(valueItemDimensions.variableDimElement, "max", fieldName));
                }
            }
        }
        return errors;
    }

    /**
     * Line and column are passed as -1; the error is located only by the element's XPath. minName
     * and maxName are the bound labels shown in the message.
     */
    private FesaDocumentError buildError(Element element, String minName, String maxName)
    {
        String message = "Invalid dimensions found in " + element.getNodeName() + ", " + minName + " must be smaller or equal to " + maxName;
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
    }
    
    /**
     * Builds the error used when a value item's bound falls outside the referenced field's limit
     * for that bound.
     */
    private FesaDocumentError buildErrorFieldRef(Element element, String dimName, String fieldName)
    {
        String message = "Invalid dimensions found in " + element.getNodeName() + ", value of " + dimName + " must belong to the range set in " + fieldName + " of the data field referenced";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
    }

    /**
     * Builds the error used when a value item sets a bound that the referenced field's dimension
     * does not have.
     */
    private FesaDocumentError buildErrorFieldRefNull(Element element, String dimName, String fieldName)
    {
        String message = "Invalid dimensions found in " + element.getNodeName() + " no " + dimName + " dimension exists in " + fieldName + " of the data field referenced";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
    }
    
    /**
     * Each lookup below passes a child name, or several names joined by "|", to getSingleElement.
     * Callers treat a null return as absent.
     */
    private Element getFunction(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "function");
    }

    private Element getFunctionList(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "function-list");
    }
    private Element getArray(FesaEntity entity, Element element) throws FesaException
    {
        // Any of the three array element names counts as a one-dimensional array container.
        return entity.getSingleElement(element, "array|custom-type-array|builtin-type-array");
    }

    /**
     * Either 2D element name counts as a two-dimensional container.
     */
    private Element getArray2D(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "array2D|custom-type-array2D");
    }
    /**
     * Shared by function and function-list: in both, this holds the points dimension.
     */
    private Element getVariableNumberOfPoints(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "variable-number-of-points");

    }

    private Element getVariableNumberOfFunctions(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "variable-number-of-functions");
    }

    private Element getVariableDim(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "variable-dim");
    }

    private Element getVariableDim1(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "variable-dim1");
    }

    private Element getVariableDim2(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "variable-dim2");
    }

    /**
     * The min, max and default lookups are made on the variable-dimension element, not on its
     * container.
     */
    private Element getMinValue(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "min");
    }

    private Element getMaxValue(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "max");
    }

    private Element getDefaultValue(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "default");
    }

    /**
     * Its field-name-ref attribute is the key that links a value item to a field's name.
     */
    private Element getDataFieldRef(FesaEntity entity, Element element) throws FesaException
    {
        return entity.getSingleElement(element, "data-field-ref");
    }
    
    /**
     * Returns false without changing the entity; this rule only reports errors.
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        // not implemented
        return false;
    }
}
