package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version "major.minor.tiny". A development version carries the suffix "-DEV" in its text form
 * (e.g. "7.4.0-DEV"); it orders just before the release with the same numbers.
 */
public class Version implements Comparable<Version>
{
    private static final String DEV_SUFFIX = "-DEV";

    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(" + DEV_SUFFIX + ")?",
            Pattern.CASE_INSENSITIVE);

    public final int major;

    public final int minor;

    public final int tiny;

    private final boolean dev;

    public Version(int major, int minor, int tiny)
    {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.dev = false;
    }

    /**
     * Parses "major.minor.tiny", optionally followed by "-DEV"; surrounding white space (such as
     * the line end of a version file) is ignored.
     */
    public Version(String text) throws FesaException
    {
        this(parse(text));
    }

    private Version(Matcher matcher)
    {
        this.major = Integer.parseInt(matcher.group(1));
        this.minor = Integer.parseInt(matcher.group(2));
        this.tiny = Integer.parseInt(matcher.group(3));
        this.dev = matcher.group(4) != null;
    }

    private static Matcher parse(String text) throws FesaException
    {
        Matcher matcher = VERSION_PATTERN.matcher(text.trim());
        if (!matcher.matches())
            throw new FesaException("Not a version: '" + text + "'");
        return matcher;
    }

    public static Version createVersionNoCheck(int major, int minor, int tiny)
    {
        return new Version(major, minor, tiny);
    }

    /**
     * Parses like {@link #Version(String)}, for places that cannot handle a checked exception (field
     * initialisers, property setters): a text that is not a version throws IllegalArgumentException.
     */
    public static Version createVersionNoCheck(String text)
    {
        try
        {
            return new Version(text);
        } catch (FesaException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean isDev()
    {
        return this.dev;
    }

    public boolean greaterOrEqual(Version v)
    {
        return this.compareTo(v) >= 0;
    }

    public boolean greaterThan(Version v)
    {
        return this.compareTo(v) > 0;
    }

    public boolean lowerThan(Version v)
    {
        return this.compareTo(v) < 0;
    }

    @Override
    public int compareTo(Version o)
    {
        int comparison = Integer.compare(this.major, o.major);
        if (comparison == 0)
            comparison = Integer.compare(this.minor, o.minor);
        if (comparison == 0)
            comparison = Integer.compare(this.tiny, o.tiny);
        if (comparison == 0)
            comparison = Boolean.compare(o.dev, this.dev);
        return comparison;
    }

    /**
     * Equal to any Version (subclasses included) with the same numbers and DEV flag.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Version)
        {
            Version other = (Version) obj;
            return this.major == other.major && this.minor == other.minor && this.tiny == other.tiny
                    && this.dev == other.dev;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.major, this.minor, this.tiny, this.dev);
    }

    @Override
    public String toString()
    {
        return this.major + "." + this.minor + "." + this.tiny + (this.dev ? DEV_SUFFIX : "");
    }
}
