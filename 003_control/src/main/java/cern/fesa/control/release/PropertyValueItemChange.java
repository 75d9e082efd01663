package cern.fesa.control.release;

import org.w3c.dom.Element;

/**
 * A value-item of a property added, removed, renamed or changed in type or dimensions.
 */
public class PropertyValueItemChange extends ReleaseProblem
{
    public PropertyValueItemChange(String message, Element valueItem, Element matchedValueItem)
    {
        super(message);
    }
}
