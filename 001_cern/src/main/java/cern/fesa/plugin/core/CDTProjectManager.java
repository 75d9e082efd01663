package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.utils.service.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Writes the CDT settings of a project (its .cproject): one make target "compile &lt;cpu&gt;" per
 * CPU the build manager knows, which the build manager reads back for the build arguments.
 */
public class CDTProjectManager
{
    private static final String CPROJECT_FILE = ".cproject";

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
            + "<?fileVersion 4.0.0?><cproject storage_type_id=\"org.eclipse.cdt.core.XmlProjectDescriptionStorage\">\n"
            + "\t<storageModule moduleId=\"org.eclipse.cdt.make.core.buildtargets\">\n"
            + "\t\t<buildTargets>\n";

    private static final String TARGET = "\t\t\t<target name=\"compile %1$s\" path=\"\" targetID=\"org.eclipse.cdt.build.MakeTargetBuilder\">\n"
            + "\t\t\t\t<buildCommand>make</buildCommand>\n"
            + "\t\t\t\t<buildArguments></buildArguments>\n"
            + "\t\t\t\t<buildTarget>CPU=%1$s</buildTarget>\n"
            + "\t\t\t\t<stopOnError>true</stopOnError>\n"
            + "\t\t\t\t<useDefaultCommand>true</useDefaultCommand>\n"
            + "\t\t\t\t<runAllBuilders>true</runAllBuilders>\n"
            + "\t\t\t</target>\n";

    private static final String FOOTER = "\t\t</buildTargets>\n"
            + "\t</storageModule>\n"
            + "</cproject>\n";

    /**
     * Writes (or rewrites) the project's .cproject.
     * 
     * @throws BuildException
     *             stands for a failure of CDT's managed build, which is not installed here: the
     *             settings are written as a file, so it is not thrown.
     */
    public static void configureCDTSettings(IProject project) throws CoreException, BuildException
    {
        StringBuilder cproject = new StringBuilder(HEADER);
        for (String cpu : ServiceLocator.getService(BuildManager.class).getCpuList())
        {
            cproject.append(String.format(TARGET, cpu));
        }
        cproject.append(FOOTER);

        InputStream content = new ByteArrayInputStream(cproject.toString().getBytes(StandardCharsets.UTF_8));
        IFile file = project.getFile(CPROJECT_FILE);
        if (file.exists())
        {
            file.setContents(content, IResource.FORCE, null);
        }
        else
        {
            file.create(content, IResource.FORCE, null);
        }
    }
}
