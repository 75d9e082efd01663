/*
 * Creates an FEC folder and an instance file for a deploy unit. InstancePage keeps the FEC name,
 * the FEC configuration, the instance name and the base instance in its fields, updated by widget
 * listeners. validate reruns checkInput whenever one of the two names is edited. performFinish
 * copies these values and runs the creation on a worker thread that cannot be canceled. That work
 * creates the FEC, synchronizes the deploy unit if the FEC's instance schema is missing, creates
 * the instance and refreshes the project. Back on the UI thread, the new file is opened in an
 * editor, and any failure, recorded under the deploy-unit file, is reported by computeReturnCode.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates, for a deploy unit, an FEC folder src/test/&lt;FEC&gt; (new, with its timing file, or one
 * that exists) and an instance file &lt;name&gt;.instance in it, copied from a base instance or made
 * from the FEC's instance schema.
 */
public class CreateInstanceWizard extends FesaFilesWizard
{
    /** FEC and instance names: letters, digits, '_' and '-', starting with a letter or digit. */
    static final String NAME_FORMAT = "[A-Za-z0-9][A-Za-z0-9_-]*";

    /**
     * The schema checked for is <project>/generated/xml/<FEC><suffix>; FEC "fec01" gives
     * generated/xml/fec01-InstantiationSchemaFEC.xsd.
     */
    private static final String INSTANCE_SCHEMA_SUFFIX = "-InstantiationSchemaFEC.xsd";

    /**
     * The same service supplies the configuration choices on the page and creates the FEC and
     * instance in performFinish.
     */
    private final InstantiationManager instantiationManager = ServiceLocator.getService(InstantiationManager.class);

    private InstancePage instancePage;

    /**
     * @param fesaFiles the deploy-unit file, alone
     */
    public CreateInstanceWizard(List<IFile> fesaFiles)
    {
        super(fesaFiles);
    }

    @Override
    public void addPages()
    {
        // Only the first file is read: the deploy unit that the instance is created for.
        instancePage = new InstancePage(new FesaDocument(fesaFiles.get(0).getLocationURI()));
        addPage(instancePage);
    }

    @Override
    public boolean performFinish()
    {
        // The page values are read here on the UI thread, before the work moves to the worker
        // thread.
        final IFile deployUnitFile = fesaFiles.get(0);
        final FesaDocument deployUnit = instancePage.deployUnit;
        final String fecName = instancePage.fecName;
        final Map<String, String> fecConfigs = instancePage.fecConfigs;
        final String instanceName = instancePage.instanceName;
        final FesaDocument baseInstance = instancePage.baseInstance;
        // The worker adds the created file here, and the UI thread reads the list only after run
        // has returned. The add is the last step of the work, so the list is empty whenever any
        // step failed.
        final List<IFile> created = new ArrayList<IFile>();
        try
        {
            // fork=true runs the lambda on a worker thread while run blocks here. cancelable=false
            // disables the monitor's cancel button.
            getContainer().run(true, false, monitor ->
            {
                try
                {
                    File fecFolder = instantiationManager.createFec(deployUnit, fecName, fecConfigs);
                    // A new instance is made from the FEC's schema, which synchronizing the deploy
                    // unit generates.
                    if (!new File(deployUnit.getProjectPath(), "generated" + File.separator + "xml" + File.separator
                            + fecName + INSTANCE_SCHEMA_SUFFIX).exists())
                    {
                        // Synchronizing generates the missing schema and uses the same monitor as
                        // the rest of the work.
                        new SynchronizationJob(fesaFiles).runInWorkspace(monitor);
                    }
                    FesaDocument instance = instantiationManager.createInstance(deployUnit, fecFolder, instanceName,
                            baseInstance);
                    // The files were written outside the workspace API, so the refresh lets
                    // getInstanceFile resolve them as workspace files.
                    deployUnitFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
                    created.add(PluginUtils.getInstanceFile(deployUnitFile.getProject().getName(), fecName,
                            instance.getName()));
                }
                catch (FesaException | CoreException e)
                {
                    // The runnable may throw only InvocationTargetException or
                    // InterruptedException, so checked errors are wrapped here and unwrapped
                    // below.
                    throw new InvocationTargetException(e);
                }
            });
        }
        catch (InvocationTargetException e)
        {
            // The single failure is keyed by the deploy-unit file, so the report reads "1 of 1
            // file(s) failed."
            failures.put(deployUnitFile, (Exception) e.getCause());
        }
        catch (InterruptedException e)
        {
            failures.put(deployUnitFile, e);
        }
        for (IFile instance : created)
        {
            PluginUtils.openInEditor(instance, FileType.INSTANCE_FILE);
        }
        // computeReturnCode returns true, so the wizard closes even when the creation failed.
        return computeReturnCode();
    }

    /**
     * @return the error of the input, or null when the instance can be created
     */
    static String checkInput(File deployUnitProject, String fecName, String instanceName)
    {
        // The FEC name is checked first, and the instance name only if the FEC name passes. For
        // FEC "fec01" and instance "dev", the file checked is src/test/fec01/dev plus
        // FesaDocument.INSTANTIATION_EXTENSION.
        String error = checkName("FEC name", fecName);
        if (error == null)
        {
            error = checkName("Instance name", instanceName);
        }
        // An existing FEC is accepted; only an instance of the same name already in that FEC is
        // rejected.
        if (error == null && new File(deployUnitProject, "src" + File.separator + "test" + File.separator + fecName
                + File.separator + instanceName + FesaDocument.INSTANTIATION_EXTENSION).exists())
        {
            error = "FEC " + fecName + " has an instance " + instanceName + " already.";
        }
        return error;
    }

    private static String checkName(String label, String name)
    {
        if (name.isEmpty())
        {
            return Messages.getError(ErrorMessage.NAME_EMPTY, label);
        }
        // Against NAME_FORMAT, "fec-01" passes while "_fec" and "-a" fail on their first
        // character.
        if (!name.matches(NAME_FORMAT))
        {
            return Messages.getError(ErrorMessage.NAME_INCORRECT, label, NAME_FORMAT);
        }
        return null;
    }

    /**
     * The FEC (one of the deploy unit's or a new one), the configuration of a new FEC, the instance
     * name and the optional base instance.
     */
    private class InstancePage extends WizardPage
    {
        private static final String NO_BASE = "(none: made from the schema)";

        private final FesaDocument deployUnit;

        /**
         * Both names start empty, so the first edit of either one reports the other as empty until
         * it is filled.
         */
        private String fecName = "";

        /**
         * The map holds each configuration combo's shown value from the moment the combo is
         * created. The first choice is therefore passed along even if the user never touches the
         * combo. The LinkedHashMap keeps the keys in the order the combos were built.
         */
        private final Map<String, String> fecConfigs = new LinkedHashMap<String, String>();

        private String instanceName = "";

        private FesaDocument baseInstance;

        InstancePage(FesaDocument deployUnit)
        {
            super("instance");
            setTitle("FEC and instance");
            setDescription("Create an instance of " + deployUnit.getName()
                    + " on an FEC. The configuration applies to a new FEC only.");
            this.deployUnit = deployUnit;
        }

        @Override
        public void createControl(Composite parent)
        {
            File project = deployUnit.getProjectPath();
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(new GridLayout(2, false));

            new Label(container, SWT.NONE).setText("FEC name:");
            // The combo is editable: the user can pick an FEC the project has or type a new name.
            final Combo fec = new Combo(container, SWT.DROP_DOWN);
            fec.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            for (String existing : DeployUnitProjectLocator.getFecsInstances(project).keySet())
            {
                fec.add(existing);
            }
            fec.addModifyListener(e ->
            {
                fecName = fec.getText().trim();
                validate();
            });

            for (Map.Entry<String, String[]> config : instantiationManager.getFecConfigs().entrySet())
            {
                final String key = config.getKey();
                new Label(container, SWT.NONE).setText(key + ":");
                final Combo choices = new Combo(container, SWT.READ_ONLY);
                choices.setItems(config.getValue());
                choices.select(0);
                fecConfigs.put(key, choices.getText());
                choices.addListener(SWT.Selection, e -> fecConfigs.put(key, choices.getText()));
            }

            new Label(container, SWT.NONE).setText("Instance name:");
            final Text instance = new Text(container, SWT.BORDER);
            instance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            instance.addModifyListener(e ->
            {
                instanceName = instance.getText().trim();
                validate();
            });

            new Label(container, SWT.NONE).setText("Base instance:");
            final Combo base = new Combo(container, SWT.READ_ONLY);
            base.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            base.add(NO_BASE);
            final List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(project);
            for (FesaDocument existing : instances)
            {
                // Items are labeled folder/name. Combo index i+1 stands for instances.get(i),
                // because index 0 is NO_BASE.
                base.add(existing.getParentFile().getName() + "/" + existing.getName());
            }
            base.select(0);
            // Index 0 maps to null, meaning the instance is made from the schema. Index 2, for
            // example, maps to instances.get(1).
            base.addListener(SWT.Selection, e -> baseInstance = base.getSelectionIndex() == 0 ? null : instances
                    .get(base.getSelectionIndex() - 1));

            setControl(container);
            // The page starts incomplete because both names are empty.
            setPageComplete(false);
        }

        private void validate()
        {
            // Only name edits call validate; the configuration and base-instance choices never
            // affect completeness.
            String error = checkInput(deployUnit.getProjectPath(), fecName, instanceName);
            setErrorMessage(error);
            setPageComplete(error == null);
        }
    }
}
