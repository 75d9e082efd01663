/*
 * Checks that a class design defines the custom type DEVICE_POWER_STATE with six items carrying
 * the symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN and POWER_UP. The severity is ERROR when the
 * release environment is "Production" or "inUse", or when the lab parameter makes development
 * validate like operation, and WARNING otherwise. For each DEVICE_POWER_STATE type, two counters
 * are compared against six. A missing type is reported once after all custom types are scanned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabDevicePowerStateCheckRule implements ValidationRule
{

  private static final ILogger logger = LoggingManager.getLogger( LabDevicePowerStateCheckRule.class.getName() );

  @Override
  public List<FesaDocumentError> execute( File projectPath, FesaEntity entity )
  {
    List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
    try
    {
      if (entity instanceof DesignClass)
      {
        DesignClass design = (DesignClass) entity;

        ReleaseManager releaseManager = ServiceLocator.getService( ReleaseManager.class );
        String state = releaseManager.getCurrentReleaseEnvironment().getName();

        ErrorLevel level = ErrorLevel.WARNING;
        if (state.equals( "Production" ) || state.equals( "inUse" ) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL)
        {
          level = ErrorLevel.ERROR;
        }

        List<String> customTypeElementNames = new ArrayList<String>();
        List<Element> customTypeElements = design.getCustomTypeElements();

        for (Element customTypeElement : customTypeElements)
        {
          // Every custom type name is recorded for the existence check after the loop.
          String customTypeElementName = customTypeElement.getAttribute( "name" );
          customTypeElementNames.add( customTypeElementName );

          if (customTypeElementName.equals( "DEVICE_POWER_STATE" ))
          {
            // Check the DEVICE_POWER_STATE custom type
            List<String> allowedSymbolNames = new ArrayList<String>();
            allowedSymbolNames.add( "UNKNOWN" );
            allowedSymbolNames.add( "ON" );
            allowedSymbolNames.add( "OFF" );
            allowedSymbolNames.add( "STANDBY" );
            allowedSymbolNames.add( "POWER_DOWN" );
            allowedSymbolNames.add( "POWER_UP" );

            // Both counters start at zero per type. A type with no child nodes therefore fails
            // both comparisons below.
            int nofItems = 0;
            int nofAllowedSymbolNames = 0;
            if (customTypeElement.hasChildNodes())
            {
              NodeList nl = customTypeElement.getChildNodes();

              for (int i = 0; i < nl.getLength(); i++)
              {
                final Node n = nl.item( i );
                // Every element child counts as an item, whatever its attributes.
                if (n instanceof Element)
                {
                  ++nofItems;
                  if (n.hasAttributes())
                  {
                    String symbol = ( (Element) n ).getAttribute( "symbol" );
                    // Each matching element adds one, so a repeated allowed symbol is counted
                    // again. The comparison below is against a total, not against distinct
                    // symbols.
                    if (allowedSymbolNames.contains( symbol ))
                    {
                      ++nofAllowedSymbolNames;
                    }
                  }
                }
              }
            }

            if (nofItems < 6)
            {
              // The item-count message is added only while this rule has recorded no issue yet in
              // the current run.
              if (issues.isEmpty())
              {
                String message = "Operational class designs: the DEVICE_POWER_STATE must have six items (UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP).";
                issues.add( new FesaDocumentError( level, message, -1, -1, XmlUtils.xPathFromNode( customTypeElement ) ) );
              }
            }
            // Example: five items ON, OFF, STANDBY, POWER_DOWN and POWER_UP give a count of 5 and
            // are reported. Adding a seventh item with an allowed symbol gives 7 and is also
            // reported.
            if (nofAllowedSymbolNames != 6)
            {
              String message = "Operational class designs: the DEVICE_POWER_STATE must contain the symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP once.";
              issues.add( new FesaDocumentError( level, message, -1, -1, XmlUtils.xPathFromNode( customTypeElement ) ) );
            }
          }
        }

        if (!customTypeElementNames.contains( "DEVICE_POWER_STATE" ))
        {
          String message = "Operational class designs: the custom type DEVICE_POWER_STATE must exist in the design.";
          // The XPath is null because no element exists to point at.
          issues.add( new FesaDocumentError( level, message, -1, -1, null ) );
        }
      }
    }
    catch (Exception e)
    {
      // Issues gathered before the exception are returned, and only the message is logged.
      logger.error( "Could not apply GSI device status state item validation rule: " + e.getMessage() );
    }
    return issues;
  }

  /**
   * Returns false, so this rule never repairs the design.
   */
  @Override
  public boolean fix( File projectFile, FesaEntity entity )
  {
    return false;
  }
}
