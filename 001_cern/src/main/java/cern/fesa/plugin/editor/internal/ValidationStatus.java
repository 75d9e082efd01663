/*
 * Shows a status-line icon for the highest marker severity on the file of a FesaEditor, as valid,
 * warning or invalid. createControl takes the active editor's file, shows the valid icon,
 * registers this object as a workspace resource-change listener and a part listener on the active
 * page, then calls update once. After that, a FesaEditor becoming visible replaces the tracked
 * file, and any resource change that carries marker deltas triggers update. update recomputes the
 * severity and swaps the image only when the severity has changed. dispose removes both listeners
 * and frees the label and its image.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.FesaEditor;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Class used by the status line to denote invalid documents
 * 
 */
@SuppressWarnings("restriction")
public class ValidationStatus extends WorkbenchWindowControlContribution implements IResourceChangeListener {

  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ValidationStatus.class.getName());

  /**
   * Passed to the superclass constructor as this contribution's id.
   */
  public static final String ID = "cern.fesa.plugin.statusline.validation";

  /**
   * Severity of the icon currently shown; it starts at INFO to match the valid image that
   * createControl sets, so the first update only swaps the image if markers raise the level.
   */
  private int severity = IMarker.SEVERITY_INFO;
  private Label image = null;
  /**
   * Null when the part is not a FesaEditor with a file input, in which case update does nothing.
   */
  private IFile file;
  /** The page the part listener was added to, and is removed from at dispose. */
  private IWorkbenchPage page;

  private IPartListener2 partListener = new CustomPartListener();

  public ValidationStatus() {
    super(ID);
  }

  @Override
  protected Control createControl(Composite parent) {
    image = new Label(parent, SWT.NONE);
    image.setImage(UIPreferences.VALID_DOC.createImage());

    // Kept so dispose removes the listener from the same page it was added to.
    page = this.getWorkbenchWindow().getActivePage();
    IEditorPart part = page.getActiveEditor();

    // May be null, for example when no FesaEditor is active.
    file = getActiveFile(part);
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    page.addPartListener(partListener);
    // Brings the icon in line with any markers the file already has.
    update();
    return image;
  }

  @Override
  public void dispose() {
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    page.removePartListener(partListener);
    // Each image here comes from createImage, and an SWT Label does not free the image it shows,
    // so it is disposed explicitly.
    image.getImage().dispose();
    image.dispose();
    super.dispose();
  }

  /**
   * Updates the image based on the presence of IMarkers of the selected file.
   */
  public void update() {
    // Check if the current status is not already disposed (e.g. application closing)
    // This check is needed to avoid the condition when the file is already closing, but the update is called
    if (!image.isDisposed() && file != null && file.exists()) {
      // With no markers the result stays INFO. With one WARNING marker and one ERROR marker the
      // loop ends at ERROR, the highest value.
      int newSeverity = IMarker.SEVERITY_INFO;
      try {
        // A null type with DEPTH_ZERO returns markers of every type on this file only.
        IMarker[] markers = file.findMarkers(null, false, IResource.DEPTH_ZERO);
        for (IMarker m : markers) {
          // A marker with no severity attribute counts as INFO.
          int markerSeverity = m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
          if (newSeverity < markerSeverity) {
            newSeverity = markerSeverity;
          }
        }
      } catch (CoreException e) {
        // If findMarkers fails, newSeverity stays INFO, so the valid icon is shown.
        LOGGER.error("Could not get markers for file {}", file.getName());
      }
      // The field is updated at once, and the runnable reads it when it runs.
      if (severity != newSeverity) {
        severity = newSeverity;
        // Resource-change callbacks can arrive off the UI thread, and SWT widgets may only be
        // touched on the display thread, so the swap is queued there.
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            // The image replaced is disposed, as each one is created anew.
            Image oldImage = image.getImage();
            if (severity == IMarker.SEVERITY_INFO) {
              image.setImage(UIPreferences.VALID_DOC.createImage());
            } else if (severity == IMarker.SEVERITY_WARNING) {
              image.setImage(UIPreferences.WARNING_DOC.createImage());
            } else if (severity == IMarker.SEVERITY_ERROR) {
              image.setImage(UIPreferences.INVALID_DOC.createImage());
            }
            oldImage.dispose();
          }
        });
      }

    }
  }

  /**
   * Gets called if a resource has changed
   * 
   * @param event
   *          the event
   */
  public void resourceChanged(IResourceChangeEvent event) {
    /* Only marker changes affect the shown status */
    if (event.findMarkerDeltas(null, true).length != 0) {
      update();
    }
  }

  private IFile getActiveFile(IWorkbenchPart part) {
    if (part instanceof FesaEditor) {
      FesaEditor editor = (FesaEditor) part;
      IEditorInput editorInput = editor.getEditorInput();
      if (editorInput instanceof IFileEditorInput) {
        IFileEditorInput fInput = (IFileEditorInput) editorInput;
        return fInput.getFile();
      }
    }
    // Any other part or input yields no file.
    return null;
  }

  /**
   * Only partVisible acts; every other callback is empty.
   */
  private class CustomPartListener implements IPartListener2 {

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
     */
    public void partVisible(IWorkbenchPartReference partRef) {
      // Passing false means a part that has not been created yet is not restored. The null that
      // comes back fails the instanceof check.
      IWorkbenchPart part = partRef.getPart(false);
      if (part instanceof FesaEditor) {
        FesaEditor editor = (FesaEditor) part;

        IEditorInput editorInput = editor.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
          IFileEditorInput fInput = (IFileEditorInput) editorInput;
          // Other parts becoming visible leave the previously tracked file in place.
          file = fInput.getFile();
          update();
        }
      }
    }

    public void partOpened(IWorkbenchPartReference partRef) {
    }

    public void partInputChanged(IWorkbenchPartReference partRef) {
    }

    public void partHidden(IWorkbenchPartReference partRef) {
    }

    public void partDeactivated(IWorkbenchPartReference partRef) {
    }

    public void partClosed(IWorkbenchPartReference partRef) {
    }

    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    public void partActivated(IWorkbenchPartReference partRef) {
    }

  }
}
