package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A property added, removed or changed in category, flags or value-item type.
 */
public class InterfaceChange extends ReleaseProblem
{
    public InterfaceChange(FesaDocument localDocument, String message, Element localElement,
            Element releasedElement)
    {
        super(message);
    }
}
