package cern.fesa.model.document;

import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * One problem found in a document. The position is a line and column (-1 when unknown) and/or the
 * XPath of the element concerned (null when the problem concerns the whole document).
 */
public class FesaDocumentError
{
    public static enum ErrorLevel
    {
        WARNING, ERROR, FATAL
    }

    private final ErrorLevel level;

    private final String message;

    private final int line;

    private final int column;

    private final String xpath;

    public FesaDocumentError(ErrorLevel level, String message, int line, int column, String xpath)
    {
        this.level = level;
        this.message = message;
        this.line = line;
        this.column = column;
        this.xpath = xpath;
    }

    public FesaDocumentError(ErrorLevel level, String message)
    {
        this(level, message, -1, -1, null);
    }

    /**
     * A parser problem, at the parser's position; the element the parser was on, if any, gives the
     * XPath.
     */
    public FesaDocumentError(ErrorLevel level, SAXParseException e, Element element)
    {
        this(level, e.getMessage(), e.getLineNumber(), e.getColumnNumber(),
                element == null ? null : XmlUtils.xPathFromNode(element));
    }

    /**
     * An error located at the exception's node, if it has one.
     */
    public FesaDocumentError(FesaXmlException e)
    {
        this(ErrorLevel.ERROR, e.getMessage(), -1, -1, e.getNode() == null ? null : XmlUtils.xPathFromNode(e.getNode()));
    }

    public ErrorLevel getLevel()
    {
        return this.level;
    }

    public String getMessage()
    {
        return this.message;
    }

    public int getLine()
    {
        return this.line;
    }

    public int getColumn()
    {
        return this.column;
    }

    public String getXpath()
    {
        return this.xpath;
    }
}
