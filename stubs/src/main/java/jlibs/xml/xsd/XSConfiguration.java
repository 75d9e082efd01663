// Stand-in for the settings of the lab's instance generator and promoter (an extension of the jlibs
// library, which has no such class): the options of jlibs' XSInstance that the plug-in sets.
package jlibs.xml.xsd;

/**
 * Options of {@link XSPromoter}, set field by field as on jlibs' XSInstance.
 */
public class XSConfiguration
{
    public boolean showContentModel;

    public boolean generateFixedAttributes;

    public boolean generateOptionalAttributes;

    public boolean generateOptionalElements;

    /** Not honoured by the stand-in: jlibs chooses the sample values. */
    public boolean randomizeValues;

    public int minimumElementsGenerated;

    public int maximumElementsGenerated;

    public int minimumListItemsGenerated;

    public int maximumListItemsGenerated;
}
