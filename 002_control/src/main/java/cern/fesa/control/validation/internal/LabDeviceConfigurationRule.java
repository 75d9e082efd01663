/*
 * Checks the timing configuration of each timing-domain entry in an instance file newer than FESA
 * 2.0.1. For each timing-domain element it reads the sibling accelerator, accelerator zone and
 * main mux criterion values. It checks the accelerator against the accelerators that
 * DeviceConfigurationManager lists for the timing domain. Only for versions 2.3.2 up to below
 * 4.2.0, it checks the zone against the accelerator's zones. It then checks the mux criterion
 * against fixed rules for each timing domain. Every mismatch becomes an ERROR located by the XPath
 * of the offending element.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class LabDeviceConfigurationRule implements ValidationRule
{

  private static final ILogger LOGGER = LoggingManager.getLogger(LabDeviceConfigurationRule.class.getName());

  private static final String NONE_TAG    = "NONE";

  private static final String FAIR_TAG    = "FAIR";

  private static final String UNI_TAG     = "UNI";

  private static final String SIS_TAG     = "SIS";

  private static final String ESR_TAG     = "ESR";

  private static final String USER_TAG    = "USER";

  private static final String BP_TAG      = "BP";

  private static final String SEQ_TAG     = "SEQ";

  /**
   * Used both as the element name looked up next to the timing domain and as the tag shown in
   * error messages.
   */
  private static final String MUX_CRITERION_TAG = "mainMuxCriterion";

  @Override
  public List<FesaDocumentError> execute( File projectPath, FesaEntity entity )
  {
    // Errors collected before any exception are still returned, because the catch below only logs.
    List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
    try
    {

      // Check only the instance and after version 2.0.1
      if (entity instanceof InstantiationClass && entity.getFesaVersion().greaterThan( new Version( "2.0.1" ) ))
      {

        // One pass per timing-domain element, so an instance with several timing domains is
        // checked entry by entry.
        final List<Element> timingDomainElems = ( (InstantiationClass) entity ).getTimingDomainElements();

        for (Element timingDomainElem : timingDomainElems)
        {

          // The accelerator is found relative to the timing-domain element's parent, and the zone
          // relative to the accelerator's parent.
          Element acceleratorElem = entity.getSingleElement( timingDomainElem, "../accelerator" );
          Element acceleratorZoneElem = entity.getSingleElement( acceleratorElem, "../acceleratorZone" );

          // A missing element or missing value attribute yields "", which the isEmpty guards below
          // treat as not set.
          final String timingDomain = extractValue( timingDomainElem );
          final String accelerator = extractValue( acceleratorElem );
          final String acceleratorZone = extractValue( acceleratorZoneElem );

          final DeviceConfigurationManager devConf = ServiceLocator.getService( DeviceConfigurationManager.class );

          // Example: accelerator "NONE" with timing domain "SIS" is an error, while both "NONE"
          // passes.
          if (accelerator.equals( NONE_TAG ) && !timingDomain.equals( NONE_TAG ))
          {
            errors.add( buildError( "accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem ) );
          }

          // A NONE timing domain skips the accelerator check; only its mux criterion is checked.
          if (!timingDomain.isEmpty() && !timingDomain.equals( NONE_TAG ) && !accelerator.isEmpty())
          {
            Set<String> accelerators = devConf.getAccelerators( timingDomain );
            // A null set means the timing domain is unknown to the configuration, so no
            // accelerator error is raised. When it is known and lacks "NONE", the case at the
            // previous check is reported a second time.
            if (accelerators != null && !accelerators.contains( accelerator ))
            {
              errors.add( buildError( "accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem ) );
            }
          }

          // From 4.2.0 on, this branch only logs, so the zone check below applies only from 2.3.2
          // up to below 4.2.0.
          if (entity.getFesaVersion().greaterOrEqual( new Version( "4.2.0" ) ))
          {
            LOGGER.debug( "Check accelerator zone / timing groups {} (FESA3 4.2.0)", acceleratorZone );
          }
          else if (entity.getFesaVersion().greaterOrEqual( new Version( "2.3.2" ) ))
          {
            LOGGER.debug( "Check accelerator zone {} (FESA3 2.3.2)", acceleratorZone );
            if (!accelerator.isEmpty() && !acceleratorZone.isEmpty())
            {
              Set<String> zones = devConf.getAcceleratorZones( accelerator );

              // A zone error needs all of these: timing domain FAIR, a known zone set, a zone
              // missing from that set, and a zone other than NONE.
              if (!timingDomain.equals( NONE_TAG ) && timingDomain.equals( FAIR_TAG ) &&
                  ( zones != null && !zones.contains( acceleratorZone ) && !acceleratorZone.equals( NONE_TAG ) ))
              {
                errors.add( buildError( "acceleratorZone", acceleratorZone, "accelerator", accelerator, acceleratorZoneElem ) );
              }
            }
          }

          // Check main Mux criterion
          Element muxElem = entity.getSingleElement( timingDomainElem, "../" + MUX_CRITERION_TAG );
          String muxCriterion = extractValue( muxElem );
          // With no mux criterion value, none of the three mux rules is applied.
          if (!muxCriterion.isEmpty())
          {

            // Example: FAIR with mux criterion USER is reported.
            if (timingDomain.equals( FAIR_TAG ) && muxCriterion.equals( USER_TAG ))
            {
              errors.add( buildError( MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain, muxElem ) );
            }
            // Example: SIS, UNI or ESR with BP or SEQ is reported, while SIS with USER passes.
            if (( timingDomain.equals( SIS_TAG ) || timingDomain.equals( UNI_TAG ) || timingDomain.equals( ESR_TAG ) ) &&
                ( muxCriterion.equals( BP_TAG ) || muxCriterion.equals( SEQ_TAG ) ))
            {
              errors.add( buildError( MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain, muxElem ) );
            }
            // A NONE timing domain accepts only a NONE mux criterion.
            if (timingDomain.equals( NONE_TAG ) && !muxCriterion.equals( NONE_TAG ))
            {
              errors.add( buildError( MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain, muxElem ) );
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Only the message is logged, and the loop stops at the failing entry.
      LOGGER.error( "Could not apply device configuration rule: " + e.getMessage() );
    }
    return errors;
  }

  private FesaDocumentError buildError( String tag, String value, String predTag, String predValue, Element confElement )
  {
    // Example: ("accelerator", "X", "timingDomain", "SIS") gives "accelerator 'X' is not a valid
    // value for timingDomain 'SIS'".
    String message = tag + " '" + value + "' is not a valid value for " + predTag + " '" + predValue + "'";
    return new FesaDocumentError( ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode( confElement ) );
  }

  private String extractValue( Element element )
  {
    // Returns "" for a null element; otherwise it returns the value attribute as the DOM reports
    // it.
    String value = "";
    if (element != null)
    {
      value = element.getAttribute( "value" );
    }
    return value;
  }

  /**
   * Returns false, so this rule has no automatic repair.
   */
  @Override
  public boolean fix( File path, FesaEntity document )
  {
    return false;
  }
}
