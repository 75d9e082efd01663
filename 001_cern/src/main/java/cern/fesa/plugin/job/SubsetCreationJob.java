/*
 * Creates subset documents for each file in the list that passes validation. The synchronizer is
 * picked by the FESA version read from the document, and it writes the subsets; the whole project
 * is then refreshed so they appear in the workspace. Invalid files and exceptions are recorded in
 * failures without stopping the loop, and computeReturnStatus turns them into the result.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;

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

/**
 * Generates the subset documents of the valid class designs and deploy units, with the
 * synchronizer of their FESA version, into the subset folder of their project.
 */
public class SubsetCreationJob extends ValidationJob
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(SubsetCreationJob.class.getName());

    private static final String JOB_NAME = "FESA subset creation job";

    public SubsetCreationJob(List<IFile> fesaFiles)
    {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
    {
        // Each file gets two units, one for the validation child monitor and one for the worked(1)
        // at the end of its pass.
        SubMonitor progress = SubMonitor.convert(monitor, getName(), fesaFiles.size() * 2);
        for (IFile f : fesaFiles)
        {
            try
            {
                FesaDocument d = new FesaDocument(f.getLocationURI());
                if (isValid(f, d, progress.newChild(1)))
                {
                    progress.subTask("Creating the subsets of " + f.getName());
                    // The document is read here only for its FESA version; synchronizeSubsets is
                    // given the document itself.
                    List<FesaDocument> subsets = SynchronizerFactory.getInstance().getSynchronizer(d.read().getFesaVersion()).synchronizeSubsets(d);
                    // A null result is logged rather than treated as a failure, because it means
                    // the file defines no subset.
                    if (subsets == null)
                    {
                        LOGGER.info("{} defines no subset.", f.getName());
                    }
                    else
                    {
                        LOGGER.info("{} subset document(s) created for {}.", subsets.size(), f.getName());
                    }
                    // The subsets go into a folder of the project, so the refresh covers the whole
                    // project at full depth.
                    f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                }
                else
                {
                    failures.put(f, invalidDocumentException(f));
                }
            }
            catch (Exception e)
            {
                failures.put(f, e);
            }
            progress.worked(1);
        }
        return computeReturnStatus();
    }

    @Override
    protected ISchedulingRule createJobRule()
    {
        return fesaProjectRule();
    }
}
