/*
 * Brings the name attribute of each global device element in instance documents into line with the
 * name LabUtils.createGlobalDeviceName derives from the instance, as a workspace job. Each valid
 * file is read, and for an instance every global element is compared and renamed. The changed XML
 * document is written back to the file only when at least one name changed, and the project is
 * then refreshed. Exceptions per file go into the inherited failures map, while errors on a single
 * element are only logged as warnings.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.ValidationJob;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * - Loads the FESA instance xml file(s)
 * - do the update of global device names
 */
public class UpateGlobalDeviceNameJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(UpateGlobalDeviceNameJob.class.getName());
    private static final String JOB_NAME = "FESA global device name update job";


    public UpateGlobalDeviceNameJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = "Update global device name in instance.";
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                String fileName = f.getName();
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    if (isValid(f, d, SubMonitor.convert(monitor, message, 100))) {
                        monitor.subTask(message + " " + fileName);

                        FesaEntity entity = d.read();
                        // Valid files of any other entity type are left unchanged but are still
                        // refreshed below.
                        if (entity instanceof InstantiationClass) {
                            InstantiationClass instance = (InstantiationClass) entity;
                            boolean someThingWasUpdated = false;
                            final List<Element> globalDevices = instance.getGlobalInstanceElements();
                            for (Element deviceElement : globalDevices) {
                                // An element without a name attribute makes getAttributeNode
                                // return null and throws here, outside the inner try. The whole
                                // file is then recorded as failed and nothing is persisted.
                                String globalDeviceName = deviceElement.getAttributeNode("name").getValue();
                                // The new name depends only on the instance, so every global
                                // element in the document is compared with the same value. An
                                // exception here is also outside the inner try and fails the whole
                                // file.
                                final String newGlobalDeviceName = LabUtils.createGlobalDeviceName(instance);
                                try {
                                    LOGGER.info("Check name of global device instance {}.", globalDeviceName);
                                    LOGGER.trace("Global device {}: old name: {}, new name: {}", globalDeviceName, globalDeviceName, newGlobalDeviceName);
                                    // For example, an element named A whose derived name is B is
                                    // set to B and marks the document as changed. An element
                                    // already named B is left as it is.
                                    if (!globalDeviceName.equals(newGlobalDeviceName)) {
                                        deviceElement.setAttribute("name", newGlobalDeviceName);
                                        LOGGER.info("Global device {}: name {} updated to {}", globalDeviceName, globalDeviceName, newGlobalDeviceName);
                                        someThingWasUpdated = true;
                                    }
                                } catch (Exception e) {
                                    LOGGER.warn(e.getMessage());
                                }
                            }
                            // Writing only on change leaves the file on disk untouched when all
                            // names already match.
                            if (someThingWasUpdated) {
                                final Document document = instance.getXmlDocument();
                                // Persists the instance's DOM, which holds the edited elements, to
                                // the file's local path.
                                DeviceInstanceUtil.persist(document, f.getLocation().toFile());
                                LOGGER.info("Update of global device name was performed. See above.");
                            } else {
                                LOGGER.info("No update of global device name necessary. Nothing done.");
                            }
                        }
                        // Refreshes the project so a rewritten file shows up in the workspace.
                        // This runs for every valid file, changed or not.
                        f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    failures.put(f, e);
                }
                monitor.worked(1);
            }
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }

    /**
     * The inherited project rule keeps the Eclipse job manager from running this job at the same
     * time as jobs with conflicting rules.
     */
    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }
}
