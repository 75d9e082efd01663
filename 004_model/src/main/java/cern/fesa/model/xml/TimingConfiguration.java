package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * The accelerators of the lab, read from TimingConfiguration.xml:
 * 
 * <pre>
 * &lt;timing-configuration&gt;
 *     &lt;accelerator name="SIS18" timingDomain="SIS"/&gt;
 *     &lt;accelerator name="ESR" timingDomain="ESR"/&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 * 
 * The timingDomain attribute is read by {@link Accelerators}.
 */
public class TimingConfiguration
{
    private final Document document;

    public TimingConfiguration(Document document)
    {
        this.document = document;
    }

    /**
     * @return the accelerator names, in a new set
     */
    public SortedSet<String> getAccelerators() throws FesaException
    {
        return XmlUtils.selectValues(this.document, "/timing-configuration/accelerator/@name");
    }
}
