/*
 * Checks the names of all device elements in an instance file. It reports an ERROR for each name
 * that contains a character from a fixed set, and another for each name that contains "_new". A
 * single device can therefore produce two errors.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class LabDeviceInstanceNameRule implements ValidationRule
{
  private static final ILogger logger = LoggingManager.getLogger( LabDeviceInstanceNameRule.class.getName() );

  @Override
  public List<FesaDocumentError> execute( File projectPath, FesaEntity entity )
  {
    List<FesaDocumentError> errors = new LinkedList<>();
    try
    {
      // Check only the instance
      if (entity instanceof InstantiationClass)
      {

        // A character class, so one matching character anywhere in the name is enough. The leading
        // '-' and the non-leading '^' are literal, as are the euro and pound signs.
        String regEx = "[-^%*&$\u20AC\u00A3(){};:#@~?!'|]";
        Pattern pattern = Pattern.compile( regEx );
        ErrorLevel level = ErrorLevel.ERROR;

        List<Element> instanceElems = ( (InstantiationClass) entity ).getAllDeviceElements();
        for (Element instanceElement : instanceElems)
        {
          String name = instanceElement.getAttribute( "name" );

          Matcher matcher = pattern.matcher( name );
          // find() searches within the name rather than matching the whole name. For example,
          // "BEAM-1" is flagged for its '-'.
          boolean found = matcher.find();

          if (found)
          {
            String message = "Invalid character in device-instance name + " + name +
                ". Name must match regular expression pattern " + regEx;
            errors.add( new FesaDocumentError( level, message, -1, -1, XmlUtils.xPathFromNode( instanceElement ) ) );
          }

          // A plain substring test that is case-sensitive: "MAG_new1" is flagged, but "MAG_NEW" is
          // not.
          if (name.contains( "_new" ))
          {
            String message = "The device-instance name " + name + " contains '_new'.";
            errors.add( new FesaDocumentError( level, message, -1, -1, XmlUtils.xPathFromNode( instanceElement ) ) );
          }
        }
      }
    }
    catch (Exception e)
    {
      // Errors found before the exception are still returned.
      logger.error( "Could not apply device instance name rule: " + e.getMessage() );
    }
    return errors;
  }

  @Override
  public boolean fix( File projectFile, FesaEntity entity )
  {
    return false;
  }
}
