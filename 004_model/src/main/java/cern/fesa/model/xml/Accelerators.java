package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * The timing domain of each accelerator, read from the timingDomain attributes of
 * TimingConfiguration.xml (format in {@link TimingConfiguration}):
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18" timingDomain="SIS"/&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 */
public class Accelerators
{
    private final Document document;

    public Accelerators(Document document)
    {
        this.document = document;
    }

    /**
     * @return the timing domain of the accelerator, or null when the accelerator has none
     */
    public String getTimingDomain(String accelerator) throws FesaException
    {
        SortedSet<String> domains = XmlUtils.selectValues(this.document,
                "/timing-configuration/accelerator[@name=\"" + accelerator + "\"]/@timingDomain");
        return domains.isEmpty() ? null : domains.first();
    }
}
