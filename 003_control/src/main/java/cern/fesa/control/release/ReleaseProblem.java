package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A difference found between a document to be released and its released version, which stops the
 * release.
 */
public abstract class ReleaseProblem
{
    private final FesaDocument document;

    private final String message;

    private final Element element;

    private final Element matchedElement;

    /**
     * @param document the document to be released, may be null
     * @param element the element the problem is about, may be null
     * @param matchedElement its counterpart on the other side, may be null
     */
    protected ReleaseProblem(FesaDocument document, String message, Element element, Element matchedElement)
    {
        this.document = document;
        this.message = message;
        this.element = element;
        this.matchedElement = matchedElement;
    }

    public FesaDocument getDocument()
    {
        return document;
    }

    public String getMessage()
    {
        return message;
    }

    public Element getElement()
    {
        return element;
    }

    public Element getMatchedElement()
    {
        return matchedElement;
    }
}
