package cern.fesa.model.exception;

import org.w3c.dom.Node;

/**
 * A failure in an XML document, keeping the offending node (if known) so that the problem can be
 * located in the document.
 */
public class FesaXmlException extends FesaException
{
    private static final long serialVersionUID = 1L;

    private final transient Node node;

    public FesaXmlException(String message, Node node)
    {
        super(message);
        this.node = node;
    }

    public FesaXmlException(String message, Node node, Throwable cause)
    {
        super(message, cause);
        this.node = node;
    }

    /**
     * For failures of the whole document, such as a parse error, where no node is known.
     */
    public FesaXmlException(String message, Throwable cause)
    {
        this(message, null, cause);
    }

    /**
     * @return the offending node, or null when the whole document is concerned
     */
    public Node getNode()
    {
        return this.node;
    }
}
