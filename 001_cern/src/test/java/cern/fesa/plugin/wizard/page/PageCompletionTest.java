/*
 * Tests two static helpers of wizard pages without opening a dialog: version validation against a
 * map of product names to versions, and listing property names by category from a design class
 * parsed from inline XML.
 */
package cern.fesa.plugin.wizard.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class PageCompletionTest
{
    @Test
    void theVersionPageNeedsAVersionAndWellFormedProductVersions()
    {
        Map<String, String> products = new TreeMap<String, String>();
        products.put("MyClass", "1.2.0");
        // Without an installed FESA version the page reports that, even though the product
        // versions are well formed.
        assertEquals("No FESA version is installed.", VersionSelectionPage.validate(null, products));
        assertNull(VersionSelectionPage.validate(new Version(7, 4, 0), products));

        // A two-part version is rejected; the message quotes the product and its value.
        products.put("MyClass_DU", "1.2");
        assertEquals("The version of MyClass_DU must be major.minor.tiny, not '1.2'.", VersionSelectionPage.validate(
                new Version(7, 4, 0), products));
    }

    @Test
    void thePropertyPageOffersThePropertiesOfTheFieldsCategory() throws Exception
    {
        // Standard and GSI-specific property elements are mixed; the power property belongs to
        // neither category checked below.
        String xml = "<equipment-model><interface><device-interface>"
                + "<setting-property name=\"Current\"/><acquisition-property name=\"Acquisition\"/>"
                + "<GSI-Setting-Property name=\"Setting\"/><GSI-Power-Property name=\"Power\"/>"
                + "</device-interface></interface></equipment-model>";
        DesignClass design = new DesignClass(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));

        // Both the standard setting property and the GSI setting property are listed for SETTING,
        // in document order.
        assertEquals(List.of("Current", "Setting"), PropertySelectionPage.getPropertyNames(design,
                DesignClass.PropertyCategory.SETTING));
        assertEquals(List.of("Acquisition"), PropertySelectionPage.getPropertyNames(design,
                DesignClass.PropertyCategory.ACQUISITION));
    }
}
