/*
 * Checks that a class design defines the custom type DEVICE_POWER and that it has items with the
 * symbols ON and OFF. The severity is chosen from the current release environment name. It is
 * ERROR for "Production" or "inUse", or when the lab parameter treats development like operation,
 * and WARNING otherwise. Custom type names are gathered while scanning, so the existence check
 * after the loop reports a missing DEVICE_POWER once.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabDevicePowerCheckRule implements ValidationRule
{

  private static final ILogger logger = LoggingManager.getLogger( LabDevicePowerCheckRule.class.getName() );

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
        // These are exact string matches, so an environment with another name or case falls back
        // to WARNING.
        if (state.equals( "Production" ) || state.equals( "inUse" ) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL)
        {
          level = ErrorLevel.ERROR;
        }

        // Filled for every custom type, not only DEVICE_POWER, for the existence test after the
        // loop.
        List<String> customTypeElementNames = new ArrayList<String>();
        List<Element> customTypeElements = design.getCustomTypeElements();

        for (Element customTypeElement : customTypeElements)
        {
          String customTypeElementName = customTypeElement.getAttribute( "name" );
          customTypeElementNames.add( customTypeElementName );

          // Each custom type named DEVICE_POWER is checked separately.
          if (customTypeElementName.equals( "DEVICE_POWER" ))
          {
            // Check the DEVICE_POWER custom type

            if (customTypeElement.hasChildNodes())
            {
              NodeList nl = customTypeElement.getChildNodes();
              List<String> symbols = new ArrayList<String>();
              for (int i = 0; i < nl.getLength(); i++)
              {
                final Node n = nl.item( i );
                if (n instanceof Element && n.hasAttributes())
                {
                  // The symbol is read as a named attribute, so elements without a symbol
                  // attribute add nothing. Duplicate symbols are kept in the list.
                  NamedNodeMap nm = n.getAttributes();
                  Node symbolAttr = nm.getNamedItem( "symbol" );
                  if (symbolAttr != null)
                  {
                    // Example: items ON, OFF and STANDBY pass, while items ON and ON are reported
                    // for lacking OFF.
                    symbols.add( symbolAttr.getNodeValue() );
                  }
                }
              }

              // Needs both ON and OFF. Items with other symbols are allowed, and a DEVICE_POWER
              // with no child nodes is not checked here.
              if (!symbols.contains( "ON" ) || !symbols.contains( "OFF" ))
              {
                String message = "Operational class designs: the custom type DEVICE_POWER must have items named ON and OFF at least.";
                issues.add( new FesaDocumentError( level, message, -1, -1, XmlUtils.xPathFromNode( customTypeElement ) ) );
              }
            }
          }
        }

        if (!customTypeElementNames.contains( "DEVICE_POWER" ))
        {
          String message = "Operational class designs: the custom type DEVICE_POWER must exist in the design.";
          // There is no element to locate, so the XPath is null.
          issues.add( new FesaDocumentError( level, message, -1, -1, null ) );
        }
      }
    }
    catch (Exception e)
    {
      // Only the message is logged, and issues collected so far are returned.
      logger.error( "Could not apply GSI device status item validation rule: " + e.getMessage() );
    }
    return issues;
  }

  /**
   * Returns false, so no automatic repair exists for this rule.
   */
  @Override
  public boolean fix( File projectFile, FesaEntity entity )
  {
    return false;
  }
}
