package cern.fesa.model.xml;

import org.w3c.dom.Document;

/**
 * The White Rabbit timing file TimingConfigurationWR.xml, in the format that
 * {@link AcceleratorZones} reads (accelerators and their zones). Nothing reads it through this
 * class yet.
 */
public class TimingConfigurationWhiteRabbitBasedTiming
{
    private final Document document;

    public TimingConfigurationWhiteRabbitBasedTiming(Document document)
    {
        this.document = document;
    }
}
