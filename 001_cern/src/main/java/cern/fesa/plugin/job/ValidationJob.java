package cern.fesa.plugin.job;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.Activator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * Validates FESA files and shows the problems found as markers on them. Subclasses do their work on
 * the valid files, record each file's error in failures, and return computeReturnStatus().
 */
public class ValidationJob extends WorkspaceJob
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ValidationJob.class.getName());

    private static final String JOB_NAME = "FESA validation job";

    /** Type of the markers written by the validation (a problem marker). */
    public static final String MARKER_TYPE = Activator.PLUGIN_ID + ".validationProblem";

    protected final List<IFile> fesaFiles;

    /** The error of each file that failed, in the order of the files. */
    protected final Map<IFile, Exception> failures = new LinkedHashMap<IFile, Exception>();

    public ValidationJob(List<IFile> fesaFiles)
    {
        this(JOB_NAME, fesaFiles);
    }

    public ValidationJob(String jobName, List<IFile> fesaFiles)
    {
        super(jobName);
        // Assigned before createJobRule, which the subclasses build from the files.
        this.fesaFiles = fesaFiles;
        setRule(createJobRule());
    }

    /**
     * Validates every file; the invalid ones are failures.
     */
    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
    {
        SubMonitor progress = SubMonitor.convert(monitor, getName(), fesaFiles.size());
        for (IFile f : fesaFiles)
        {
            try
            {
                if (!isValid(f, new FesaDocument(f.getLocationURI()), progress.newChild(1)))
                {
                    failures.put(f, invalidDocumentException(f));
                }
            }
            catch (Exception e)
            {
                failures.put(f, e);
            }
        }
        return computeReturnStatus();
    }

    /**
     * Runs the validator on the document and replaces the file's validation markers by one marker
     * per problem found.
     *
     * @return false when a problem is an error
     */
    protected boolean isValid(IFile file, FesaDocument doc, IProgressMonitor monitor) throws FesaException, CoreException
    {
        monitor.subTask("Validating " + file.getName());
        List<FesaDocumentError> errors = new Validator().validate(doc, false);

        file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
        for (FesaDocumentError error : errors)
        {
            IMarker marker = file.createMarker(MARKER_TYPE);
            marker.setAttribute(IMarker.MESSAGE, error.getXpath() == null ? error.getMessage() : error.getMessage() + " (" + error.getXpath() + ")");
            marker.setAttribute(IMarker.SEVERITY, error.getLevel() == FesaDocumentError.ErrorLevel.WARNING ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR);
            if (error.getLine() > 0)
            {
                marker.setAttribute(IMarker.LINE_NUMBER, error.getLine());
            }
        }

        if (Validator.containsError(errors))
        {
            LOGGER.error("{} is not valid: {} problem(s), see the Problems view.", file.getName(), errors.size());
            return false;
        }
        return true;
    }

    /**
     * The failure of a file that is not valid; its problems are on the file as markers.
     */
    protected Exception invalidDocumentException(IFile file)
    {
        return new FesaException("The document is not valid. See its problems in the Problems view.");
    }

    /**
     * OK without failures, otherwise an error holding one entry per failed file.
     */
    protected IStatus computeReturnStatus()
    {
        if (failures.isEmpty())
        {
            return Status.OK_STATUS;
        }
        List<IStatus> children = new ArrayList<IStatus>();
        for (Map.Entry<IFile, Exception> failure : failures.entrySet())
        {
            children.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID, failure.getKey().getName() + ": " + failure.getValue().getMessage(), failure.getValue()));
        }
        return new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR, children.toArray(new IStatus[children.size()]),
                getName() + " failed for " + failures.size() + " of " + fesaFiles.size() + " file(s).", null);
    }

    /**
     * The files themselves; jobs that refresh their projects use fesaProjectRule().
     */
    protected ISchedulingRule createJobRule()
    {
        return MultiRule.combine(fesaFiles.toArray(new ISchedulingRule[fesaFiles.size()]));
    }

    /**
     * The projects of the files.
     */
    protected ISchedulingRule fesaProjectRule()
    {
        List<ISchedulingRule> projects = new ArrayList<ISchedulingRule>();
        for (IFile f : fesaFiles)
        {
            projects.add(f.getProject());
        }
        return MultiRule.combine(projects.toArray(new ISchedulingRule[projects.size()]));
    }
}
