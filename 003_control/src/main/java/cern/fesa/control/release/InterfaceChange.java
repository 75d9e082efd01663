package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A property added, removed or changed in category, flags or value-item type: the local element
 * and the released one (either may be null).
 */
public class InterfaceChange extends ReleaseProblem
{
    public InterfaceChange(FesaDocument localDocument, String message, Element localElement,
            Element releasedElement)
    {
        super(localDocument, message, localElement, releasedElement);
    }
}
