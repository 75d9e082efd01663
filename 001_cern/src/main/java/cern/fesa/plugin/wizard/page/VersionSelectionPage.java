/*
 * Offers the installed FESA versions in a read-only combo, leaving out DEV versions unless asked,
 * plus one text box per class or deploy unit found among the files, holding its product version.
 * The versions list mirrors the combo rows, so a combo index picks a version. productVersions maps
 * each product name to its typed text and is edited in place by the text listeners. Every change
 * goes through updatePageComplete, which runs the static validate and sets the error, completeness
 * and warning. getProductVersions parses the texts again and getLowestFesaVersion rereads each
 * file on every call.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Selects a FESA version among those installed, and the product version (class or deploy-unit
 * version) of each class and deploy unit among the files.
 */
public class VersionSelectionPage extends WizardPage
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(VersionSelectionPage.class.getName());

    private final Version currentVersion;

    private final boolean includeDevVersions;

    private final List<IFile> fesaFiles;

    /**
     * Same order as the combo's items; filled only in createControl.
     */
    private final List<FwkVersion> versions = new ArrayList<FwkVersion>();

    /**
     * Null while no version is installed or selectable; validate reports that case as the error.
     */
    private FwkVersion fesaVersion;

    /** The version text of each product, by name, as typed. */
    private final Map<String, String> productVersions = new LinkedHashMap<String, String>();

    /**
     * @param currentVersion the version selected at first when it is installed, else the newest;
     *            may be null
     * @param includeDevVersions whether DEV versions are offered
     * @param fesaFiles the files whose products get versions; may be empty
     */
    public VersionSelectionPage(Version currentVersion, boolean includeDevVersions, List<IFile> fesaFiles)
    {
        super("fesaVersionSelection");
        setTitle("FESA version");
        setDescription(fesaFiles.isEmpty() ? "Select the FESA version."
                : "Select the FESA version and the product versions of the files.");
        this.currentVersion = currentVersion;
        this.includeDevVersions = includeDevVersions;
        this.fesaFiles = fesaFiles;
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        new Label(container, SWT.NONE).setText("FESA version:");
        final Combo versionCombo = new Combo(container, SWT.READ_ONLY);
        versionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        for (FwkVersion version : ServiceLocator.getService(VersionManager.class).getAvailableFesaVersions())
        {
            if (includeDevVersions || !version.isDev())
            {
                versions.add(version);
                versionCombo.add(version.toString());
            }
        }
        versionCombo.addListener(SWT.Selection, e -> selectVersion(versionCombo.getSelectionIndex()));

        readProductVersions();
        // The heading is shown only when at least one class or deploy unit was read.
        if (!productVersions.isEmpty())
        {
            Label products = new Label(container, SWT.NONE);
            products.setText("Product versions:");
            products.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        }
        for (final Map.Entry<String, String> product : productVersions.entrySet())
        {
            new Label(container, SWT.NONE).setText(product.getKey() + ":");
            final Text version = new Text(container, SWT.BORDER);
            version.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            version.setText(product.getValue());
            version.addModifyListener(e ->
            {
                // Writes through the map entry, so the LinkedHashMap keeps its order and key;
                // trimming lets "1.2.3 " be checked as "1.2.3".
                product.setValue(version.getText().trim());
                updatePageComplete();
            });
        }

        setControl(container);
        // The newest version (first) when the current one is not installed
        int index = Math.max(0, versions.indexOf(currentVersion));
        if (!versions.isEmpty())
        {
            versionCombo.select(index);
        }
        // Called even with no versions: index 0 is not below size 0, so fesaVersion becomes null
        // and the page shows the no-version error.
        selectVersion(index);
    }

    private void readProductVersions()
    {
        for (IFile f : fesaFiles)
        {
            FesaDocument document = new FesaDocument(f.getLocationURI());
            // Only class designs and deploy units contribute; other files are skipped without
            // being read.
            if (document.isDesignClass() || document.isDeployUnit())
            {
                try
                {
                    FesaEntity entity = document.read();
                    // putIfAbsent keeps the version from the first file when two files share a
                    // product name, so each name gets one text box.
                    productVersions.putIfAbsent(entity.getName(), entity.getVersion().toString());
                }
                catch (FesaException e)
                {
                    LOGGER.error("Could not read the version of " + f.getName(), e);
                }
            }
        }
    }

    private void selectVersion(int index)
    {
        fesaVersion = index < versions.size() ? versions.get(index) : null;
        updatePageComplete();
    }

    private void updatePageComplete()
    {
        String error = validate(fesaVersion, productVersions);
        setErrorMessage(error);
        setPageComplete(error == null);
        // error == null means fesaVersion is non-null here, since validate returns an error for
        // null; the warning replaces the message only on a valid selection.
        if (error == null && fesaVersion.getWarningMessage() != null)
        {
            setMessage(fesaVersion.getWarningMessage(), IMessageProvider.WARNING);
        }
        else
        {
            setMessage(null);
        }
    }

    /**
     * @return the error of the selection, or null when the page is complete
     */
    static String validate(Version fesaVersion, Map<String, String> productVersions)
    {
        // Checks the version first, then the products in map order, and returns only the first
        // failure: whichever text the Version constructor rejects first is quoted.
        if (fesaVersion == null)
        {
            return "No FESA version is installed.";
        }
        for (Map.Entry<String, String> product : productVersions.entrySet())
        {
            try
            {
                // Built only for its check; a FesaException from the constructor marks the text as
                // unusable.
                new Version(product.getValue());
            }
            catch (FesaException e)
            {
                return "The version of " + product.getKey() + " must be major.minor.tiny, not '" + product.getValue()
                        + "'.";
            }
        }
        return null;
    }

    public Version getFesaVersion()
    {
        return fesaVersion;
    }

    /**
     * @return the lowest FESA version of the files, or null when there are none
     */
    public Version getLowestFesaVersion() throws FesaException
    {
        Version lowest = null;
        for (IFile f : fesaFiles)
        {
            // Every file is read again here, and a read failure propagates as FesaException
            // instead of being logged as in readProductVersions.
            Version version = new FesaDocument(f.getLocationURI()).read().getFesaVersion();
            // With no files the loop never runs and null is returned.
            if (lowest == null || version.lowerThan(lowest))
            {
                lowest = version;
            }
        }
        return lowest;
    }

    /**
     * @return the version of each product, by name
     */
    public Map<String, Version> getProductVersions() throws FesaException
    {
        Map<String, Version> versionsByName = new LinkedHashMap<String, Version>();
        for (Map.Entry<String, String> product : productVersions.entrySet())
        {
            // The texts are parsed again, so the result reflects edits made up to this call.
            versionsByName.put(product.getKey(), new Version(product.getValue()));
        }
        return versionsByName;
    }
}
