/*
 * For each deploy-unit file, reads the document's name, asks the lab database manager for that
 * unit's instantiation definitions and shows one checkbox per definition inside a group titled
 * with the file name. Ticks go into a per-file list held in a map keyed by the file, which
 * getInstantiations reads. refreshInstances clears the map and rebuilds the widgets, so callers
 * must read ticks before refreshing. Before createControl it only clears the map, and
 * getInstantiations then returns null for every file.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Lists, per deploy unit, the instantiation units that the database of the current environment
 * holds for it, and lets the user tick those to take.
 */
public class InstantiationUnitSelectionPage extends WizardPage
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(InstantiationUnitSelectionPage.class
            .getName());

    private final List<IFile> deployUnitFiles;

    /**
     * LinkedHashMap keeps the files in the given order; each list is shared with the checkbox
     * listeners of that file's group, which add to it and remove from it in place.
     */
    private final Map<IFile, List<InstantiationDefinition>> selectedInstantiations = new LinkedHashMap<IFile, List<InstantiationDefinition>>();

    private Composite container;

    public InstantiationUnitSelectionPage(List<IFile> deployUnitFiles)
    {
        super("instantiationUnitSelection");
        setTitle("Instantiation units");
        setDescription("Select the instantiation units of each deploy unit.");
        this.deployUnitFiles = deployUnitFiles;
    }

    @Override
    public void createControl(Composite parent)
    {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        setControl(container);
        refreshInstances();
    }

    /**
     * Reads the instantiation units from the database again; the ticks are lost.
     */
    public void refreshInstances()
    {
        // Cleared before the container check, so stale ticks never survive a refresh, even one
        // made before the control exists.
        selectedInstantiations.clear();
        if (container == null)
        {
            return;
        }
        // Disposes the previous groups first, otherwise each refresh would append another full set
        // below the old one.
        for (Control child : container.getChildren())
        {
            child.dispose();
        }
        LabDataBaseManager dataBaseManager = ServiceLocator.getService(LabDataBaseManager.class);
        for (IFile f : deployUnitFiles)
        {
            final List<InstantiationDefinition> selected = new ArrayList<InstantiationDefinition>();
            // Put before reading, so a file whose read fails or which has no definitions still
            // maps to an empty list rather than null.
            selectedInstantiations.put(f, selected);
            Group group = new Group(container, SWT.NONE);
            group.setText(f.getName());
            group.setLayout(new GridLayout(1, false));
            group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

            List<InstantiationDefinition> definitions = null;
            try
            {
                // The document is parsed only for its name, which is what the database query
                // takes.
                definitions = dataBaseManager.getInstantiationDefinitions(new FesaDocument(f.getLocationURI()).read()
                        .getName());
            }
            catch (FesaException e)
            {
                LOGGER.error("Could not read " + f.getName(), e);
            }
            // A read failure leaves definitions null and is shown like an empty result: a label
            // instead of checkboxes.
            if (definitions == null || definitions.isEmpty())
            {
                new Label(group, SWT.NONE).setText("The database holds no instantiation unit of this deploy unit.");
                continue;
            }
            for (final InstantiationDefinition definition : definitions)
            {
                final Button check = new Button(group, SWT.CHECK);
                check.setText(definition.getServerName() + " on " + definition.getFecName());
                check.addListener(SWT.Selection, e ->
                {
                    if (check.getSelection())
                    {
                        selected.add(definition);
                    }
                    else
                    {
                        // Each checkbox adds or removes only its own definition; remove drops one
                        // entry equal to it.
                        selected.remove(definition);
                    }
                });
            }
        }
        // Lays out the container and all descendants so the newly created groups are sized on a
        // page that is already shown.
        container.layout(true, true);
    }

    /**
     * @return the instantiation units ticked for the deploy unit
     */
    public List<InstantiationDefinition> getInstantiations(IFile deployUnitFile)
    {
        return selectedInstantiations.get(deployUnitFile);
    }
}
