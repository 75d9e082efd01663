/*
 * Tests how a project's type follows its natures and how the conversions add natures, using two
 * dynamic proxies instead of a workspace. The description proxy keeps its nature ids in the field
 * natures, and the project proxy answers hasNature from that same field and returns the
 * description. Each test sets natures, calls the code under test and checks the returned type or
 * the field.
 */
package cern.fesa.plugin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.junit.jupiter.api.Test;

class FesaProjectNatureTest
{
    /** The nature ids of the project below, changed through its description. */
    private String[] natures;

    /**
     * Only getNatureIds and setNatureIds act; every other method of the description returns null.
     */
    private final IProjectDescription description = (IProjectDescription) Proxy.newProxyInstance(
            IProjectDescription.class.getClassLoader(), new Class<?>[] { IProjectDescription.class },
            (proxy, method, args) -> switch (method.getName())
            {
                case "getNatureIds" -> natures;
                // Setting the ids replaces the array, so later hasNature calls on the project see
                // the change.
                case "setNatureIds" -> natures = (String[]) args[0];
                default -> null;
            });

    private final IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(),
            new Class<?>[] { IProject.class }, (proxy, method, args) -> switch (method.getName())
            {
                // Looks in the current array, the same one the description proxy reads and
                // replaces.
                case "hasNature" -> Arrays.asList(natures).contains(args[0]);
                case "getDescription" -> description;
                case "getName" -> "PowerSupply";
                default -> null;
            });

    @Test
    void theTypeFollowsTheNatureWithTheClassFirst() throws Exception
    {
        natures = new String[] { DeployUnitProjectNature.NATURE_ID };
        assertEquals(ProjectType.DEPLOY_UNIT_PROJECT, FesaProjectNature.getProjectType(project));

        // With both natures present the class type wins, whatever the order of the ids.
        natures = new String[] { DeployUnitProjectNature.NATURE_ID, ClassProjectNature.NATURE_ID };
        assertEquals(ProjectType.CLASS_PROJECT, FesaProjectNature.getProjectType(project));

        natures = new String[] { "org.eclipse.jdt.core.javanature" };
        // A project with neither nature makes getProjectType throw.
        assertThrows(FesaException.class, () -> FesaProjectNature.getProjectType(project));
    }

    @Test
    void convertingAddsTheNatureOnceAndKeepsTheOthers() throws Exception
    {
        natures = new String[] { "org.eclipse.jdt.core.javanature" };

        // The second conversion adds nothing; new natures are appended after the existing Java
        // nature, in call order, with a null progress monitor.
        ClassProjectNature.convertToClassNature(project, null);
        ClassProjectNature.convertToClassNature(project, null);
        DeployUnitProjectNature.convertToDeployUnitNature(project, null);

        assertArrayEquals(new String[] { "org.eclipse.jdt.core.javanature", ClassProjectNature.NATURE_ID,
                DeployUnitProjectNature.NATURE_ID }, natures);
    }
}
