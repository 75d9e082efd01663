package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The timing file of a FEC, &lt;fec&gt;/&lt;fec&gt;Timing.xml, made by the FEC generator stylesheet. Its
 * root element (of any name) holds the timing network that the FEC's devices are driven by (SIS,
 * ESR, UNI, FAIR, or NONE for simulated timing):
 * 
 * <pre>
 * &lt;fec-timing&gt;
 *     &lt;timing-network&gt;SIS&lt;/timing-network&gt;
 * &lt;/fec-timing&gt;
 * </pre>
 * 
 * A missing timing-network element reads as "" and is added by
 * {@link #setTimingNetwork(String)}.
 */
public class FecTiming
{
    private static final String TIMING_NETWORK_TAG = "timing-network";

    private final Document document;

    public FecTiming(Document document)
    {
        this.document = document;
    }

    public Document getXmlDocument()
    {
        return this.document;
    }

    public String getTimingNetwork() throws FesaException
    {
        try
        {
            return XPathAPI.eval(this.document.getDocumentElement(), TIMING_NETWORK_TAG).str();
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not read timing network", this.document.getDocumentElement(), e);
        }
    }

    public void setTimingNetwork(String network) throws FesaException
    {
        try
        {
            Node node = XmlUtils.getOrCreateChildElement(null, this.document.getDocumentElement(), TIMING_NETWORK_TAG);
            XmlUtils.setNodeValue(node, network);
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not set timing network", this.document.getDocumentElement(), e);
        }
    }
}
