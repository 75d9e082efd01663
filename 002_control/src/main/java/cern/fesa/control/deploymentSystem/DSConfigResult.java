package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

/**
 * Result of a change to the deployment-system registry: whether the deploy-unit binary is to be
 * copied.
 */
public class DSConfigResult
{
    private boolean copyBinary;

    /**
     * @param document the changed registry document, which the caller holds already (not kept)
     */
    public DSConfigResult(Document document, boolean copyBinary)
    {
        this.copyBinary = copyBinary;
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
