/*
 * Packs an FEC instance together with its classes' designs into a zip and starts the FEX tool on
 * it. prepare derives the deploy unit and workspace folders from the instance file's location and
 * resolves the FEX launch path into launchPathFEX. It then writes DU_FEC.zip into the FEC folder,
 * holding server.properties and, for each class of the instance, its design file and a copy of the
 * instance file. launch rebuilds the same zip name, requires that file to exist, picks directory
 * server and config from the current release environment, and starts the launch path as a process.
 * launch uses the launchPathFEX left by an earlier prepare on the same manager, so prepare must
 * run first.
 */
package cern.fesa.control.navigator;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * FEX navigator manager implementation
 * 
 */
public class LabNavigatorManager extends DefaultNavigatorManager {
   private final static ILogger LOGGER = LoggingManager.getLogger( LabNavigatorManager.class.getName() );

   /**
    * Short release state names, used in the directory server host name and in the FEX --config
    * argument.
    */
   private final static String DEV = "dev";
   private final static String INT = "int";
   private final static String PRO = "pro";
   
   /**
    * Written by prepare for instantiation classes and read by launch; empty until prepare has run.
    */
   private String launchPathFEX = "";
   
   /**
    * Reads the timing network from "<FEC folder name>Timing.xml", the file
    * LabInstantiationManager.createFec writes. On any failure it logs and returns empty
    * properties, so prepare still writes an empty server.properties entry.
    */
   protected Properties getServerProperties(FesaDocument fesaDocument) {
      Properties serverProperties = new Properties();
      try {
         File fec = fesaDocument.getParentFile();
         FecTiming timing = new FecTiming(XmlUtils.buildDocument(new File(fec, fec.getName() + "Timing.xml")));
         String timingNetwork = timing.getTimingNetwork();
         serverProperties.put("tgmNetworkName", timingNetwork);
      } catch (Exception e) {
         LOGGER.error("Could not get server properties for {}: {}", fesaDocument.getName(), e.getMessage());
      }
      return serverProperties;
   }
   
   public File prepare(FesaDocument fesaDocument) throws FesaException{
      File fec = fesaDocument.getParentFile();

      LOGGER.debug("Preparing FEX zip file for FEC {} with {} ", fec.getName(), fesaDocument);
      // Assumes the document sits four levels below the deploy unit: for W/DU/a/b/FEC/doc, fec is
      // FEC, deployUnit is DU and workspace is W.
      File deployUnit = fec.getParentFile().getParentFile().getParentFile();
      File workspace = fec.getParentFile().getParentFile().getParentFile().getParentFile();
      // For deploy unit DU and FEC F this is F/DU_F.zip; launch computes the same name to find it.
      File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");

      
      // For other documents no zip is written, and the returned file may not exist.
      if ( fesaDocument.isInstantiationClass() ) {
         InstantiationClass instance = (InstantiationClass) fesaDocument.read();
         /* Get the FEX launch path */
         Map<String, String> parameters = new HashMap<>();
         parameters.put( "FESA_VERSION" , instance.getFesaVersion().toString() );
         // navigatorLocation is resolved with the instance's FESA version under the key
         // FESA_VERSION, using "(" and ")" as delimiters.
         launchPathFEX = StringUtils.replaceParameters( navigatorLocation, parameters, "(", ")" );
         LOGGER.trace( "Launch path for FEX: {}.", launchPathFEX );
         
         /* Creating the zip file */
         try (ZipOutputStream stream = new ZipOutputStream( new FileOutputStream(zipFile))) {
            // server.properties is the first entry in the archive, written before any class
            // folder.
            stream.putNextEntry(new ZipEntry("server.properties"));
            
            Properties serverProperties = getServerProperties(fesaDocument);
            serverProperties.store(stream, "");
            stream.closeEntry();
            
            // One buffer is reused for every file copied into the archive.
            byte[] buffer = new byte[1024];
            for (String className : instance.getClassNames()) {
               // Designs are looked up at <workspace>/<class>/src/<class>.design.
               FesaDocument design = new FesaDocument(workspace, className + File.separator + "src" + File.separator + className + ".design");
               if(design.exists()) {
                  FesaEntity entity = design.read();
                  // Folder name inside the zip: class C at version v gives C.v/C.v.design and
                  // C.v/F.instance for FEC F.
                  String entry = entity.getName() + "." + entity.getVersion();
                  
                  stream.putNextEntry(new ZipEntry(entry + "/" + entry + ".design"));
                  try (FileInputStream fis = new FileInputStream(design)) {
                     int length;
                     while ((length = fis.read(buffer)) > 0) {
                        stream.write(buffer, 0, length);
                     }
                  }
                  
                  stream.closeEntry();
                  
                  // The same instance file is stored again under every class folder, named after
                  // the FEC.
                  stream.putNextEntry(new ZipEntry(entry + "/" + fec.getName() + ".instance"));
                  try (FileInputStream fis = new FileInputStream(fesaDocument)) {
                     int length;
                     while ((length = fis.read(buffer)) > 0) {
                        stream.write(buffer, 0, length);
                     }
                  }
                  stream.closeEntry();
               }else {
                  // A missing design aborts the whole zip; the catch below wraps this exception
                  // again.
                  throw new FesaException("Could not prepare zip file for FEX. File " + design + " not found");
               }
            }
         } catch (Exception e) {
            // The stream is closed by now; an incomplete zip must not pass launch's check.
            zipFile.delete();
            throw new FesaException("Could not prepare zip file for FEX", e);
         }
      }   
      return zipFile;
   }

   /**
    * Requires the zip from prepare. If the document is not an instance class, cmd stays empty and
    * start fails, which surfaces as a FesaException.
    */
   public void launch( FesaDocument fesaDocument ) throws FesaException {
      
      File fec = fesaDocument.getParentFile();
      File deployUnit = fec.getParentFile().getParentFile().getParentFile();
      File zipFile = new File( fec, deployUnit.getName() + "_" + fec.getName() + ".zip" );

      if ( !zipFile.exists() ) {
         throw new FesaException("Preparation for " + fesaDocument.getName() + " must be done before launching the FEX. "
               + "A zipped file containing the FESA class design and the instance file is required for FEX.");
      }
      
      String[]          cmd                 = {};
      FesaEntity        entity              = fesaDocument.read();
      ReleaseManager    releaseManager      = ServiceLocator.getService(ReleaseManager.class);
      ReleaseEnvironment releaseEnvironment = releaseManager.getCurrentReleaseEnvironment();
      // The environment name decides both the directory server host and the FEX config below.
      String state=releaseEnvironment.getName();
      String fexState=DEV;
      
      if ( entity instanceof InstantiationClass ) {
         InstantiationClass instance    = ( InstantiationClass ) entity;
         Version            fesaVersion = instance.getFesaVersion();

         // {state} is replaced after the mapping below, so the host becomes cmwpro00a, cmwdev00a
         // or cmwint00a; any other environment name is inserted unchanged, with config dev.
         String vmargs="--vmargs=-Dcmw.directory.client.serverList=cmw{state}00a.example:7500";
         if(state.equals("Production")|| state.equals("inUse")){
            state=PRO;
            fexState=PRO;
         }
         else if(state.equals("Development")){
            state=DEV;
            fexState=DEV;
         }
         else if(state.equals("Integration")){
            // Integration uses its own directory server but the dev FEX config, giving
            // serverList=cmwint00a.example:7500 together with --config=dev.
            state=INT;
            fexState=DEV;
         }

         
         vmargs =  vmargs.replace("{state}", state);
         // From 4.2.0 on, the FEX receives the config, the zip path and the JVM arguments; older
         // versions only get the zip path.
         if(fesaVersion.greaterOrEqual(new Version("4.2.0"))) {
            cmd = new String[] { launchPathFEX, "--config="+fexState, "--args", zipFile.getAbsolutePath(), vmargs };
         } else {
            cmd = new String[] { launchPathFEX, zipFile.getAbsolutePath() };
         }
      }
      
      LOGGER.debug( "Executing {}", String.join(" ", cmd) );
      
      try {
         // Each argument is passed whole. The process is started and not waited for, so its exit
         // status is not checked here; its output goes where the workbench's own goes.
         new ProcessBuilder(cmd).inheritIO().start();
      } catch (Exception e ){
         throw new FesaException ("Could not launch the FEX: " + e.getMessage(), e);
      }
   }
}
