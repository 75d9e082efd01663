package cern.fesa.model.version;

/**
 * The versions from the lowest to the highest of the given ones, both included. Null entries (ids
 * that did not parse) are skipped; a range made of no version contains none.
 */
public class VersionRange
{
    private Version lowest;

    private Version highest;

    public VersionRange(Version... versions)
    {
        for (Version version : versions)
        {
            if (version == null)
                continue;
            if (this.lowest == null || version.lowerThan(this.lowest))
                this.lowest = version;
            if (this.highest == null || version.greaterThan(this.highest))
                this.highest = version;
        }
    }

    public boolean contains(Version v)
    {
        return this.lowest != null && v.greaterOrEqual(this.lowest) && !v.greaterThan(this.highest);
    }
}
