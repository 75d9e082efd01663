package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A custom type added, removed or with a changed attribute.
 */
public class CustomTypeChange extends ReleaseProblem
{
    public CustomTypeChange(FesaDocument localDocument, String message, Element element, Element matchedElement)
    {
        super(message);
    }
}
