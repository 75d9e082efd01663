/*
 * Checks DeployUnit over an in-memory deploy-unit document. Version fields come from the
 * information block, and classes are exposed as headers that can carry a path. Scheduler and
 * notification elements are read both from the unit itself and from a view file pulled in through
 * an XInclude include element. The helper builds the same document each time, with an optional
 * include fragment placed right after the information.
 */
package cern.fesa.model.entity;

import static cern.fesa.model.TestDocuments.write;
import static cern.fesa.model.xml.XmlUtils.buildDocument;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class DeployUnitTest
{
    @TempDir
    File workspace;

    /**
     * Pass "" for no include. Class B carries only its name and no version fields, and layer L1
     * holds the single scheduling unit "su1".
     */
    private DeployUnit deployUnit(String include) throws Exception
    {
        return new DeployUnit(buildDocument("<deploy-unit><information><deploy-unit-name>D</deploy-unit-name>"
                + "<deploy-unit-major-version>2</deploy-unit-major-version>"
                + "<deploy-unit-minor-version>0</deploy-unit-minor-version>"
                + "<deploy-unit-tiny-version>1</deploy-unit-tiny-version><fesa-version>7.3.0</fesa-version>"
                + "</information>" + include
                + "<class><class-name>A</class-name><class-major-version>1</class-major-version>"
                + "<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version></class>"
                + "<class><class-name>B</class-name></class>"
                + "<scheduler><concurrency-layer name='L1' prio='20'><scheduling-unit scheduling-unit-name-ref='su1'/>"
                + "</concurrency-layer><concurrency-layer name='L2' prio='10'/></scheduler>"
                + "<client-notification name='A:n1' prio='5'/></deploy-unit>"));
    }

    @Test
    void classesAreHeadersWithAPath() throws Exception
    {
        DeployUnit deployUnit = deployUnit("");
        assertEquals("D", deployUnit.getName());
        assertEquals(new Version(2, 0, 1), deployUnit.getVersion());
        assertEquals(new Version(7, 3, 0), deployUnit.getFesaVersion());

        assertEquals(2, deployUnit.getClasses().size());
        assertEquals(new Version(1, 0, 0), deployUnit.getClassHeader("A").getVersion());
        // An unknown class name gives null rather than an exception.
        assertNull(deployUnit.getClassHeader("C"));

        // A path set on the header from getClassHeader is visible through getClasses, where B is
        // the second entry in document order.
        deployUnit.getClassHeader("B").setPath("/ws/B");
        assertEquals("/ws/B", deployUnit.getClasses().get(1).getPath());
    }

    @Test
    void schedulingElementsComeFromTheUnitAndItsIncludes() throws Exception
    {
        File view = write(this.workspace, "A/generated/scheduling.xml",
                "<scheduling><scheduling-unit name='su1' prio-order='3'/><client-notification name='A:n1' prio-order='1'/>"
                        + "</scheduling>");
        // The include element wraps an XInclude element whose href is the view file's absolute
        // path.
        DeployUnit deployUnit = deployUnit("<include><xi:include xmlns:xi='http://www.w3.org/2001/XInclude' href='"
                + view.getAbsolutePath() + "'/></include>");

        List<Element> layers = deployUnit.getConcurrencyLayerElements();
        // The order of the returned layers is not relied on; sorting by the prio text puts "10"
        // (L2) before "20" (L1). This is a string comparison, so a prio of "5" would sort after
        // "10".
        Collections.sort(layers, Comparator.comparing(e -> e.getAttribute("prio")));
        assertEquals("L2", layers.get(0).getAttribute("name"));
        assertEquals("su1", deployUnit.getElements(layers.get(1), "scheduling-unit").get(0)
                .getAttribute("scheduling-unit-name-ref"));
        // Only the unit's own client-notification is counted here; the one in the view file comes
        // from the included getters.
        assertEquals(1, deployUnit.getClientNotificationElements().size());

        // Elements from the included view carry the prio-order attributes of that file: 3 for su1
        // and 1 for A:n1.
        assertEquals("3", deployUnit.getIncludedSchedulingUnitElements().get(0).getAttribute("prio-order"));
        assertEquals("1", deployUnit.getIncludedClientNotificationElements().get(0).getAttribute("prio-order"));
        // Without an include, the included getters give an empty list rather than failing.
        assertEquals(0, deployUnit("").getIncludedSchedulingUnitElements().size());

        view.delete();
        // The getter needs the view file to exist when it runs; once the file is deleted it throws
        // FesaException.
        assertThrows(FesaException.class, deployUnit::getIncludedSchedulingUnitElements);
    }
}
