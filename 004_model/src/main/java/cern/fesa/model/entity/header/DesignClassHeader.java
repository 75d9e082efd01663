package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;

/**
 * Header of a class: the information element of a class design or documentation, a class
 * entry of a deploy unit and a related class (composition, association, inheritance) of a design.
 */
public class DesignClassHeader extends Header
{
    private static final String NAME_TAG = "class-name";

    private static final String MAJOR_VERSION_TAG = "class-major-version";

    private static final String MINOR_VERSION_TAG = "class-minor-version";

    private static final String TINY_VERSION_TAG = "class-tiny-version";

    private static final String PATH_TAG = "path";

    public DesignClassHeader(Node headerRoot)
    {
        super(headerRoot);
    }

    /**
     * The directory of the class (local project or released binaries); "" when not set.
     */
    public String getPath() throws FesaException
    {
        try
        {
            return XPathAPI.eval(this.headerRoot, PATH_TAG).str();
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not extract path", this.headerRoot, e);
        }
    }

    public void setPath(String path) throws FesaException
    {
        try
        {
            Node node = XmlUtils.getOrCreateChildElement(null, this.headerRoot, PATH_TAG);
            XmlUtils.setNodeValue(node, path);
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not set path", this.headerRoot, e);
        }
    }

    @Override
    protected String getNameTag()
    {
        return NAME_TAG;
    }

    @Override
    protected String getMajorVersionTag()
    {
        return MAJOR_VERSION_TAG;
    }

    @Override
    protected String getMinorVersionTag()
    {
        return MINOR_VERSION_TAG;
    }

    @Override
    protected String getTinyVersionTag()
    {
        return TINY_VERSION_TAG;
    }
}
