package cern.fesa.control.utils;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The class LabConditionUtils manages all interaction between the project structure and the condition database
 */
public class LabConditionUtils {

  private static final ILogger LOGGER = LoggingManager.getLogger(LabConditionUtils.class.getName());

  private final static String schemaLocation = "https://schemas.example/condition-utils/facility.xsd";

  private final static String UTF8 = "UTF-8";

  /**
   * Each word of these commands is one argument; the paths added to them are passed whole (see
   * arguments), so a project path containing spaces reaches the tool as one argument.
   */
  private final static String CONDITION_LOADER_INSERT = "conditions-loader insert -file ";

  private final static String CONDITION_LOADER_UPDATE = "conditions-loader update -file ";

  private final static String CONDITION_LOADER_EXTRACT = "conditions-loader get -facilities ";

  private static String GENERATE_CONDITION_SCRIPT;

  /**
   * Set from the settings (conditions.header.script) when the services start.
   */
  public static void setGenerateConditionScript(String script) {
    GENERATE_CONDITION_SCRIPT = script;
  }

  /**
   * Output is matched line by line against CONDITION_FACILITYID_REGEX. A listed line must be
   * a name of letters, digits and underscores, one whitespace character and digits, e.g.
   * "MyClass_2 42".
   */
  private final static String CONDITION_LOADER_CHECK = "conditions-loader list";

  // a listed facility line: name followed by a numeric id
  private final static String CONDITION_FACILITYID_REGEX = "\\w+\\s[0-9]+";
  
  /**
   * The standard content of a condition file for a Class as initially generated
   */
  private static final String CONDITION_TEMPLATE = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "	<facilityConditions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\""
          + schemaLocation
          + "\">\n"
          + "	  <facilityName>{className}</facilityName>\n"
          + "	  <facilitySymbol>{className}</facilitySymbol>\n"
          + "	  <facilityId>TODO</facilityId>\n"
          + "	  <severities>\n"
          + "	    <severity level=\"SUCCESS\">\n"
          + "	      <condition name=\"OK\">\n"
          + "	      	<text>\n"
          + "	      		<de>Normal successful completion</de>\n"
          + "	      		<en>Normal successful completion</en>\n"
          + "	      	</text>\n"
          + "	      	<description>\n"
          + "	      		<de>none</de>\n"
          + "	      		<en>none</en>\n"
          + "	      	</description>\n"
          + "	      </condition>\n"
          + "	    </severity>\n"
          + "	    <severity level=\"ERROR\">\n"
          + "	      <condition name=\"UNKNOWN_ERROR\">\n"
          + "	      	<text>\n"
          + "	      		<de>Fehler unbekannt</de>\n"
          + "	      		<en>Error unknown</en>\n"
          + "	      	</text>\n"
          + "	      	<description>\n"
          + "	      		<de>Unbekannter Fehler</de>\n"
          + "	      		<en>Unknown error</en>\n"
          + "	      	</description>\n"
          + "	      </condition>\n"
          + "	      <condition name=\"OUT_OF_RANGE\">\n"
          + "	      	<text>\n"
          + "	      		<de>Ausserhalb des Bereichs</de>\n"
          + "	      		<en>Out of range</en>\n"
          + "	      	</text>\n"
          + "	      	<description>\n"
          + "	      		<de>none</de>\n"
          + "	      		<en>none</en>\n"
          + "	      	</description>\n"
          + "	      </condition>\n"
          + "	      <condition name=\"ILLEGAL_OPERATION\">\n"
          + "	      	<text>\n"
          + "	      		<de>Nicht zulaessige Operation</de>\n"
          + "	      		<en>Illegal operation</en>\n"
          + "	      	</text>\n"
          + "	      	<description>\n"
          + "	      		<de>none</de>\n"
          + "	      		<en>none</en>\n"
          + "	      	</description>\n"
          + "      </condition>\n"
          + "    </severity>\n"
          + "	   <!--<severity level=\"WARNING\">\n"
          + "    </severity>-->\n"
          + "	   <!--<severity level=\"INFORMATION\">\n"
          + "    </severity>-->\n"
          + "	   <!--<severity level=\"FATAL\">\n"
          + "    </severity>-->\n"
          + "  </severities>\n" + "</facilityConditions>\n";
  
  
  /**
   * Generate a condition xml doc for the input class, if it is not already present in the project workspace
   * 
   * @param fesaClass the class document
   * @return true if the condition xml doc was created or downloaded
   */
  public static boolean generateConditionXML(FesaDocument fesaClass) {

    boolean result = false;
    FesaEntity entity = null;
    DesignClass fClass = null;
    String fileName = "";
    String className = null;
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();
      fileName = fesaClass.getProjectPath() + File.separator + "src" + File.separator + className + ".xml";      
    } catch (FesaException e) {
      LOGGER.error(e.getMessage());
    }
    
    // A file already in the workspace is never overwritten, and the method returns false. Only
    // otherwise is the database consulted, and the template is written only when the database has
    // no entry for the class.
    File f = new File(fileName);
    if (!f.exists()) {
      // check if condition xml is already present in database
      if (!checkConditionsForClassInDatabase(fesaClass)) {
        PrintWriter writer = null;
        try {
          writer = new PrintWriter(fileName, UTF8);
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
          LOGGER.error(e.getMessage());
        }
        if (writer != null) {
          writer.print(CONDITION_TEMPLATE.replaceAll("\\{className\\}", className));
          writer.close();
          LOGGER.info("Condition base {} created.", fileName);
          result = true;
        }
      } else {
        // download condition base for corresponding Class
        LOGGER.info("Downloading existing conditions for {} from database.", fesaClass);
        // A database entry takes precedence over the template, so a class already known there
        // starts from its stored conditions.
        result = extractConditionXMLfromDatabase(fesaClass);
      }
    } else {
      LOGGER.info("File {} already exists in workspace.", fileName);
      result = false;
    }
    
    return result;
  }

  /**
   * Insert input condition xml doc into database via conditions loader utility
   * 
   * @param fesaClass the class document
   * @return true if the conditions loader finished successfully
   */
  public static boolean insertConditionXMLintoDatabase(FesaDocument fesaClass) {

    boolean result = false;
    FesaEntity entity = null;
    DesignClass fClass = null;
    final String fileName;
    String className = null;
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();

      // Same location as generateConditionXML, <project>/src/<ClassName>.xml, e.g.
      // /proj/src/MyClass.xml.
      fileName = fesaClass.getProjectPath() + File.separator + "src" + File.separator + className + ".xml";
      final String[] cmd = arguments(CONDITION_LOADER_INSERT, fileName);
      final Process process = Runtime.getRuntime().exec(cmd);
      // Both output pipes are handed to started readers before waitFor, so the child's output is
      // consumed while it runs and it cannot block on a full pipe.
      final ParallelStream output = new ParallelStream(process.getInputStream());
      final ParallelStream errors = new ParallelStream(process.getErrorStream());
      output.start();
      errors.start();
      // Set before waitFor and cleared again on a nonzero exit code; exit code 0 is the only
      // success.
      result = true;
      process.waitFor();
      if (process.exitValue() != 0) {
        // insert error occurred
        LOGGER.error("Error inserting condition file {} into database.", fileName);
        result = false;
      }
    } catch (FesaException | InterruptedException | IOException e) {
      // Any failure to read the class, start the loader or wait for it yields false.
      LOGGER.error(e.getMessage());
      result = false;
      if (e instanceof IOException) {
        LOGGER.error(e.getMessage());
      }
    }

    return result;
  }

  /**
   * Replace existing condition xml doc into database via conditions loader
   * utility
   * 
   * @param fesaClass the class document
   * @return true if the conditions loader finished successfully
   */
  public static boolean updateConditionXMLinDatabase(FesaDocument fesaClass) {

    boolean result = false;
    FesaEntity entity = null;
    DesignClass fClass = null;
    final String fileName;
    String className = null;
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();

      fileName = fesaClass.getProjectPath() + File.separator + "src" + File.separator + className + ".xml";
      // Same flow as insert, differing only in the loader subcommand.
      final String[] cmd = arguments(CONDITION_LOADER_UPDATE, fileName);
      final Process process = Runtime.getRuntime().exec(cmd);
      final ParallelStream output = new ParallelStream(process.getInputStream());
      final ParallelStream errors = new ParallelStream(process.getErrorStream());
      output.start();
      errors.start();
      result = true;
      process.waitFor();
      if (process.exitValue() != 0) {
        // update error occurred
        LOGGER.error("Error updating condition file {} in database.", fileName);
        result = false;
      }
    } catch (FesaException | InterruptedException | IOException e) {
      LOGGER.error(e.getMessage());
      result = false;
      if (e instanceof IOException) {
        LOGGER.error(e.getMessage());
      }
    }

    return result;
  }

  /**
   * Initialize project workspace by extracting the condition xml doc for the
   * input class from the database via the conditions-loader utility
   * 
   * @param fesaClass the class document
   * @return true, if conditions for fesaClass were extracted, false otherwise
   */
  public static boolean extractConditionXMLfromDatabase(FesaDocument fesaClass) {

    boolean result = false;
    FesaEntity entity = null;
    DesignClass fClass = null;
    String fileName = "";
    String className = null;
    String filePath = "";
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();
      filePath = fesaClass.getProjectPath() + File.separator + "src";
      fileName = filePath + File.separator + className + ".xml";
      
      // The loader is given the src directory and the class name, not a file. fileName serves only
      // the error message.
      final String[] cmd = arguments(CONDITION_LOADER_EXTRACT, className, "-path", filePath);
      final Process process = Runtime.getRuntime().exec(cmd);
      final ParallelStream output = new ParallelStream(process.getInputStream());
      final ParallelStream errors = new ParallelStream(process.getErrorStream());
      output.start();
      errors.start();
      result = true;
      process.waitFor();
      if (process.exitValue() != 0) {
        // error occurred
        LOGGER.error("Error extracting condition file {} from database.", fileName);
        result = false;
      }
    } catch (FesaException | InterruptedException | IOException e) {
      LOGGER.error(e.getMessage());
      result = false;
      if (e instanceof IOException) {
        LOGGER.error(e.getMessage());
      }
    }

    return result;
  }

  /**
   * Generate a condition class header via the generateConditionHeader script
   * 
   * @param fesaClass the class document
   * @return true if the script finished successfully
   */
  public static boolean generateConditionHeader(FesaDocument fesaClass) {

    boolean result = false;
    FesaEntity entity = null;
    DesignClass fClass = null;
    String fileName = "";
    String className = null;
    String filePath = "";
    String commonPath = "";
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();
      filePath = fesaClass.getProjectPath() + File.separator + "src" + File.separator;
      commonPath = fesaClass.getProjectPath() + File.separator + "src" + File.separator + className + File.separator
          + "Common" + File.separator;
      fileName = filePath + className + ".xml";
      // The script receives the Common directory with a trailing separator, then the class name,
      // e.g. "/proj/src/MyClass/Common/ MyClass".
      final String[] cmd = { GENERATE_CONDITION_SCRIPT, "-o", commonPath, className };
      LOGGER.info("Trying to generate C++ header files with command \"{}\"", String.join(" ", cmd));
      final Process process = Runtime.getRuntime().exec(cmd);
      final ParallelStream output = new ParallelStream(process.getInputStream());
      final ParallelStream errors = new ParallelStream(process.getErrorStream());
      output.start();
      errors.start();
      result = true;
      process.waitFor();
      if (process.exitValue() != 0) {
        // error occurred
        LOGGER.error("Error generating condition header file {} from database.", fileName);
        result = false;
      }
      // The lowercase header is only logged when present. The return value depends solely on the
      // script's exit code.
      File hFile = new File(commonPath + className.toLowerCase() + ".h");
      if(hFile.exists()) {
        LOGGER.info("Condition header file {} was generated in {}.", hFile.getName(), commonPath);
      }
    } catch (FesaException | InterruptedException | IOException e) {
      LOGGER.error(e.getMessage());
      result = false;
      if (e instanceof IOException) {
        LOGGER.error(e.getMessage());
      }
    }

    return result;
  }

  /**
   * Check whether condition xml doc for input class is present in workspace
   * 
   * @param fesaClass the class document
   * @return true if condition xml file exists
   */
  public static boolean checkConditionXML(FesaDocument fesaClass) {

    FesaEntity entity = null;
    DesignClass fClass = null;
    String fileName = "";
    String className = null;
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();
      fileName = fesaClass.getProjectPath() + File.separator + "src" + File.separator + className + ".xml";
    } catch (FesaException e) {
      LOGGER.error(e.getMessage());
    }
    LOGGER.info("Checking whether condition xml file exists in {}/src.", className);
    File f = new File(fileName);

    return f.exists();
  }

  /**
   * Check whether condition header file for input class is present in workspace
   * 
   * @param fesaClass the class document
   * @return true if condition header file exists
   */
  public static boolean checkConditionHeader(FesaDocument fesaClass) {

    FesaEntity entity = null;
    DesignClass fClass = null;
    String fileName = "";
    String className = null;
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();
      // e.g. /proj/src/MyClass/Common/MyClassmsg.h.
      fileName = fesaClass.getProjectPath() + File.separator + "src" + File.separator + className + File.separator
          + "Common" + File.separator + className + "msg.h";
    } catch (FesaException e) {
      LOGGER.error(e.getMessage());
    }
    LOGGER.info("Checking whether condition header exists in src/{}/Common.", className);
    File f = new File(fileName);
    
    return f.exists();
  }

  /**
   * Scan database for condition Classes and return true if class exists
   * 
   * @param fesaClass the class document
   * @return true if conditions for the class exist in the database
   */
  public static boolean checkConditionsForClassInDatabase(FesaDocument fesaClass) {
    
    boolean result = false;
    FesaEntity entity = null;
    DesignClass fClass = null;
    String className = null;
    try {
      entity = fesaClass.read();
      fClass = (DesignClass) entity;
      className = fClass.getName();
      LOGGER.info("Checking whether conditions exist in database for {}.", className);
      // list all facilities in the database
      final Process process = Runtime.getRuntime().exec(CONDITION_LOADER_CHECK);
      // Only stderr goes to a separate reader. stdout is read on this thread to end of stream
      // before waitFor, so the child cannot stall on either pipe.
      final ParallelStream errors = new ParallelStream(process.getErrorStream());
      errors.start();
      try {
        String line = "";
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = input.readLine()) != null) {
          // Pattern.matches needs the whole line to match, so headers and lines with extra columns
          // are skipped. For a matching line the split always gives exactly two parts.
          if(Pattern.matches(CONDITION_FACILITYID_REGEX, line)) {
            String[] splitted = line.split("\\s");
            if(splitted != null && splitted.length == 2) {
              // The comparison is exact and case-sensitive. The loop keeps reading after a match,
              // so the output is fully drained.
              if(splitted[0].equals(className)) result = true;
            }          
          }
        }
        input.close();
      } catch (Exception e) {
        LOGGER.error(e.getMessage());
      }
      process.waitFor();
      // A nonzero exit discards any match, so a failed listing never counts as proof that the
      // class exists.
      if (process.exitValue() != 0) {
        // error occurred
        LOGGER.error("Error finding conditions for {} in database.", className);
        result = false;
      }
    } catch (FesaException | InterruptedException | IOException e) {
      LOGGER.error(e.getMessage());
      result = false;
      if (e instanceof IOException) {
        LOGGER.error(e.getMessage());
      }
    }
    
    return result;
  }  

  /**
   * @return the words of the command, then the further arguments, each one argument whatever
   *         spaces it holds
   */
  private static String[] arguments(String command, String... further) {
    List<String> arguments = new ArrayList<String>(Arrays.asList(command.trim().split(" ")));
    arguments.addAll(Arrays.asList(further));
    return arguments.toArray(new String[arguments.size()]);
  }
}
