package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * The zones of each accelerator, read from the White Rabbit timing file TimingConfigurationWR.xml:
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18"&gt;
 *         &lt;acceleratorZone name="SIS18_RING"/&gt;
 *         &lt;acceleratorZone name="SIS18_EXTRACTION"/&gt;
 *     &lt;/accelerator&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 */
public class AcceleratorZones
{
    private final Document document;

    public AcceleratorZones(Document document)
    {
        this.document = document;
    }

    /**
     * @return the zone names of the accelerator, empty when it is unknown
     */
    public SortedSet<String> getAcceleratorZoneNames(String acceleratorName) throws FesaException
    {
        return XmlUtils.selectValues(this.document,
                "/timing-configuration/accelerator[@name=\"" + acceleratorName + "\"]/acceleratorZone/@name");
    }
}
