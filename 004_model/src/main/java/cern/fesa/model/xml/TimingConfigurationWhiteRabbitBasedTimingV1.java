package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Accelerators, their timing domains (with a numeric code) and the zones of each domain, read from
 * the White Rabbit timing file TimingConfigurationWR_V1.xml:
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18"&gt;
 *         &lt;timingDomain name="SIS18_RING" code="300"&gt;
 *             &lt;acceleratorZone name="SIS18_RING"/&gt;
 *         &lt;/timingDomain&gt;
 *     &lt;/accelerator&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 * 
 * A timing domain "including code" is written name#code, e.g. "SIS18_RING#300".
 */
public class TimingConfigurationWhiteRabbitBasedTimingV1
{
    private static final String ACCELERATOR = "/timing-configuration/accelerator";

    private final Document document;

    public TimingConfigurationWhiteRabbitBasedTimingV1(Document document)
    {
        this.document = document;
    }

    /**
     * @return the accelerator names, in a new set
     */
    public SortedSet<String> getAccelerators() throws FesaException
    {
        return XmlUtils.selectValues(this.document, ACCELERATOR + "/@name");
    }

    /**
     * @return the timing domains of the accelerator as name#code
     */
    public SortedSet<String> getTimingDomainsInclCode(String accelerator) throws FesaException
    {
        SortedSet<String> domains = new TreeSet<>();
        for (Node domain : XmlUtils.selectNodes(this.document, ACCELERATOR + "[@name=\"" + accelerator
                + "\"]/timingDomain"))
        {
            domains.add(((Element) domain).getAttribute("name") + "#" + ((Element) domain).getAttribute("code"));
        }
        return domains;
    }

    /**
     * @param timingDomainWithoutCode
     *            the name of the timing domain, without #code
     * @return the zones of the accelerator in that timing domain
     */
    public SortedSet<String> getZonesPerAccelerator(String accelerator, String timingDomainWithoutCode)
            throws FesaException
    {
        return XmlUtils.selectValues(this.document, ACCELERATOR + "[@name=\"" + accelerator + "\"]/timingDomain[@name=\""
                + timingDomainWithoutCode + "\"]/acceleratorZone/@name");
    }
}
