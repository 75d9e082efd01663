package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A custom type added, removed or with a changed attribute: the changed element and its match in
 * the released class (null when there is none).
 */
public class CustomTypeChange extends ReleaseProblem
{
    public CustomTypeChange(FesaDocument localDocument, String message, Element element, Element matchedElement)
    {
        super(localDocument, message, element, matchedElement);
    }
}
