/*
 * Calls the static name checks of the project, instance and action wizards, and the deploy-unit
 * name validator, directly. Each returns the error text for a rejected name and null for an
 * accepted one. The instance check runs against a temporary project directory that holds one FEC
 * folder with one instance file.
 */
package cern.fesa.plugin.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.handler.CreateDeployUnitForClassHandler;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The name checks of the project and instance wizards that need no workspace (a name that passes
 * them is then looked up among the workspace projects).
 */
class WizardNameRulesTest
{
    /**
     * Used as the project root for the instance checks.
     */
    @TempDir
    File project;

    @Test
    void classProjectNamesAreCheckedBeforeTheWorkspace()
    {
        // An empty name, a 34-character name and a name starting lower case each fail with their
        // own message.
        assertEquals("Project name must not be empty.", NewProjectWizard.checkProjectName("", ProjectType.CLASS_PROJECT));
        assertEquals("Project name is too long.", NewProjectWizard.checkProjectName("A234567890123456789012345678901234",
                ProjectType.CLASS_PROJECT));
        assertEquals("Project name must match the pattern [A-Z][A-Za-z0-9_]*.", NewProjectWizard.checkProjectName(
                "myClass", ProjectType.CLASS_PROJECT));
    }

    @Test
    void deployUnitNamesUseTheDeployUnitValidator()
    {
        // The hyphen breaks the deploy-unit name pattern.
        assertEquals("Deploy-unit name must match the pattern [A-Z][A-Za-z0-9_]*.",
                new CreateDeployUnitForClassHandler.DeployUnitNameValidator().isValid("my-DU"));
    }

    @Test
    void anInstanceNeedsWellFormedNamesAndAFreeFileName() throws IOException
    {
        // Instances of FEC fec1 are looked up in src/test/fec1 as name plus .instance, so this
        // file makes "taken" a used name on fec1.
        File fec = new File(project, "src/test/fec1");
        fec.mkdirs();
        new File(fec, "taken.instance").createNewFile();

        assertEquals("FEC name must not be empty.", CreateInstanceWizard.checkInput(project, "", "dev"));
        // The space breaks the instance name pattern.
        assertEquals("Instance name must match the pattern [A-Za-z0-9][A-Za-z0-9_-]*.",
                CreateInstanceWizard.checkInput(project, "fec1", "my dev"));
        assertEquals("FEC fec1 has an instance taken already.", CreateInstanceWizard.checkInput(project, "fec1", "taken"));
        // The same name on another FEC, and a new FEC
        assertNull(CreateInstanceWizard.checkInput(project, "fec2", "taken"));
        // A free name on the FEC that exists passes; the underscore is allowed.
        assertNull(CreateInstanceWizard.checkInput(project, "fec1", "dev_2"));
    }

    @Test
    void anActionTakesANewIdentifierThatNoOtherActionHas()
    {
        // The action being renamed is Acquire; Setting is the other action of the class.
        Set<String> actions = Set.of("Acquire", "Setting");
        // The hyphen breaks the action name pattern.
        assertEquals("Action name must match the pattern [A-Za-z_][A-Za-z0-9_]*.",
                ActionRenameWizard.checkName("Read-Out", "Acquire", actions));
        // Keeping the current name is rejected.
        assertEquals("The action is named Acquire already.", ActionRenameWizard.checkName("Acquire", "Acquire", actions));
        // Taking the name of another action is rejected.
        assertEquals("The class has an action Setting already.", ActionRenameWizard.checkName("Setting", "Acquire",
                actions));
        assertNull(ActionRenameWizard.checkName("ReadOut", "Acquire", actions));
    }
}
