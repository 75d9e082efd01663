/*
 * Checks the state attribute of each device in an instance file, except global-instance elements,
 * and raises a WARNING for each mismatch. A device whose name lacks "GD_" must have state
 * "operational", and one whose name contains it must have state "expert". Names and states are
 * first gathered into two parallel lists and then checked together by position.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class LabDeviceStateCheckRule implements ValidationRule
{
  private static final ILogger logger = LoggingManager.getLogger( LabDeviceStateCheckRule.class.getName() );

  @Override
  public List<FesaDocumentError> execute( File projectPath, FesaEntity entity )
  {
    List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
    try
    {
      if (entity instanceof InstantiationClass)
      {
        InstantiationClass instance = (InstantiationClass) entity;
        ReleaseManager releaseManager = ServiceLocator.getService( ReleaseManager.class );

        // The level is always WARNING here and does not depend on the release environment.
        ErrorLevel level = ErrorLevel.WARNING;

        List<Element> devices = instance.getAllDeviceElements();
        List<String> deviceElementStates = new ArrayList<String>();
        List<String> deviceElementNames = new ArrayList<String>();

        for (Element device : devices)
        {
          String nameValue = device.getAttribute("name");
          String stateValue = device.getAttribute("state");
          // Global-instance elements are left out of both lists, but they are still traced in the
          // log below.
          if (!"global-instance".equals(device.getNodeName()))
          {
            // Both lists grow together, so each index pairs a state with its device name.
            deviceElementStates.add(stateValue);
            deviceElementNames.add(nameValue);
          }
          logger.trace("Device " + nameValue + " state: " + stateValue);
        }

        // A counter kept beside the loop reads the matching name at the same position.
        int i = 0;
        for (String stateValue : deviceElementStates)
        {
          String name = deviceElementNames.get(i);

          // A name without "GD_" must have state "operational". A name containing "GD_" anywhere,
          // e.g. "XGD_1", is flagged when its state is not "expert".
          if ((!name.contains("GD_")) && (!stateValue.equals("operational")))
          {
            String message = "Productive FESA device-instances: the device-instance state must be 'operational': " + name
                + ". Expert properties must not.";
            // No XPath is given, so the device is identified only by the name in the message.
            issues.add(new FesaDocumentError(level, message, -1, -1, null));
          }
          else if (name.contains("GD_") && !stateValue.equals("expert"))
          {
            String message = "Productive FESA device-instances: the global device-instance state must be 'expert': " +
                name + ". Expert properties must not.";
            issues.add( new FesaDocumentError( level, message, -1, -1, null ) );
          }

          i++;
        }

      }
    }
    catch (Exception e)
    {
      // Only the message is logged, and issues found so far are returned.
      logger.error( "Could not apply GSI device state attribute validation rule: " + e.getMessage() );
    }
    return issues;
  }

  /**
   * Returns false, so states are never corrected automatically.
   */
  @Override
  public boolean fix( File projectFile, FesaEntity entity )
  {
    return false;
  }
}
