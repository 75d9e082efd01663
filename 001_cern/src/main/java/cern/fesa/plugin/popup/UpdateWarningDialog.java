package cern.fesa.plugin.popup;

import cern.fesa.model.version.Version;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks the user to confirm before documents are migrated to another FESA version (a service).
 */
public class UpdateWarningDialog
{
    /**
     * May be called from any thread; the question is asked on the UI thread.
     *
     * @param lowestVersion the lowest FESA version among the documents
     * @return true when the user agrees to the update
     */
    public boolean openUpdateWarningDialog(final Shell shell, Version lowestVersion, Version targetVersion)
    {
        final String message = "The selected documents (lowest FESA version " + lowestVersion + ") will be migrated to FESA version "
                + targetVersion + ". The documents are rewritten and their code is generated again.\n\nContinue?";
        final boolean[] confirmed = new boolean[1];
        Display.getDefault().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                confirmed[0] = MessageDialog.openConfirm(shell, "FESA version update", message);
            }
        });
        return confirmed[0];
    }
}
