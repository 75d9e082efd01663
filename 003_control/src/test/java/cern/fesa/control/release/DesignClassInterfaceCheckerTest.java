/*
 * Runs DesignClassInterfaceChecker on pairs of design documents, a released one and a local one,
 * and checks both the boolean it returns and the ReleaseProblem list it fills. Both documents
 * describe class C at version 1.0.0 and are written as C.design in separate released and local
 * folders, and check always passes the released one first. The problems list is an instance field,
 * so under JUnit's default per-method lifecycle every test starts with it empty.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The interface check of a class against its released version, one branch per test.
 */
class DesignClassInterfaceCheckerTest
{
    /**
     * Enum Mode with ON=1 and OFF=0. Tests derive changed versions by replacing the text
     * value='0', so that spelling must stay exactly as written.
     */
    private static final String MODE = "<enum name='Mode'><item symbol='ON' value='1'/><item symbol='OFF' value='0'/></enum>";

    /**
     * Tests change the type of item x by replacing the text int32_t, which must therefore appear
     * here.
     */
    private static final String POINT = "<struct name='Point'><struct-item name='x'><scalar type='int32_t'/></struct-item></struct>";

    /**
     * A double value-item named voltage with direction in+out, used in both setting and
     * acquisition properties.
     */
    private static final String VOLTAGE = "<value-item name='voltage' direction='in+out'><scalar type='double'/></value-item>";

    @TempDir
    File dir;

    private final List<ReleaseProblem> problems = new ArrayList<ReleaseProblem>();

    @Test
    void findsNoChangeInTheSameInterface() throws Exception
    {
        // Both sides have the same setting property and enum, so the result is false and no
        // problem is added.
        assertFalse(check(design("<setting-property name='Setting' multiplexed='false'>" + VOLTAGE
                + "</setting-property>", MODE), design("<setting-property name='Setting' multiplexed='false'>"
                + VOLTAGE + "</setting-property>", MODE)));
        assertTrue(problems.isEmpty());
    }

    @Test
    void stopsAtAnAddedAndARemovedProperty() throws Exception
    {
        assertTrue(check(design("<setting-property name='Setting'/>", ""), design(
                "<setting-property name='Power'/>", "")));
        assertEquals(2, problems.size());
        assertTrue(problems.get(0) instanceof InterfaceChange);
        // The removal of Setting is reported before the addition of Power.
        assertEquals("Property : Setting removed.", problems.get(0).getMessage());
        assertEquals("Property : Power added.", problems.get(1).getMessage());
    }

    @Test
    void stopsAtAChangedMultiplexedFlag() throws Exception
    {
        assertTrue(check(design("<setting-property name='Setting' multiplexed='false'/>", ""), design(
                "<setting-property name='Setting' multiplexed='true'/>", "")));
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).getMessage().contains("multiplexed flag"));
    }

    @Test
    void stopsAtAChangedValueItem() throws Exception
    {
        assertTrue(check(design("<acquisition-property name='Acq'>" + VOLTAGE + "</acquisition-property>", ""),
                design("<acquisition-property name='Acq'><value-item name='current'><scalar type='double'/>"
                        + "</value-item></acquisition-property>", "")));
        // Renaming the value-item from voltage to current yields two problems, the first of them a
        // PropertyValueItemChange.
        assertEquals(2, problems.size());
        assertTrue(problems.get(0) instanceof PropertyValueItemChange);
    }

    @Test
    void stopsAtAChangedEnumItem() throws Exception
    {
        // Only OFF's value changes, from 0 to 2, which gives one CustomTypeChange whose message
        // mentions value.
        assertTrue(check(design("", MODE), design("", MODE.replace("value='0'", "value='2'"))));
        assertEquals(1, problems.size());
        assertTrue(problems.get(0) instanceof CustomTypeChange);
        assertTrue(problems.get(0).getMessage().contains("value"));
    }

    @Test
    void stopsAtAnAddedEnumItemAttribute() throws Exception
    {
        // Adding a description attribute to an otherwise equal enum item already counts as one
        // change.
        assertTrue(check(design("", MODE), design("", MODE.replace("value='0'", "value='0' description='off'"))));
        assertEquals(1, problems.size());
    }

    @Test
    void comparesStructItemsByName() throws Exception
    {
        // The identical pair returns false and adds nothing, so the count of 1 below is only the
        // type change of x from int32_t to double.
        assertFalse(check(design("", POINT), design("", POINT)));
        assertTrue(check(design("", POINT), design("", POINT.replace("int32_t", "double"))));
        assertEquals(1, problems.size());
    }

    @Test
    void findsNoCustomTypeChangeAfterProblemsOfEarlierChecks() throws Exception
    {
        // The list already holds an interface change before checkCustomTypeChanges runs on two
        // identical Mode enums, and the result must still be false.
        problems.add(new InterfaceChange(null, "Property : Setting removed.", null, null));

        assertFalse(new DesignClassInterfaceChecker().checkCustomTypeChanges(write("released", design("", MODE)),
                write("local", design("", MODE)), problems));
    }

    @Test
    void stopsAtARemovedCustomType() throws Exception
    {
        // The local custom-types element is empty, so Mode is reported as removed.
        assertTrue(check(design("", MODE), design("", "")));
        assertEquals("Custom-type with name: Mode has been removed.", problems.get(0).getMessage());
    }

    private boolean check(String released, String local) throws Exception
    {
        return new DesignClassInterfaceChecker().isInterfaceDifferent(write("released", released), write("local",
                local), problems);
    }

    private FesaDocument write(String folder, String xml) throws IOException
    {
        // Both files are named C.design; only the folder, released or local, tells them apart.
        File file = new File(dir, folder + "/src/C.design");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml);
        return new FesaDocument(file);
    }

    private static String design(String properties, String customTypes)
    {
        // Empty properties or customTypes strings give empty interface or custom-types elements.
        return "<equipment-model><information><class-name>C</class-name><class-major-version>1</class-major-version>"
                + "<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version>"
                + "<fesa-version>7.3.0</fesa-version></information><interface>" + properties
                + "</interface><custom-types>" + customTypes + "</custom-types></equipment-model>";
    }
}
