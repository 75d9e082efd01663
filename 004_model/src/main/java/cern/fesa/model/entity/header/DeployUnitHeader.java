package cern.fesa.model.entity.header;

import org.w3c.dom.Node;

/**
 * Header of a deploy unit: the information element of a deploy unit, and of an instance, which
 * names the deploy unit it instantiates.
 */
public class DeployUnitHeader extends Header
{
    private static final String NAME_TAG = "deploy-unit-name";

    private static final String MAJOR_VERSION_TAG = "deploy-unit-major-version";

    private static final String MINOR_VERSION_TAG = "deploy-unit-minor-version";

    private static final String TINY_VERSION_TAG = "deploy-unit-tiny-version";

    public DeployUnitHeader(Node headerRoot)
    {
        super(headerRoot);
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
