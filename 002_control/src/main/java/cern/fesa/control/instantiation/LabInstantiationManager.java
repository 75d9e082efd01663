/*
 * Extends the default FEC and instance creation. createFec lets the parent build the FEC folder,
 * then, only when the FEC's timing file is absent, generates it by applying an XSLT to the deploy
 * unit's XInclude-expanded document and stores the chosen timing network in it. When that network
 * is "NONE", it also copies a timing simulation template into the deploy unit's test folder.
 * getFecConfigs publishes the network choices, and createFec reads the chosen one back from its
 * config map under the same "Timing network" key. createInstance adds a global device name per
 * class to each new instance for FESA versions above 5.0.2.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Instantiation manager that additionally creates the FEC timing file and, if needed, a timing simulation
 * configuration.
 */
public class LabInstantiationManager extends DefaultInstantiationManager {
   private static final ILogger LOGGER = LoggingManager.getLogger(LabInstantiationManager.class.getName());
   /**
    * Appended to the FEC name, so FEC "X" gets "XTiming.xml" in its folder; LabNavigatorManager
    * reads the file back as the FEC folder name plus this suffix.
    */
   private static final String TIMING_FILE_EXTENSION = "Timing.xml";
   
   /**
    * XSLT parameter name through which the stylesheet receives the FEC name.
    */
   private static final String FEC_NAME_PARAM = "FEC-NAME";
   
   public static final String FEC_GENERATOR_FILE = "lab/deployment/FESA_FecTemplate.xslt";

   /**
    * Key shared by getFecConfigs and the fecConfigs map passed to createFec.
    */
   private static final String TIMING_NETWORK = "Timing network";
   /**
    * Timing network choices offered per FEC. Index 0 ("SIS") is the default used by createFec and
    * index 4 ("NONE") triggers the simulation config, so reordering this array changes both
    * behaviours.
    * The same array is returned by getFecConfigs, so this is also the list of choices offered to
    * the user.
    */
   private static final String[] TIMING_NETWORK_VALUES = new String[] { "SIS", "ESR", "UNI", "FAIR", "NONE" };
   
   private static String RELEASE_PARAMETER = "FESA_RELEASE";
   /**
    * The ${FESA_RELEASE} placeholder is filled in createFec with the deploy unit's FESA version,
    * after the path has been appended to the framework location.
    */
   private static String SIM_TIMING_FILE_TEMPLATE = "/${" + RELEASE_PARAMETER+"}" + "/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml";

   @Override
   public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException {
      // Failures of the parent propagate as they are; only the steps inside the try below are
      // wrapped into the timing-file FesaException.
      File fecFolder = super.createFec(deployUnit, fecName, fecConfigs);

      File timingFile = new File(fecFolder, fecName + TIMING_FILE_EXTENSION);
      // Stays empty when the timing file already exists, so the simulation copy below only happens
      // on the call that generates the timing file.
      String timingNetwork = "";
      try {
         if(!timingFile.exists()) {
            File xslt = ResourceLocator.getInstance().getCodegenCoreResource(FEC_GENERATOR_FILE, deployUnit.read().getFesaVersion(), ResourceLocator.ResourceType.XML);
            Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslt));
            transformer.setParameter(FEC_NAME_PARAM, fecName);
            // The XSLT output becomes the initial timing file; it is then reparsed so the network
            // can be set through FecTiming.
            transformer.transform(new DOMSource(XmlUtils.buildXIncludeDocument(deployUnit)), new StreamResult(timingFile));
            
            // Falls back to "SIS" when the caller gave no network; a supplied value is used as is,
            // even one outside TIMING_NETWORK_VALUES.
            timingNetwork = TIMING_NETWORK_VALUES[0];
            if(fecConfigs.containsKey(TIMING_NETWORK)) {
               timingNetwork = fecConfigs.get(TIMING_NETWORK);
            }
            FecTiming fecTiming = new FecTiming(XmlUtils.buildDocument(timingFile));
            fecTiming.setTimingNetwork(timingNetwork);
            XmlUtils.writeDocument(timingFile, fecTiming.getXmlDocument());
         }
         
         /* 
          * If "NONE" is set as timing source, create a simulation configuration file.
          */
         if(timingNetwork.equals(TIMING_NETWORK_VALUES[4])) {
            String xmlResources = ServiceLocator.getService(ResourceLocator.class).getFrameworkLocation();
            LOGGER.trace( "LabInstantiationManager.createFec() create timing simulation config file" );
            HashMap<String, String> parameters = new HashMap<String, String >();
            // Set the FESA release used in the template path
            DeployUnit du = (DeployUnit) deployUnit.read();
            parameters.put(RELEASE_PARAMETER, du.getFesaVersion().toString());
            // With framework location L and FESA version V, this yields
            // L/V/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml.
            String tsTemplatePath = StringUtils.replaceParameters(xmlResources + SIM_TIMING_FILE_TEMPLATE, parameters);
            // Target is <deploy unit folder>/test/<fecName>/TimingSimulationConfig.xml, beside the
            // deploy unit document.
            String tsConfigPath = deployUnit.getParent()+File.separator+"test"+File.separator+fecName+File.separator+"TimingSimulationConfig.xml";
            

            LOGGER.trace( "LabInstantiationManager.createFec() copy " + tsTemplatePath + " to "+ tsConfigPath );
            LabUtils.copyFile( tsTemplatePath, tsConfigPath);
         }
         
         
         return fecFolder;
      } catch (Exception e) {
         // Any failure from the XSLT, XML parsing, writing or the copy is reported as a
         // timing-file failure for this FEC.
         throw new FesaException("Could not create timing file for " + fecName, e);
      }
   }
   
   /**
    * Single key mapped to the shared TIMING_NETWORK_VALUES array.
    */
   public Map<String,String[]> getFecConfigs() {
	   return Collections.singletonMap(TIMING_NETWORK, TIMING_NETWORK_VALUES);
   }
   
   @Override
   public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance)
         throws FesaException {
      FesaDocument newInstance =  super.createInstance(deployUnit, fecFolder, instanceName, baseInstance);
      // Strictly greater: 5.0.3 gets global device names, while 5.0.2 and older return the
      // parent's result unchanged.
      if(deployUnit.read().getFesaVersion().greaterThan(new Version(5, 0, 2))) {
         InstantiationClass instance = (InstantiationClass) newInstance.read();
         for(String fesaClassName:instance.getClassNames()) {
             // The name is derived from the instance rather than from fesaClassName, and is stored
             // under each class in turn.
             String globalDeviceName = LabUtils.createGlobalDeviceName(instance);
             instance.setClassGlobalDeviceName(fesaClassName, globalDeviceName);
             LOGGER.info("Setting global device name to {}.",globalDeviceName);             
         }
         // The changes are made on the read entity and only persist through this write.
         newInstance.write(instance);
      }
      return newInstance;
   }
}
