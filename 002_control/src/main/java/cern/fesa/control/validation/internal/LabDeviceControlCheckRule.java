/*
 * Checks that a class design defines the custom type DEVICE_CONTROL with exactly the symbols
 * REMOTE and LOCAL. The severity depends on the current release environment from ReleaseManager.
 * It is ERROR for "Production" or "inUse", or when the lab parameter makes development validate
 * like operation, and WARNING otherwise. Each DEVICE_CONTROL type is checked on its own. The
 * absence of any such type is reported once, after all custom types have been scanned.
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

public class LabDeviceControlCheckRule implements ValidationRule
{
  private static final ILogger logger = LoggingManager.getLogger( LabDeviceControlCheckRule.class.getName() );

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
        // The environment name is compared by exact, case-sensitive string equality.
        String state = releaseManager.getCurrentReleaseEnvironment().getName();

        ErrorLevel level = ErrorLevel.WARNING;
        if (state.equals( "Production" ) || state.equals( "inUse" ) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL)
        {
          level = ErrorLevel.ERROR;
        }

        // Every custom type name is gathered so that the existence check after the loop can run
        // once over the whole design.
        List<String> customTypeElementNames = new ArrayList<String>();
        List<Element> customTypeElements = design.getCustomTypeElements();

        for (Element customTypeElement : customTypeElements)
        {
          String customTypeElementName = customTypeElement.getAttribute( "name" );
          customTypeElementNames.add( customTypeElementName );
          // If several custom types are named DEVICE_CONTROL, each is checked and can raise its
          // own issue.
          if (customTypeElementName.equals( "DEVICE_CONTROL" ))
          {
            // Check the DEVICE_CONTROL custom type
            List<String> allowedSymbolNames = new ArrayList<String>();
            allowedSymbolNames.add( "REMOTE" );
            allowedSymbolNames.add( "LOCAL" );

            // A DEVICE_CONTROL with no child nodes skips the symbol check and raises no issue
            // here.
            if (customTypeElement.hasChildNodes())
            {
              NodeList nl = customTypeElement.getChildNodes();

              // Counts child elements whose symbol is REMOTE or LOCAL. Any total other than exactly
              // 2, or a symbol of the two missing, raises the issue.
              int nofAllowedSymbolNames = 0;
              List<String> symbols = new ArrayList<String>();
              for (int i = 0; i < nl.getLength(); i++)
              {
                final Node n = nl.item( i );
                // Text and comment nodes, and elements without attributes, are not counted.
                if (n instanceof Element && n.hasAttributes())
                {
                  String symbol = ( (Element) n ).getAttribute( "symbol" );
                  if (allowedSymbolNames.contains( symbol ))
                  {
                    ++nofAllowedSymbolNames;
                    symbols.add( symbol );
                  }
                }
              }

              // Example: REMOTE, REMOTE gives a count of 2 but lacks LOCAL, so it is reported.
              // REMOTE, LOCAL, LOCAL gives 3 and is reported. REMOTE, LOCAL plus an item with
              // another symbol gives 2 and passes.
              if (nofAllowedSymbolNames != 2 || !symbols.containsAll( allowedSymbolNames ))
              {
                String message = "Operational class designs: the DEVICE_CONTROL must contain the symbols REMOTE, LOCAL once.";
                issues.add( new FesaDocumentError( level, message, -1, -1, XmlUtils.xPathFromNode( customTypeElement ) ) );
              }
            }
          }
        }

        if (!customTypeElementNames.contains( "DEVICE_CONTROL" ))
        {
          String message = "Operational class designs: the custom type DEVICE_CONTROL must exist in the design.";
          // The XPath is null because there is no element to point at.
          issues.add( new FesaDocumentError( level, message, -1, -1, null ) );
        }
      }
    }
    catch (Exception e)
    {
      // On an exception, the issues found so far are returned and only the message is logged.
      logger.error( "Could not apply GSI device control item validation rule: " + e.getMessage() );
    }
    return issues;
  }

  /**
   * Returns false, so nothing is repaired automatically.
   */
  @Override
  public boolean fix( File projectFile, FesaEntity entity )
  {
    return false;
  }
}
