package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

/**
 * Result of a change to the deployment-system registry: the changed registry document and
 * whether the deploy-unit binary is to be copied.
 */
public class DSConfigResult
{
    private final Document document;

    private boolean copyBinary;

    public DSConfigResult(Document document, boolean copyBinary)
    {
        this.document = document;
        this.copyBinary = copyBinary;
    }

    public Document getDocument()
    {
        return document;
    }

    public boolean isCopyBinary()
    {
        return copyBinary;
    }

    public void setCopyBinary(boolean copyBinary)
    {
        this.copyBinary = copyBinary;
    }
}
