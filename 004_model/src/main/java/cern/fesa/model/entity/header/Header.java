/*
 * Wraps the header element of a FESA XML document and reads and writes its name, version parts,
 * FESA version and state through XPath lookups relative to headerRoot. Subclasses supply the tag
 * names for the name and for the major, minor and tiny version elements, while the FESA-version
 * and state tags are fixed here. Setters create a missing child element before setting its text,
 * and getters wrap XPath or parsing failures in FesaXmlException. Ordering, equality and hashing
 * all come from the name and version, read afresh from the DOM on each call.
 */
package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public abstract class Header implements Comparable<Header>
{
    private static final ILogger LOGGER = LoggingManager.getLogger(Header.class.getName());

    public static final String FESA_VERSION_TAG = "fesa-version";

    private static final String STATE_TAG = "state";

    /**
     * Root xml tag holding header information.
     */
    protected final Node headerRoot;

    protected Header(Node headerRoot)
    {
        this.headerRoot = headerRoot;
    }

    public Node getHeaderRoot()
    {
        return this.headerRoot;
    }

    public String getName() throws FesaException
    {
        try
        {
            // XPath string conversion of an absent node yields an empty string, so a missing name
            // element returns "" rather than failing.
            return XPathAPI.eval(this.headerRoot, this.getNameTag()).str();
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not extract name", this.headerRoot, e);
        }
    }

    public void setName(String name) throws FesaException
    {
        try
        {
            Node node = XmlUtils.getOrCreateChildElement(null, this.headerRoot, this.getNameTag());
            XmlUtils.setNodeValue(node, name);
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not set name", this.headerRoot, e);
        }
    }

    public Version getVersion() throws FesaException
    {
        // Makes three separate DOM lookups; a missing or non-numeric part makes the whole call
        // fail with that part's exception.
        return new Version(this.getMajorVersion(), this.getMinorVersion(), this.getTinyVersion());
    }

    public void setVersion(Version version) throws FesaException
    {
        try
        {
            // Missing version elements are created here, so writing a version into a header that
            // lacks them adds all three.
            Node major = XmlUtils.getOrCreateChildElement(null, this.headerRoot, this.getMajorVersionTag());
            Node minor = XmlUtils.getOrCreateChildElement(null, this.headerRoot, this.getMinorVersionTag());
            Node tiny = XmlUtils.getOrCreateChildElement(null, this.headerRoot, this.getTinyVersionTag());

            XmlUtils.setNodeValue(major, String.valueOf(version.major));
            XmlUtils.setNodeValue(minor, String.valueOf(version.minor));
            XmlUtils.setNodeValue(tiny, String.valueOf(version.tiny));
        } catch (DOMException e)
        {
            throw new FesaXmlException("Could not set version", this.headerRoot, e);
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not set version", this.headerRoot, e);
        }
    }

    public int getMajorVersion() throws FesaException
    {
        try
        {
            // A missing element makes selectSingleNode return null so getTextContent throws, and
            // text such as "1a" fails parseInt. The broad catch turns both into FesaXmlException.
            return Integer.parseInt(XPathAPI.selectSingleNode(this.headerRoot, this.getMajorVersionTag())
                    .getTextContent());
        } catch (Exception e)
        {
            throw new FesaXmlException("Could not extract major version", this.headerRoot, e);
        }
    }

    public int getMinorVersion() throws FesaException
    {
        try
        {
            return Integer.parseInt(XPathAPI.selectSingleNode(this.headerRoot, this.getMinorVersionTag())
                    .getTextContent());
        } catch (Exception e)
        {
            throw new FesaXmlException("Could not extract minor version", this.headerRoot, e);
        }
    }

    public int getTinyVersion() throws FesaException
    {
        try
        {
            return Integer.parseInt(XPathAPI.selectSingleNode(this.headerRoot, this.getTinyVersionTag())
                    .getTextContent());
        } catch (Exception e)
        {
            throw new FesaXmlException("Could not extract tiny version", this.headerRoot, e);
        }
    }

    public Version getFesaVersion() throws FesaException
    {
        try
        {
            // The raw text, empty when the element is absent, is passed to the Version string
            // constructor, which decides how it is interpreted.
            return new Version(XPathAPI.eval(this.headerRoot, FESA_VERSION_TAG).str());
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not extract FESA version", this.headerRoot, e);
        }
    }

    public void setFesaVersion(Version version) throws FesaException
    {
        try
        {
            Node node = XmlUtils.getOrCreateChildElement(null, this.headerRoot, FESA_VERSION_TAG);
            XmlUtils.setNodeValue(node, version.toString());
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not set FESA version", this.headerRoot, e);
        }
    }

    protected String getStateTag()
    {
        return STATE_TAG;
    }

    public String getState() throws FesaException
    {
        try
        {
            Node stateNode = XPathAPI.selectSingleNode(this.headerRoot, STATE_TAG);
            // An absent state element is reported as an empty string rather than as an error.
            if (stateNode == null) { return ""; }
            return stateNode.getTextContent();
        } catch (TransformerException e)
        {
            throw new FesaException("Could not get state of FESA design document", e);
        }
    }

    protected abstract String getNameTag();

    protected abstract String getMajorVersionTag();

    protected abstract String getMinorVersionTag();

    protected abstract String getTinyVersionTag();

    @Override
    public int compareTo(Header o)
    {
        try
        {
            // Orders by name first, then by version, so "A" 2.0.0 sorts before "B" 1.0.0. Read
            // failures surface as an unchecked RuntimeException, because compareTo cannot throw
            // checked exceptions.
            int nameComparison = this.getName().compareTo(o.getName());

            if (nameComparison != 0)
                return nameComparison;
            else
                return this.getVersion().compareTo(o.getVersion());
        } catch (FesaException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Header)
        {
            Header other = (Header) obj;

            try
            {
                // Two headers are equal when their names and versions match, whatever their
                // concrete subclass or owning document.
                return this.getName().equals(other.getName()) && this.getVersion().equals(other.getVersion());
            } catch (FesaException e)
            {
                LOGGER.error("Error checking equality of class tags", e);
                throw new RuntimeException(e);
            }
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        try
        {
            // Name and version are read from the DOM on every call, so editing them changes the
            // hash, and a header should not be modified while it is held in a hash-based
            // collection. When reading fails, the error is logged and 1 is returned.
            return this.getName().hashCode() ^ this.getVersion().hashCode();
        } catch (FesaException e)
        {
            LOGGER.error("Error calculating hash code", e);
        }

        return 1;
    }
}
