/*
 * Checks the validator's rules on instance and deploy unit documents, one family of rules per
 * test. Each test builds a document that breaks every rule of its family and a corrected one that
 * must yield no message at all. Documents are assembled as XML strings by small helpers and
 * written into a temporary workspace through TestProjects. The timing domains, accelerators and
 * zones must agree with the timing configuration the validator reads. Every validation passes
 * false as the fix flag, so the rules only report and never change the document.
 */
package cern.fesa.control.validation;

import static cern.fesa.control.TestProjects.assertReported;
import static cern.fesa.control.TestProjects.classHeader;
import static cern.fesa.control.TestProjects.deployUnit;
import static cern.fesa.control.TestProjects.instance;
import static cern.fesa.control.TestProjects.messages;
import static cern.fesa.control.TestProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules on instances and deploy units, one family per test: a document that breaks each rule
 * of the family, and one that passes every rule. The accelerators and zones are those of the
 * framework stand-in's timing configuration.
 */
class InstanceRulesTest
{
    /**
     * Each class P block includes this global device. Its configuration sets only the mux
     * criterion and cycleBound, and the valid documents show that it draws no message.
     */
    private static final String GLOBAL_DEVICE = "<global-instance name='GD_P'><configuration>"
            + "<mainMuxCriterion value='NONE'/><cycleBound value='false'/></configuration></global-instance>";

    /**
     * A device configuration that passes the device configuration rules.
     */
    private static final String CONFIGURATION = configuration("SIS", "SIS18", "SIS18_RING", "NONE");

    @TempDir
    File workspace;

    /**
     * JUnit creates a new test object per method by default, so this validator is never shared
     * between tests.
     */
    private final Validator validator = new Validator();

    private List<FesaDocumentError> validate(FesaDocument document) throws Exception
    {
        // The second argument is the fix flag; false keeps the written files as they are.
        return validator.validate(document, false);
    }

    private static String device(String name, String timingDomain, String accelerator, String zone, String mux)
    {
        // Every device built here is operational, so only the configuration values decide which
        // rules fire.
        return "<device-instance name='" + name + "' state='operational'>"
                + configuration(timingDomain, accelerator, zone, mux) + "</device-instance>";
    }

    private static String configuration(String timingDomain, String accelerator, String zone, String mux)
    {
        // Values are spliced between single quotes without escaping, so an argument must not
        // contain a quote or an ampersand. cycleBound is always false, so any mux other than NONE
        // makes the device both multiplexed and non cycle-bound.
        return "<configuration><timingDomain value='" + timingDomain + "'/><accelerator value='" + accelerator + "'/>"
                + "<acceleratorZone value='" + zone + "'/><mainMuxCriterion value='" + mux + "'/>"
                + "<cycleBound value='false'/></configuration>";
    }

    /**
     * DeviceConfigurationRule, LabDeviceConfigurationRule, MultiplexedDeviceRule.
     */
    @Test
    void deviceConfiguration() throws Exception
    {
        // The broken devices trace to the five expected messages. d1 puts LHC under SIS. d2 has a
        // zone outside SIS18 and mux BP, which also makes it multiplexed while not cycle-bound,
        // for three messages. d3 uses NONE as its accelerator.
        FesaDocument broken = instance(workspace, "Conf", "fec1", "<P>" + GLOBAL_DEVICE
                + device("d1", "SIS", "LHC", "", "NONE") + device("d2", "SIS", "SIS18", "NOWHERE", "BP")
                + device("d3", "SIS", "NONE", "", "NONE") + "</P>");

        assertReported(validate(broken), "ERROR: accelerator 'LHC' is not a valid value for timingDomain 'SIS'",
                "ERROR: acceleratorZone 'NOWHERE' is not a valid value for accelerator 'SIS18'",
                "ERROR: mainMuxCriterion 'BP' is not a valid value for timingDomain 'SIS'",
                "ERROR: accelerator 'NONE' is not a valid value for timingDomain 'SIS'",
                "ERROR: Device d2 can't be both multiplexed and non cycle-bound.");

        // SIS18 with zone SIS18_RING under SIS and mux NONE satisfies all three rules at once.
        FesaDocument valid = instance(workspace, "GoodConf", "fec1", "<P>" + GLOBAL_DEVICE
                + device("d1", "SIS", "SIS18", "SIS18_RING", "NONE") + "</P>");

        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }

    /**
     * LabDeviceInstanceNameRule, LabDeviceStateCheckRule, LabCheckIDAttributesRule,
     * EmptyEventConfigurationRule, and LabCheck2DArrayContentRule on device values.
     */
    @Test
    void devices() throws Exception
    {
        // dev-1 has a hyphen, development state, ragged rows {{1,2},{3}} and a timing event
        // without a name. dev_new contains _new and repeats ID 7. GD_1 is held to the
        // global-instance state rule by its name alone.
        FesaDocument broken = instance(workspace, "Dev", "fec1", "<P>" + GLOBAL_DEVICE
                + "<device-instance name='dev-1' state='development' ID='7'>"
                + CONFIGURATION
                + "<setting><matrix>\n<value>{{1,2},{3}}</value></matrix></setting>"
                + "<events-mapping><event-configuration name='tick'><timing-event/></event-configuration></events-mapping>"
                + "</device-instance><device-instance name='dev_new' state='operational' ID='7'>"
                + CONFIGURATION + "</device-instance><device-instance name='GD_1' state='operational' ID='9'>"
                + CONFIGURATION + "</device-instance></P>");

        // The duplicate ID warning names dev_new, the second holder of ID 7, not dev-1. The 2D
        // array warning gives a 1-based XPath to the first device's value.
        assertReported(validate(broken), "ERROR: Invalid character in device-instance name + dev-1.",
                "ERROR: The device-instance name dev_new contains '_new'.",
                "WARNING: Productive FESA device-instances: the device-instance state must be 'operational': dev-1",
                "WARNING: Productive FESA device-instances: the global device-instance state must be 'expert': GD_1",
                "WARNING: Duplicate device-instance ID found for dev_new",
                "ERROR: Event configuration element tick can't be empty.",
                "WARNING: 2D array elements have different sizes in "
                        + "/instantiation-unit[1]/classes[1]/P[1]/device-instance[1]/setting[1]/matrix[1]/value[1].");

        // Each break above is undone here: the names are plain, the states are operational or
        // expert for GD_2, the IDs differ, both matrix rows have two items, and the timing event
        // has a name.
        FesaDocument valid = instance(workspace, "GoodDev", "fec1", "<P>" + GLOBAL_DEVICE
                + "<device-instance name='dev1' state='operational' ID='7'>"
                + CONFIGURATION
                + "<setting><matrix>\n<value>{{1,2},{3,4}}</value></matrix></setting>"
                + "<events-mapping><event-configuration name='tick'><timing-event><name>TICK</name></timing-event>"
                + "</event-configuration></events-mapping>"
                + "</device-instance><device-instance name='dev2' state='operational' ID='8'>"
                + CONFIGURATION + "</device-instance><device-instance name='GD_2' state='expert' ID='9'>"
                + CONFIGURATION + "</device-instance></P>");

        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }

    /**
     * PrioRule: the concurrency layers and client notifications of a deploy unit against the
     * prio-orders of its included scheduling view, and the notification threads of an instance.
     */
    @Test
    void priorities() throws Exception
    {
        // The deploy unit includes P's scheduling view by absolute path. The view is rewritten
        // between validations of the same document, and the results change, so each validate reads
        // the view as it is at that moment.
        File view = new File(workspace, "P/generated/xml/scheduling-view.xml");
        String deployUnitBody = "<include><xi:include xmlns:xi='http://www.w3.org/2001/XInclude' href='" + view + "'/>"
                + "</include>" + classHeader("class", "P") + "<scheduler>"
                + "<concurrency-layer name='L1' prio='10'><scheduling-unit scheduling-unit-name-ref='su1'/></concurrency-layer>"
                + "<concurrency-layer name='L2' prio='20'><scheduling-unit scheduling-unit-name-ref='su2'/></concurrency-layer>"
                + "</scheduler><client-notification name='P:n1' prio='5'/><client-notification name='P:n2' prio='6'/>";
        // Layer L1 (prio 10) runs su1 and L2 (prio 20) runs su2; notification P:n1 has prio 5 and
        // P:n2 has prio 6.
        FesaDocument prioDeployUnit = deployUnit(workspace, "Prio", deployUnitBody);

        // Here su2 and P:n2 have the higher prio-order and also the higher prio, and that is
        // reported. A higher prio-order must therefore come with a lower prio, and the rule
        // reports the second member of each pair.
        write(workspace, "P/generated/xml/scheduling-view.xml", "<scheduling><scheduling-unit name='su1' prio-order='1'/>"
                + "<scheduling-unit name='su2' prio-order='2'/><client-notification name='P:n1' prio-order='1'/>"
                + "<client-notification name='P:n2' prio-order='2'/></scheduling>");
        assertReported(validate(prioDeployUnit),
                "ERROR: Concurrency layer 'L2' does not respect the prio ordering defined at class level",
                "ERROR: Client notification 'P:n2' does not respect the prio ordering.");

        // With the orders swapped, L1 (prio 10) has order 2 and L2 (prio 20) has order 1, so prio
        // falls as prio-order rises and nothing is reported.
        write(workspace, "P/generated/xml/scheduling-view.xml", "<scheduling><scheduling-unit name='su1' prio-order='2'/>"
                + "<scheduling-unit name='su2' prio-order='1'/><client-notification name='P:n1' prio-order='2'/>"
                + "<client-notification name='P:n2' prio-order='1'/></scheduling>");
        assertEquals(Collections.emptyList(), messages(validate(prioDeployUnit)));

        // A client notification without prio-order counts as prio-order 0; two of one class share a prio.
        write(workspace, "P/generated/xml/scheduling-view.xml", "<scheduling><client-notification name='P:n1'/></scheduling>");
        // SamePrio changes P:n2's prio 6 to 5, so both notifications have prio 5 against a view
        // where neither has a prio-order, and P:n2 is reported.
        assertReported(validate(deployUnit(workspace, "SamePrio", deployUnitBody.replace("prio='6'", "prio='5'"))),
                "ERROR: Client notification 'P:n2' does not respect the prio ordering.");

        // A notification thread listed later with a higher prio than an earlier one is reported:
        // n2 at 50 after n1 at 40.
        FesaDocument brokenInstance = instance(workspace, "Prio", "fec1", "<P><device-instance name='d1' state='operational'>"
                + CONFIGURATION + "<client-notification-threads>"
                + "<n1 prio='40'/><n2 prio='50'/></client-notification-threads></device-instance></P>");
        assertReported(validate(brokenInstance), "ERROR: Client notification 'n2' does not respect the prio ordering");

        // fec2 puts the valid instance in a separate file of the same project, so it does not
        // overwrite the broken one.
        FesaDocument validInstance = instance(workspace, "Prio", "fec2", "<P><device-instance name='d1' state='operational'>"
                + CONFIGURATION + "<client-notification-threads>"
                + "<n1 prio='50'/><n2 prio='40'/></client-notification-threads></device-instance></P>");
        assertEquals(Collections.emptyList(), messages(validate(validInstance)));
    }
}
