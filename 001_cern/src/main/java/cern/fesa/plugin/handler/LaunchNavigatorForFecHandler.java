/*
 * Turns a class-file selection, or an encoded launch parameter, into instance files and schedules
 * one NavigatorJob for all of them. Without a parameter, each selected class leads to an instance
 * through its deploy-units. The result is cached per project in classInstanceToLaunch, so later
 * runs reuse it while the file still exists. With a parameter, LaunchParam decodes the
 * deploy-unit, FEC and instance names, and PluginUtils resolves the file directly. Nothing is
 * scheduled when no instance is found or the parameter cannot be parsed.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * This Eclipse handler launches the FESA Explorer (Navigator) for the default instance of the selected classes, or for
 * the instance given by a launch parameter.
 * 
 */
public class LaunchNavigatorForFecHandler extends BaseHandler implements IHandler {

    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(LaunchNavigatorForFecHandler.class.getName());

    /**
     * Cache of chosen instance files. getDefaultInstance keys it by project name, while the
     * parameter path of execute stores its instance under the class name.
     */
    private Map<String, IFile> classInstanceToLaunch = new HashMap<String, IFile>();

    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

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
            // Fields are written in the order class, deploy-unit, instance file, FEC name, and a
            // null field is written as "null". fromString reads them back in this same order, so
            // the two stay in step.
            return new StringBuilder(String.valueOf(className)).append(File.separator).append(du).append(File.separator).append(
                    instanceFile).append(File.separator).append(fecName).toString();
        }

        /**
         * Splits only at the first three separators, so any further separator stays inside the FEC
         * name. With '/' as separator, "A/B/C/D" gives class A, deploy-unit B, instance file C and
         * FEC D. Fewer than three separators throw FesaException.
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
            return new LaunchParam(value.substring(0, classSep), value.substring(classSep + 1, duSep), value.substring(instanceSep + 1), value
                    .substring(duSep + 1, instanceSep));
        }
    }

    /**
     * Returns the cached instance for the class file's project. Otherwise it returns the first
     * instantiation file of the first deploy-unit that uses the class, or null when none is found
     * or reading fails.
     */
    private IFile getDefaultInstance(final IFile classFile) {
        IProject project = classFile.getProject();
        if (classInstanceToLaunch.containsKey(project.getName())) {
            IFile instance = classInstanceToLaunch.get(project.getName());
            // A cached file that no longer exists is dropped, so the lookup below runs again.
            if (!instance.exists()) {
                classInstanceToLaunch.remove(project.getName());
            }
        }
        if (!classInstanceToLaunch.containsKey(project.getName())) {
            try {
                // Parsing the class file or finding its deploy-units can throw FesaException,
                // which is logged and leaves the cache unchanged, so null is returned.
                Set<IFile> dus = deployUnitFinder.findDeployUnitsForClass((DesignClass) new FesaDocument(classFile.getLocation().toFile()).read(), false);
                if (dus.size() > 0) {
                    // Only the first deploy-unit the set's iterator yields is used, and its
                    // project root is searched for instantiation documents.
                    File duRoot = dus.iterator().next().getProject().getLocation().toFile();
                    List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(duRoot);
                    if (instances.size() > 0) {
                        // The first instantiation document becomes the project's default and is
                        // cached.
                        IFile instance = PluginUtils.getIFile(instances.get(0));
                        classInstanceToLaunch.put(project.getName(), instance);
                    }
                }
            } catch (FesaException e) {
                LOGGER.error("Error processing file " + classFile.getLocation().toString(), e);
            }
        }
        return classInstanceToLaunch.get(project.getName());
    }

    /**
     * Without a launch parameter the default instances of the selected class files are used; otherwise the instance
     * described by the launch parameter is used.
     */
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // Null when the command carries no launch parameter, which selects the class-file path.
        String launchString = (String) event.getParameters().get("cern.fesa.plugin.commands.navigator.launchFromClass.launch");
        List<IFile> instanceFiles = null;
        if (launchString == null) {
            List<IFile> classFiles = retrieveFesaFiles(event);
            instanceFiles = new ArrayList<IFile>(classFiles.size());
            for (IFile classFile : classFiles) {
                IFile instanceFile = getDefaultInstance(classFile);
                // Classes with no deploy-unit or instance are skipped, so the list can be shorter
                // than the selection, or empty.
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
                classInstanceToLaunch.put(launch.className, instance);
            } catch (FesaException e) {
                // On a parse or lookup failure, instanceFiles stays null and no job is scheduled.
                LOGGER.error("Error launching FESA Explorer for " + launchString, e);
            }
        }
        if (instanceFiles != null && instanceFiles.size() > 0) {
            /* Schedule the Navigator job for the selected files */
            NavigatorJob job = new NavigatorJob(instanceFiles);
            // The error report is attached before the job is scheduled, so it is in place when the
            // job runs.
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        return null;
    }
}
