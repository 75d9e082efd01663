/*
 * Turns a deploy-unit selection, or an encoded launch parameter, into instance files and schedules
 * one NavigatorJob for them. Without a parameter, each selected deploy-unit's project is searched
 * for instantiation documents and the first one is used. The result is cached per project in
 * instanceToLaunch and reused while the file exists. With a parameter, LaunchParam supplies the
 * deploy-unit, FEC and instance names that PluginUtils resolves. An unparsable parameter or an
 * empty result schedules nothing.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * This Eclipse handler launches the FESA Explorer (Navigator) for the default instance of the selected deploy-units,
 * or for the instance given by a launch parameter.
 * 
 */
public class LaunchNavigatorFromDeployUnitHandler extends BaseHandler implements IHandler {

    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(LaunchNavigatorFromDeployUnitHandler.class.getName());

    /**
     * Chosen instance files, keyed by project name in getDefaultInstance and by class name when a
     * launch parameter is handled.
     */
    private Map<String, IFile> instanceToLaunch = new HashMap<String, IFile>();

    /**
     * The helper class LaunchParam is just a POJO with utilities to serialize/deserialize itself; its fields are
     * separated by {@link File#separator}.
     * 
     */
    public static class LaunchParam {
        public String className;
        public String du;
        public String fecName;
        public String instanceFile;

        public LaunchParam(final String className, final String du, final String fecName, final String instanceFile) {
            this.className = className;
            this.du = du;
            this.fecName = fecName;
            this.instanceFile = instanceFile;
        }

        @Override
        public String toString() {
            // Writes class, deploy-unit, instance file, then FEC name, which is the order
            // fromString expects; null fields become "null".
            return new StringBuilder(String.valueOf(className)).append(File.separator).append(du).append(File.separator).append(instanceFile).append(File.separator).append(fecName).toString();
        }

        /**
         * Cuts at the first three separators, so with '/' the string "A/B/C/D/E" yields class A,
         * deploy-unit B, instance file C and FEC "D/E". A string with fewer than three separators
         * throws FesaException.
         */
        public static LaunchParam fromString(final String value) throws FesaException {
            int classSep = value.indexOf(File.separatorChar);
            if (classSep == -1) {
                throw new FesaException("Invalid LaunchParam: " + value);
            }
            int duSep = value.indexOf(File.separatorChar, classSep + 1);
            if (duSep == -1) {
                throw new FesaException("Invalid LaunchParam: " + value);
            }
            int instanceSep = value.indexOf(File.separatorChar, duSep + 1);
            if (instanceSep == -1) {
                throw new FesaException("Invalid LaunchParam: " + value);
            }
            return new LaunchParam(value.substring(0, classSep), value.substring(classSep + 1, duSep), value.substring(instanceSep + 1), value.substring(duSep + 1, instanceSep));
        }
    }

    /**
     * Gives the cached instance for the deploy-unit's project, or else the first instantiation
     * document under the project's location. It returns null when there is none or the search
     * fails.
     */
    private IFile getDefaultInstance(final IFile deployUnitFile) {
        IProject project = deployUnitFile.getProject();
        if (instanceToLaunch.containsKey(project.getName())) {
            IFile instance = instanceToLaunch.get(project.getName());
            // A deleted file is evicted so a stale entry is not handed to the job.
            if (!instance.exists()) {
                instanceToLaunch.remove(project.getName());
            }
        }
        if (!instanceToLaunch.containsKey(project.getName())) {
            try {
                // The whole project location is searched, so any selected file in a deploy-unit
                // project leads to the same instance.
                List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(deployUnitFile.getProject().getLocation().toFile());
                if (instances.size() > 0) {
                    IFile instance = PluginUtils.getIFile(instances.get(0));
                    instanceToLaunch.put(project.getName(), instance);
                }
            } catch (Exception e) {
                LOGGER.error("Error processing file " + deployUnitFile.getLocation().toString(), e);
            }
        }
        return instanceToLaunch.get(project.getName());
    }

    /**
     * Without a launch parameter the default instances of the selected files are used; otherwise the instance
     * described by the launch parameter is used.
     */
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // Absent parameter (null) means the selection is used instead.
        String launchString = (String) event.getParameters().get("cern.fesa.plugin.commands.navigator.launchFromDeployUnit.launch");
        List<IFile> instanceFiles = null;
        if (launchString == null) {
            List<IFile> deployUnitFiles = retrieveFesaFiles(event);
            instanceFiles = new ArrayList<IFile>(deployUnitFiles.size());
            for (IFile deployUnitFile : deployUnitFiles) {
                IFile instanceFile = getDefaultInstance(deployUnitFile);
                // Deploy-units with no instance are left out, which can leave the list empty and
                // skip scheduling.
                if (instanceFile != null) {
                    instanceFiles.add(instanceFile);
                }
            }
        } else {
            try {
                LaunchParam launch = LaunchParam.fromString(launchString);
                IFile instance = PluginUtils.getInstanceFile(launch.du, launch.fecName, launch.instanceFile);
                instanceFiles = new ArrayList<IFile>(1);
                instanceFiles.add(instance);
                instanceToLaunch.put(launch.className, instance);
            } catch (FesaException e) {
                // Leaves instanceFiles null, so the check below schedules no job.
                LOGGER.error("Error launching FESA Explorer for " + launchString, e);
            }
        }
        if (instanceFiles != null && instanceFiles.size() > 0) {
            /* Schedule the Navigator job for the selected files */
            NavigatorJob job = new NavigatorJob(instanceFiles);
            // The error report is hooked onto the job before scheduling, so it is in place once
            // the job runs.
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        return null;
    }
}
