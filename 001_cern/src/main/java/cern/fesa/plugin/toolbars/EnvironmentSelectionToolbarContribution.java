/*
 * Builds a toolbar drop-down of four release environment names and keeps it in step with the
 * release manager. On a user choice it makes the matching environment current, adapts the GUI
 * settings to it, points the database manager at that environment's database, and logs the change.
 * The combo is held in a static field, so the static updateEnvironmentSelectionCombo can resync
 * the selection from the release manager's current environment without an instance. That method
 * works only after createControl has created and filled the combo.
 */
package cern.fesa.plugin.toolbars;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class EnvironmentSelectionToolbarContribution extends WorkbenchWindowControlContribution {
	  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(EnvironmentSelectionToolbarContribution.class.getName());
	/**
	 * Static, so every instance of this contribution writes the same field; it always refers to
	 * the combo created most recently, and the static update method acts on that one.
	 */
	private static Combo environmentSelection;
	
	@Override
	protected Control createControl(Composite parent) {
		 Composite container = new Composite(parent, SWT.NONE);
	        GridLayout containerLayout = new GridLayout(1, false);
	        // Zero outer margins and a top margin of -1 shift the combo one pixel up inside its
	        // container.
	        containerLayout.marginTop = -1;
	        containerLayout.marginHeight = 0;
	        containerLayout.marginWidth = 0;
	        container.setLayout(containerLayout);
	         
	        GridData comboData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
	        // Same width that computeWidth reports, so the reserved toolbar space and the combo
	        // agree.
	        comboData.widthHint = 200;
	 
	        environmentSelection = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
	        environmentSelection.setLayoutData(comboData);
	 
	        // Must run before updateEnvironmentSelectionCombo, which selects by position in the
	        // items added here.
	        initializeEnvironmentSelectionCombo();
	        
	        updateEnvironmentSelectionCombo();
	        environmentSelection.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String selection;
					// The combo is read-only and holds only the four names added in
					// initializeEnvironmentSelectionCombo; any other value falls back to
					// Development. The combo is the one that fired, whichever window it is in.
					switch (((Combo) e.widget).getText()) {
						case "Production":
							selection = "Production";

							break;
						case "inUse":
							selection = "inUse";

							break;
						case "Development":
							selection = "Development";

							break;
						case "Integration":
							selection = "Integration";

							break;
						default:
							selection = "Development";
						break;
					}
					
					
					ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
					ReleaseEnvironment environment = null;
					// Every environment is checked with no early exit, so if two share the
					// selected name the last one wins.
					for (ReleaseEnvironment r : releaseManager.getReleaseEnvironments()) {
						if(r.getName().equals(selection)) {
							environment = r;
						}
					}
					// The release manager is switched before the GUI and the database are adapted,
					// so both steps see the new environment.
					releaseManager.setCurrentReleaseEnvironment(environment);
					PluginUtils.adaptGUISettingsPerEnvironment(environment);
					DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
					dataBaseManager.setReleaseDatabase(environment.getDatabaseEnvironment());

					LOGGER.info("Release environment set to: " + environment.getName());
					
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
	 
	        return container;
	}
	@Override
    protected int computeWidth(Control control) {
        return 200;
    }
    /**
     * Adds the names in a fixed order, so Development is index 0, Integration 1, inUse 2 and
     * Production 3; updateEnvironmentSelectionCombo relies on these positions.
     */
    protected void initializeEnvironmentSelectionCombo() {
    	environmentSelection.add("Development");
        environmentSelection.add("Integration");
        environmentSelection.add("inUse");
        environmentSelection.add("Production");
        environmentSelection.setToolTipText(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
    }
    
    /**
     * Maps the current environment's name to its combo index; for example a current environment
     * named "inUse" selects index 2, the third item. Any name outside the four falls back to index
     * 0, Development.
     */
    public static void updateEnvironmentSelectionCombo() {
    	ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
    	 
    	ReleaseEnvironment currentEnvironment = releaseManager.getCurrentReleaseEnvironment();
    	switch (currentEnvironment.getName()) {
		case "Production":
			environmentSelection.select(3);
			break;
		case "inUse":
			environmentSelection.select(2);
			break;
		case "Development":
			environmentSelection.select(0);
			break;
		case "Integration":
			environmentSelection.select(1);
			break;
		default:
			environmentSelection.select(0);
		}

    }

}
