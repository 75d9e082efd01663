/*
 * Tests Version: parsing "major.minor.tiny" text with an optional dev suffix, its printed form,
 * and its numeric ordering, where a DEV version sorts just below its release. It also checks
 * equality with FwkVersion and containment in VersionRange.
 */
package cern.fesa.model.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.exception.FesaException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VersionTest
{
    @Test
    void parsesTextWithSurroundingWhiteSpace() throws FesaException
    {
        // The leading space and trailing newline are trimmed before parsing, and each part is read
        // as a number, so "10" is ten.
        Version version = new Version(" 4.2.10\n");

        assertEquals(4, version.major);
        assertEquals(2, version.minor);
        assertEquals(10, version.tiny);
        assertEquals("4.2.10", version.toString());
        assertFalse(version.isDev());
    }

    @Test
    void rejectsTextThatIsNoVersion()
    {
        // Two parts, four parts, letters, empty text and a bare DEV each fail; the text is the
        // assertion message, so a failing case names itself.
        for (String text : Arrays.asList("4.2", "4.2.0.1", "a.b.c", "", "DEV"))
        {
            assertThrows(FesaException.class, () -> new Version(text), text);
        }
        // Without checking, a part that is not a number surfaces as IllegalArgumentException
        // instead of FesaException.
        assertThrows(IllegalArgumentException.class, () -> Version.createVersionNoCheck("4.x.0"));
    }

    @Test
    void ordersNumericallyWithDevJustBeforeItsRelease() throws FesaException
    {
        Version dev = new Version("7.4.0-dev");
        assertTrue(dev.isDev());
        // The suffix is kept as a flag and printed in upper case, whatever case was parsed.
        assertEquals("7.4.0-DEV", dev.toString());

        // The reversed comparator makes the set iterate newest first; the two 7.4.0 values compare
        // equal, so only one is kept.
        SortedSet<Version> newestFirst = new TreeSet<Version>(Collections.reverseOrder());
        newestFirst.addAll(Arrays.asList(new Version("7.10.0"), new Version(7, 4, 0), dev, new Version("7.3.12"),
                new Version(7, 4, 0)));

        // 7.10.0 ranks above 7.4.0 because 10 > 4 as numbers, and 7.4.0-DEV falls between 7.4.0
        // and 7.3.12.
        assertEquals(Arrays.asList("7.10.0", "7.4.0", "7.4.0-DEV", "7.3.12"),
                newestFirst.stream().map(Version::toString).toList());
        assertTrue(dev.greaterThan(new Version(7, 3, 99)));
        assertTrue(dev.lowerThan(new Version(7, 4, 0)));
        // A DEV version parsed without checks equals the constructed one, so greaterOrEqual holds.
        assertTrue(dev.greaterOrEqual(Version.createVersionNoCheck("7.4.0-DEV")));
    }

    @Test
    void equalsAFrameworkVersionWithTheSameNumbers() throws FesaException
    {
        // The version text gives the numbers compared below; the other constructor arguments play
        // no part in these checks.
        FwkVersion fwkVersion = new FwkVersion("5.0.2", new Version(0, 0, 0), false, false, null);

        // Same numbers make a Version equal to a FwkVersion, with the same hash code.
        assertTrue(new Version(5, 0, 2).equals(fwkVersion));
        assertEquals(new Version(5, 0, 2).hashCode(), fwkVersion.hashCode());
        // The DEV flag takes part in equality, so 5.0.2-DEV differs.
        assertFalse(new Version("5.0.2-DEV").equals(fwkVersion));
        // Text that is not a version is rejected by the FwkVersion constructor too.
        assertThrows(FesaException.class, () -> new FwkVersion("current", null, false, false, null));
    }

    @Test
    void rangeSpansLowestToHighestAndSkipsNulls() throws FesaException
    {
        // Bounds come in any order with nulls skipped: the range runs from 2.0.0 to 3.1.0, both
        // ends included.
        VersionRange range = new VersionRange(new Version("3.1.0"), null, new Version("2.0.0"));

        List<Version> inside = Arrays.asList(new Version(2, 0, 0), new Version(2, 5, 1), new Version(3, 1, 0));
        // 2.0.0-DEV sorts below 2.0.0, so it falls outside even though its numbers equal the lower
        // bound.
        List<Version> outside = Arrays.asList(new Version(1, 9, 9), new Version("2.0.0-DEV"), new Version(3, 1, 1));
        inside.forEach(v -> assertTrue(range.contains(v), v.toString()));
        outside.forEach(v -> assertFalse(range.contains(v), v.toString()));

        // A range built from nulls only contains no version.
        assertFalse(new VersionRange(null, null).contains(new Version(1, 0, 0)));
    }
}
