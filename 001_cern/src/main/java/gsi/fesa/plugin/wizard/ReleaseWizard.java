/*
 * Releases the selected files through the release manager and then exports what was released.
 * addPages adds an environment page only when environments exist, then always the options page.
 * performFinish applies the chosen environment, then runs a loop in the wizard container with
 * progress: each document is released in the order the release manager sorts them, the successes
 * are collected and each failure is recorded against its file. When at least one file was released
 * and at least one FEC was ticked, an ExportAllJob is scheduled for the released files. The
 * options page fills its CPU combo from the entities read from the files and its FEC check boxes
 * from getFecs, and keeps the choices in fields that performFinish reads.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.FesaFilesWizard;
import cern.fesa.plugin.wizard.page.EnvironmentSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.job.ExportAllJob;
import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Releases classes, deploy units and instances (none at a DEV version) in the chosen environment for
 * the chosen CPU, deploy units configured on the chosen FECs; then exports the released files and
 * their dependencies for those FECs (ExportAllJob).
 */
public class ReleaseWizard extends FesaFilesWizard
{
    /**
     * Named after this class, like the other loggers of the plug-in.
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ReleaseWizard.class.getName());

    /**
     * Looked up when the wizard is created and used by both addPages and the release loop.
     */
    private final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

    /**
     * Stays null when no release environment exists; performFinish uses that null to skip applying
     * an environment.
     */
    private EnvironmentSelectionPage environmentSelectionPage;

    private ReleaseOptionsPage releaseOptionsPage;

    public ReleaseWizard(List<IFile> fesaFiles)
    {
        super(fesaFiles);
    }

    @Override
    public void addPages()
    {
        List<ReleaseEnvironment> environments = releaseManager.getReleaseEnvironments();
        // Without environments the release goes to the current one.
        if (!environments.isEmpty())
        {
            // The page is created here, so it only exists when there is at least one environment
            // to choose from.
            environmentSelectionPage = new EnvironmentSelectionPage(environments, "release the file(s).");
            addPage(environmentSelectionPage);
        }
        releaseOptionsPage = new ReleaseOptionsPage();
        addPage(releaseOptionsPage);
    }

    @Override
    public boolean performFinish()
    {
        // Null means addPages found no environments, so the current environment is left as it is.
        if (environmentSelectionPage != null)
        {
            // Applied as the toolbar's environment selection does.
            ReleaseEnvironment environment = environmentSelectionPage.getSelectedEnvironment();
            // The current release environment is set first, then the GUI settings and the release
            // database follow the same environment.
            releaseManager.setCurrentReleaseEnvironment(environment);
            PluginUtils.adaptGUISettingsPerEnvironment(environment);
            ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase(environment.getDatabaseEnvironment());
        }
        // The CPU and a copy of the ticked FECs are taken before the run, so the forked runnable
        // reads final values and later check-box clicks cannot change the list it works on.
        final String cpu = releaseOptionsPage.cpu;
        final List<String> fecs = new ArrayList<String>(releaseOptionsPage.selectedFecs);
        // Filled inside the runnable and read after run has returned, to decide whether to export.
        final List<IFile> released = new ArrayList<IFile>();
        try
        {
            // Runs in a separate thread (fork true) with no cancel button (cancelable false), and
            // the wizard waits until the runnable ends.
            getContainer().run(true, false, monitor ->
            {
                // Maps each document back to its workspace file, so the sorted documents can be
                // reported and refreshed by file; the linked map keeps the selection order.
                Map<FesaDocument, IFile> files = new LinkedHashMap<FesaDocument, IFile>();
                for (IFile f : fesaFiles)
                {
                    files.put(new FesaDocument(f.getLocationURI()), f);
                }
                // Classes before the deploy units holding them, instances last
                List<FesaDocument> documents = releaseManager.sortForRelease(new ArrayList<FesaDocument>(files.keySet()));
                // One unit of work per document; each document adds one, whether it succeeds or
                // fails.
                monitor.beginTask("Releasing", documents.size());
                for (FesaDocument document : documents)
                {
                    IFile f = files.get(document);
                    monitor.subTask("Releasing " + f.getName() + " for CPU " + cpu);
                    try
                    {
                        // A file counts as released only if both the release and the project
                        // refresh succeed; if either throws, the file goes to failures and the
                        // loop goes on with the next document.
                        releaseManager.release(document, cpu, "", fecs, false, false, null, false);
                        // The whole project is refreshed so the workspace sees changes made on
                        // disk.
                        f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                        released.add(f);
                    }
                    catch (Exception e)
                    {
                        failures.put(f, e);
                    }
                    monitor.worked(1);
                }
                monitor.done();
            });
        }
        catch (InvocationTargetException | InterruptedException e)
        {
            // A failure of the run itself gives every selected file the same exception.
            for (IFile f : fesaFiles)
            {
                failures.put(f, e);
            }
        }
        // Example: three files, one fails, FECs [FEC1] gives an export of two files for FEC1; with
        // no FEC ticked nothing is exported, even if all files were released.
        if (!released.isEmpty() && !fecs.isEmpty())
        {
            LOGGER.info("Exporting {} file(s) for the FEC(s) {}", released.size(), fecs);
            ExportAllJob exportJob = new ExportAllJob(released, fecs);
            // The error report is hooked to the job before it is scheduled, as the handlers do.
            ErrorReportDialog.openErrorReportOnFailure(exportJob);
            exportJob.schedule();
        }
        return computeReturnCode();
    }

    /**
     * @return the FEC folders of the deploy-unit projects among the files' projects (those of
     *         deploy units and instances)
     */
    static SortedSet<String> getFecs(List<IFile> files)
    {
        // A sorted set, so names are listed in order, and a FEC shared by several files of one
        // project appears once.
        SortedSet<String> fecs = new TreeSet<String>();
        for (IFile f : files)
        {
            FesaDocument document = new FesaDocument(f.getLocationURI());
            // Class designs add nothing; only the project of a deploy unit or an instance is
            // searched for FEC folders.
            if (document.isDeployUnit() || document.isInstantiationClass())
            {
                fecs.addAll(DeployUnitProjectLocator.getFecsInstances(document.getProjectPath()).keySet());
            }
        }
        return fecs;
    }

    /**
     * The CPU that the files are built and released for, and the FECs.
     */
    private class ReleaseOptionsPage extends WizardPage
    {
        /**
         * Null until a CPU is selected; the page is complete only when this is set.
         */
        private String cpu;

        /**
         * Holds the ticked FEC names in the order they were ticked; unticking removes the name
         * again.
         */
        private final List<String> selectedFecs = new ArrayList<String>();

        ReleaseOptionsPage()
        {
            super("releaseOptions");
            setTitle("Release");
            setDescription("Select the CPU, and the FECs that deploy units are configured on and exported for.");
        }

        @Override
        public void createControl(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(new GridLayout(2, false));

            new Label(container, SWT.NONE).setText("CPU:");
            final Combo cpus = new Combo(container, SWT.READ_ONLY);
            cpus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Offers the CPUs compatible with all entities read from the files; files that cannot
            // be read are left out of that computation.
            cpus.setItems(ServiceLocator.getService(BuildManager.class).getCompatibleCpus(readEntities()).cpus);
            // Every selection in the read-only combo updates the CPU.
            cpus.addListener(SWT.Selection, e -> cpu = cpus.getText());

            Label fecLabel = new Label(container, SWT.NONE);
            fecLabel.setText("FECs:");
            fecLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            Composite fecs = new Composite(container, SWT.NONE);
            fecs.setLayout(new GridLayout(1, false));
            // Reads each selected file again to find its FEC folders.
            SortedSet<String> fecNames = getFecs(fesaFiles);
            if (fecNames.isEmpty())
            {
                // Shown instead of check boxes when only class designs are selected.
                new Label(fecs, SWT.NONE).setText("(none: only deploy units and instances have FECs)");
            }
            for (final String fec : fecNames)
            {
                final Button check = new Button(fecs, SWT.CHECK);
                check.setText(fec);
                check.addListener(SWT.Selection, e ->
                {
                    if (check.getSelection())
                    {
                        selectedFecs.add(fec);
                    }
                    else
                    {
                        selectedFecs.remove(fec);
                    }
                });
            }

            // The first CPU is preselected, so the page can finish without the user touching the
            // combo; with no CPU it keeps an error and stays incomplete.
            setControl(container);
            if (cpus.getItemCount() > 0)
            {
                cpus.select(0);
                cpu = cpus.getText();
            }
            else
            {
                setErrorMessage("No CPU can build the files.");
            }
            setPageComplete(cpu != null);
        }

        private List<FesaEntity> readEntities()
        {
            List<FesaEntity> entities = new ArrayList<FesaEntity>();
            for (IFile f : fesaFiles)
            {
                try
                {
                    // Reads the entity of each file; a file that fails to read is logged and
                    // skipped, so the result can be shorter than the selection or empty.
                    entities.add(new FesaDocument(f.getLocationURI()).read());
                }
                catch (FesaException e)
                {
                    LOGGER.error("Could not read " + f.getName(), e);
                }
            }
            return entities;
        }
    }
}
