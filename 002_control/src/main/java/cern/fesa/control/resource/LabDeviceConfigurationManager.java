/*
 * Loads laboratory timing configuration from XML files once at startup and answers accelerator,
 * zone and timing-domain queries from whichever files could be read. afterPropertiesSet, which
 * Spring calls after setResourceLocator, resolves each file through the locator and parses it into
 * one of the document fields. A missing or unreadable file leaves its field null. Accelerators
 * come from the timing configuration and the WR V1 file, zones per accelerator from the WR file,
 * and zones per timing domain and domain lists from the WR V1 file.
 */
package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.AcceleratorZones;
import cern.fesa.model.xml.Accelerators;
import cern.fesa.model.xml.TimingConfiguration;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTiming;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTimingV1;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.beans.factory.InitializingBean;

/**
 * Device configuration manager implementation for laboratory mode.
 *
 */
public class LabDeviceConfigurationManager implements DeviceConfigurationManager, InitializingBean {

  private static final ILogger LOGGER = LoggingManager.getLogger(LabDeviceConfigurationManager.class.getName());

  /**
   * Must be set before afterPropertiesSet runs, which is the only method here that uses it.
   */
  private LabResourceLocator resourceLocator;

  private static final String TIMING_CONF_FILE = "TimingConfiguration.xml";
  private static final String TIMING_CONF_WHITE_RABBIT_FILE_V1 = "TimingConfigurationWR_V1.xml";
  /**
   * The WR file is parsed twice in afterPropertiesSet, once into acceleratorZones and once into
   * timingConfigurationWR.
   */
  private static final String TIMING_CONF_WHITE_RABBIT_FILE = "TimingConfigurationWR.xml";
  private static final String HASH_TAG = "#";

  /**
   * Accelerator XMLDocument representation.
   */
  private Accelerators accelerators;

  /**
   * Accelerator zones XMLDocument representation.
   */
  private AcceleratorZones acceleratorZones;

  /**
   * Timing configuration XMLDocument representation.
   */
  private TimingConfiguration timingConfiguration;

  /**
   * White Rabbit based timing configuration.
   */
  private TimingConfigurationWhiteRabbitBasedTiming timingConfigurationWR;

  /**
   * White Rabbit V1 based timing configuration.
   */
  private TimingConfigurationWhiteRabbitBasedTimingV1 timingConfigurationWR_V1;

  /**
   * @param resourceLocator the resourceLocator to set
   */
  public void setResourceLocator(final LabResourceLocator resourceLocator) {
    this.resourceLocator = resourceLocator;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SortedSet<String> getAccelerators(final String timingDomain) {

    try {
      // The timingDomain argument is not used. If both files are loaded, the V1 accelerators are
      // added into the set returned by the timing configuration rather than into a new set.
      SortedSet<String> accs = null;

      if (timingConfiguration != null) {
        accs = timingConfiguration.getAccelerators();
      }
      if (timingConfigurationWR_V1 != null) {
        if (accs != null) {
          accs.addAll(timingConfigurationWR_V1.getAccelerators());
        } else {
          accs = timingConfigurationWR_V1.getAccelerators();
        }
      }

      // Null means neither file was loaded, while an empty set means a lookup threw. Callers must
      // handle both results.
      if (accs == null) {
        return null;
      }

      return accs;
    } catch (FesaException e) {
      return new TreeSet<>();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SortedSet<String> getAcceleratorZones(final String acceleratorName) {
    try {
      // Without the WR timing file no zones are known.
      if (this.acceleratorZones == null) {
        return new TreeSet<>();
      }
      SortedSet<String> zoneNames = this.acceleratorZones.getAcceleratorZoneNames(acceleratorName);
      // An empty lookup is replaced by a fresh empty set only for "NONE". For example, "NONE" with
      // no zones gets a new TreeSet, and "SIS" with no zones gets the lookup's own empty set.
      if(!zoneNames.isEmpty() || !acceleratorName.equals("NONE")) {
        return zoneNames;
      } else {
        return new TreeSet<>();
      }
    } catch (FesaException e) {
      return new TreeSet<>();
    }
  }

  /**
   * {@inheritDoc}
   */
  public SortedSet<String> getAcceleratorZones(final String acceleratorName, final String timingDomain) {

    try {
      // A domain without "#" (e.g. "TD") skips the lookup and falls through to the empty set
      // below.
      if (timingDomain.contains(HASH_TAG)) {
        // retrieve only timing domain (split away code)
        String[] td = timingDomain.split(HASH_TAG);
        // Splitting "#" alone gives an empty array, so the length check sends it to the empty
        // result, as does a missing V1 timing file. "TD#5" looks up zones for "TD" only.
        if (td.length > 0 && timingConfigurationWR_V1 != null) {
          LOGGER.trace("Get accelerators for timing domain {}.", td[0]);
          return timingConfigurationWR_V1.getZonesPerAccelerator(acceleratorName, td[0]);
        }
      }
    } catch (FesaException e) {
      return new TreeSet<>();
    }

    return new TreeSet<>();
  }

  /**
   * {@inheritDoc}
   */
  public String getFecTimingNetwork(String fecName)
  {
    // Returns the empty string for every FEC name.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void afterPropertiesSet() throws Exception {

    // zones uses WR-based file too
    try {
      // Each of the four blocks has its own try, so one failed file leaves only its own field null
      // and loading goes on with the next.
      File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
      if (confFile.exists()) {
        this.acceleratorZones = new AcceleratorZones(XmlUtils.buildDocument(confFile));
      } else {
        LOGGER.trace("Could not read accelerator zones from WR based timing configuration file: {}");
      }
    } catch (Exception e) {
      LOGGER.error("Could not read accelerator zones from WR based timing configuration file: {}", e.getMessage());
    }

    try {
      File confFile = resourceLocator.getConfigurationResource(TIMING_CONF_FILE);

      if (confFile.exists()) {
        // The same timing file is parsed twice, once per view: timing data here and
        // accelerator-to-domain data in the next line.
        this.timingConfiguration = new TimingConfiguration(XmlUtils.buildDocument(confFile));
        this.accelerators = new Accelerators(XmlUtils.buildDocument(confFile));
      } else {
        LOGGER.trace("Could not read timing configuration file: {}");
      }
    } catch (Exception e) {
      LOGGER.error("Could not read timing configuration file: {}", e.getMessage());
    }

    try {
      File confFile
          = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
      if (confFile.exists()) {
        this.timingConfigurationWR
            = new TimingConfigurationWhiteRabbitBasedTiming(XmlUtils.buildDocument(confFile));
      } else {
        LOGGER.trace("Could not read WR based timing configuration file: {}");
      }
    } catch (Exception e) {
      LOGGER.error("Could not read WR based timing configuration file: {}", e.getMessage());
    }

    try {
      File confFile
          = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE_V1);
      if (confFile.exists()) {
        this.timingConfigurationWR_V1
            = new TimingConfigurationWhiteRabbitBasedTimingV1(XmlUtils.buildDocument(confFile));
      } else {
        LOGGER.trace("Could not read WR based timing configuration file V1: {}", confFile.getAbsolutePath());
      }
    } catch (Exception e) {
      LOGGER.error("Could not read WR based timing configuration file V1: {}", e.getMessage());
    }

  }

  /**
   * {@inheritDoc}
   */
  public String getTimingDomain(final String accelerator) {

    try {
      // accelerators is assigned only when TimingConfiguration.xml existed and parsed, so this
      // depends on that file.
      return this.accelerators.getTimingDomain(accelerator);
    } catch (final FesaException e) {
      LOGGER.error("Error reading or processing accelerators file", e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public SortedSet<String> getTimingDomains(final String accelerator) {

    try {
      // Domains come back including their "#" code, the form that getAcceleratorZones(String,
      // String) splits. A missing V1 timing file or a parse failure returns null.
      if (this.timingConfigurationWR_V1 == null) {
        return null;
      }
      return this.timingConfigurationWR_V1.getTimingDomainsInclCode(accelerator);
    } catch (final FesaException e) {
      LOGGER.error("Error reading or processing WR based timing configuration file V1 {}", e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public SortedSet<String> getTimingFields(String timingDomain)
  {
    // Returns null for every timing domain.
    return null;
  }

  public List<String> getFecNames() {
    // Returns null rather than a list.
    return null;
  }
}
