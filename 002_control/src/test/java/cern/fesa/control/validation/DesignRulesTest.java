/*
 * Tests the class-design rules of the Validator against designs built with the TestProjects
 * helpers in a fresh workspace per test. Each test writes a broken design, expects a fixed set of
 * messages reported through assertReported, then writes a valid design and requires an empty
 * message list from messages. operationalDesign is used where a design should already satisfy the
 * lab's operational checks; design builds a bare one, which the last test uses to trigger those
 * checks.
 */
package cern.fesa.control.validation;

import static cern.fesa.control.TestProjects.assertReported;
import static cern.fesa.control.TestProjects.classHeader;
import static cern.fesa.control.TestProjects.design;
import static cern.fesa.control.TestProjects.messages;
import static cern.fesa.control.TestProjects.operationalDesign;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules on class designs, one family per test: a design that breaks each rule of the family,
 * and one that passes every rule. The designs are at framework version 7.3.0, where the wiring
 * enables every version-bound rule.
 */
class DesignRulesTest
{
    /**
     * It references the server action SetCurrent, which only CURRENT_ACTIONS declares, so designs
     * using one also pass the other.
     */
    private static final String SET_CURRENT = "<set-action><server-action-ref server-action-name-ref='SetCurrent'/></set-action>";

    private static final String CURRENT_ACTIONS = "<actions><set-server-action name='SetCurrent' implementation='default'/></actions>";

    @TempDir
    File workspace;

    /**
     * One Validator per test instance, shared by the broken and the valid design of a test.
     */
    private final Validator validator = new Validator();

    /**
     * Every test validates with false as the second argument.
     */
    private List<FesaDocumentError> validate(FesaDocument document) throws Exception
    {
        return validator.validate(document, false);
    }

    /**
     * DataMeaningRule, MetaValueItemsRule, MinMaxValueItemRule, SettingsInputOnlyItemsRule,
     * UnsignedIntegersRule, VariableDimArrayRule.
     */
    @Test
    void valueItems() throws Exception
    {
        // 'current' is uint16_t, direction in, with a meaning, and has no _min or _max partner;
        // 'gain_max' has no 'gain' item; 'level_max' is a plain double; 'samples' has min 5 above
        // max 2; the field 'late' has default 9 above max 2.
        FesaDocument broken = operationalDesign(workspace, "Items", "<setting-property name='Current' visibility='operational'>"
                + "<value-item name='current' direction='in'><scalar type='uint16_t'/><meaning/></value-item>"
                + "<value-item name='gain_max' direction='in+out'><scalar type='int32_t'/></value-item>" + SET_CURRENT
                + "</setting-property><acquisition-property name='Acquisition'>"
                + "<value-item name='level' direction='out'><scalar type='double'/></value-item>"
                + "<value-item name='level_max' direction='out'><scalar type='double'/></value-item>"
                + "<value-item name='samples' direction='out'><array type='int32_t'><variable-dim><min>5</min><max>2</max>"
                + "</variable-dim></array></value-item><value-item name='shape' direction='out'><array type='int32_t'/>"
                + "<data-field-ref field-name-ref='shape'/></value-item></acquisition-property>", "<data><device-data>"
                + "<acquisition><field name='shape'><array2D type='int32_t'/></field><field name='late'><array type='int32_t'>"
                + "<variable-dim><default>9</default><max>2</max></variable-dim></array></field></acquisition></device-data>"
                + "</data>" + CURRENT_ACTIONS);

        // Each message maps to one flaw above; 'current' alone yields the meaning, unsigned,
        // missing min and max, and operational-visibility messages.
        assertReported(validate(broken),
                "ERROR: Meaning element can only be defined for data of type 'bool' with no field reference.",
                "ERROR: FesaRule: Value item 'level_max' must use the specific max-value-item type.",
                "WARNING: Property named 'Current' should contain 'current_min' item",
                "WARNING: Property named 'Current' should contain 'current_max' item",
                "WARNING: Boundary check 'gain_max' has no referenced value-item in the property.",
                "ERROR: Property \"Current\" cannot have operational visibility because it has IN value-items.",
                "ERROR: Value-item 'current' has the unsigned type 'uint16_t'; use 'int16_t'.",
                "ERROR: Invalid dimensions found in variable-dim, min must be smaller or equal to max",
                "ERROR: Invalid dimensions found in variable-dim, default must be smaller or equal to max");

        // Items are in+out and int16_t, current_min and current_max exist, the meaning sits on a
        // bool without a field reference, and samples has min 2 at most max 5.
        FesaDocument valid = operationalDesign(workspace, "GoodItems", "<setting-property name='Current' visibility='operational'>"
                + "<value-item name='current' direction='in+out'><scalar type='int16_t'/></value-item>"
                + "<value-item name='current_min' direction='in+out'><scalar type='int16_t'/></value-item>"
                + "<value-item name='current_max' direction='in+out'><scalar type='int16_t'/></value-item>"
                + "<value-item name='enabled' direction='in+out'><scalar type='bool'/><meaning/></value-item>" + SET_CURRENT
                + "</setting-property><acquisition-property name='Acquisition'>"
                + "<value-item name='level' direction='out'><scalar type='double'/></value-item>"
                + "<value-item name='samples' direction='out'><array type='int32_t'><variable-dim><min>2</min><max>5</max>"
                + "</variable-dim></array></value-item></acquisition-property>", CURRENT_ACTIONS);

        // Compared with an empty list, so not even a warning may remain.
        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }

    /**
     * CustomActionRule, LabCustomActionRule, ForbiddenMixingValueItemRule, MissingNotificationRule.
     */
    @Test
    void actionsAndFields() throws Exception
    {
        // Both designs share these properties; only their data fields and actions differ.
        String properties = "<setting-property name='Mode' multiplexed='true'>"
                + "<value-item name='mode' direction='in+out'><scalar type='int32_t'/><data-field-ref field-name-ref='mode'/>"
                + "</value-item><set-action><server-action-ref server-action-name-ref='SetMode'/></set-action>"
                + "</setting-property><acquisition-property name='ModeAcquisition'>"
                + "<value-item name='mode' direction='out'><scalar type='int32_t'/><data-field-ref field-name-ref='mode'/>"
                + "</value-item><get-action><server-action-ref server-action-name-ref='GetMode'/></get-action>"
                + "</acquisition-property>";

        // SetMode is custom while its property references the field 'mode', the field is not
        // multiplexed in a multiplexed property, and SetMode notifies nothing although both
        // properties use 'mode'.
        FesaDocument broken = operationalDesign(workspace, "Actions", properties,
                "<data><device-data><setting><field name='mode'><scalar type='int32_t'/></field></setting></device-data></data>"
                        + "<actions><set-server-action name='SetMode' implementation='custom'/>"
                        + "<get-server-action name='GetMode' implementation='default'/></actions>");

        List<FesaDocumentError> errors = validate(broken);
        // The override warning must appear exactly twice for this design, so it is counted instead
        // of just looked up.
        assertEquals(2, messages(errors).stream().filter(m -> m.equals("WARNING: Referenced data field in property with "
                + "custom set action will be overridden by default value.")).count(), messages(errors).toString());
        assertReported(errors, "WARNING: Property \"Mode\" is multiplexed, but its value-item \"mode\" has a reference to the "
                + "field \"mode\" which is non-multiplexed.",
                "WARNING: FesaRule: Setting property 'Mode' should notify property 'ModeAcquisition' because they share some fields.");

        // The field is multiplexed, SetMode is default and notifies ModeAcquisition, which clears
        // all three messages.
        FesaDocument valid = operationalDesign(workspace, "GoodActions", properties, "<data><device-data><setting>"
                + "<field name='mode' multiplexed='true'><scalar type='int32_t'/></field></setting></device-data></data>"
                + "<actions><set-server-action name='SetMode' implementation='default'>"
                + "<notified-property property-name-ref='ModeAcquisition'/></set-server-action>"
                + "<get-server-action name='GetMode' implementation='default'/></actions>");

        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }

    /**
     * ForbiddenNamesRule, GloballyUniqueNamesRule, LabCheckIDAttributesRule.
     */
    @Test
    void names() throws Exception
    {
        // Alarm, GetAlarmProperty and OnDemandEventSource are reserved names, Trigger names both
        // an rt-action and a custom event source, and both properties carry the id _1.
        FesaDocument broken = operationalDesign(workspace, "Names",
                "<acquisition-property name='Alarm' id='_1'/><acquisition-property name='Other' id='_1'/>",
                "<actions><get-server-action name='GetAlarmProperty' implementation='default'/><rt-action name='Trigger'/>"
                        + "</actions><events><sources><on-demand-event-source name='OnDemandEventSource'/>"
                        + "<custom-event-source name='Trigger'/></sources></events>");

        // The duplicate id is reported at the second property's XPath, acquisition-property[2].
        assertReported(validate(broken), "ERROR: \"GetAlarmProperty\" is a reserved action name.",
                "ERROR: \"Alarm\" is a reserved property name.",
                "ERROR: \"OnDemandEventSource\" is a reserved on-demand-event-source name.",
                "ERROR: The name \"Trigger\" is used in a action and a custom event source. It should be unique.",
                "ERROR: Duplicate internal ID found at /equipment-model[1]/interface[1]/acquisition-property[2]");

        // Near-miss names such as AlarmState and TriggerSource pass, and the ids differ.
        FesaDocument valid = operationalDesign(workspace, "GoodNames",
                "<acquisition-property name='AlarmState' id='_1'/><acquisition-property name='Other' id='_2'/>",
                "<actions><get-server-action name='GetState' implementation='default'/><rt-action name='Trigger'/>"
                        + "</actions><events><sources><on-demand-event-source name='Ticker'/>"
                        + "<custom-event-source name='TriggerSource'/></sources></events>");

        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }

    /**
     * ManualNotificationRule and OnSubscribablePropertyRule, which read the related classes of the
     * workspace.
     */
    @Test
    void relatedClasses() throws Exception
    {
        // The related classes must be in the workspace before validation, since these rules read
        // them from there.
        design(workspace, "Comp", "<interface><acquisition-property name='CompStatus'/></interface>");
        design(workspace, "Assoc", "<interface><acquisition-property name='AssocAcquisition'/></interface>");
        // Comp joins by composition and Assoc by association, in the relationship block both
        // designs share.
        String relationship = "<relationship>" + classHeader("composition", "Comp") + classHeader("association", "Assoc")
                + "</relationship>";

        // CompStatus belongs to the composed class yet is notified automatically, and a timer
        // event carries a subscribed-property-ref naming a property that does not exist.
        FesaDocument broken = operationalDesign(workspace, "Related", "", relationship
                + "<actions><rt-action name='Update'><notified-property property-name-ref='CompStatus' automatic='true'/>"
                + "</rt-action></actions><events><logical-events>"
                + "<logical-event name='Sub' type='timer' subscribed-property-ref='Missing'/></logical-events></events>");

        assertReported(validate(broken), "ERROR: Property 'CompStatus' from composed class must be manually notified.",
                "ERROR: The attribute subscribed-property-ref is only applicable in 'on-subscription' type events",
                "ERROR: The property Missing does not exist or is not subscribable");

        // Manual notification and an on-subscription event referring to Assoc's AssocAcquisition
        // clear all three errors.
        FesaDocument valid = operationalDesign(workspace, "GoodRelated", "", relationship
                + "<actions><rt-action name='Update'><notified-property property-name-ref='CompStatus' automatic='false'/>"
                + "</rt-action></actions><events><logical-events><logical-event name='Sub' type='on-subscription' "
                + "subscribed-property-ref='AssocAcquisition'/></logical-events></events>");

        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }

    /**
     * The lab's rules for operational designs, warnings in the Development environment:
     * LabAllOperationalGSIPropertesRule, LabDeviceControlCheckRule, LabDevicePowerCheckRule,
     * LabDevicePowerStateCheckRule, and LabCheck2DArrayContentRule on field defaults.
     */
    @Test
    void labOperationalDesigns() throws Exception
    {
        // Built with design, not operationalDesign, so Version and DeviceDescription are missing,
        // DEVICE_CONTROL has only REMOTE, DEVICE_POWER only ON, DEVICE_POWER_STATE is absent, and
        // the default {{1,2},{3}} has rows of 2 and 1 elements.
        FesaDocument broken = design(workspace, "Bare", "<custom-types>"
                + "<enum name='DEVICE_CONTROL'><item symbol='REMOTE' value='0'/></enum>"
                + "<enum name='DEVICE_POWER'><item symbol='ON' value='0'/></enum></custom-types>"
                + "<data><device-data><setting><field name='matrix'>\n<array2D type='int32_t'/><default>{{1,2},{3}}</default>"
                + "</field></setting></device-data></data>");

        assertReported(validate(broken),
                "WARNING: The property 'Version' is missing in Bare. It is relevant for operational FESA software.",
                "WARNING: The property 'DeviceDescription' is missing in Bare.",
                "WARNING: Operational class designs: the DEVICE_CONTROL must contain the symbols REMOTE, LOCAL once.",
                "WARNING: Operational class designs: the custom type DEVICE_POWER must have items named ON and OFF at least.",
                "WARNING: Operational class designs: the custom type DEVICE_POWER_STATE must exist in the design.",
                "WARNING: 2D array elements have different sizes in "
                        + "/equipment-model[1]/data[1]/device-data[1]/setting[1]/field[1]/default[1].");

        // operationalDesign supplies the operational properties and types, and the default
        // {{1,2},{3,4}} has two rows of 2.
        FesaDocument valid = operationalDesign(workspace, "Operational", "", "<data><device-data><setting>"
                + "<field name='matrix'>\n<array2D type='int32_t'/><default>{{1,2},{3,4}}</default></field>"
                + "</setting></device-data></data>");

        assertEquals(Collections.emptyList(), messages(validate(valid)));
    }
}
