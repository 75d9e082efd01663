/*
 * Exports FESA documents (instantiation units, class designs, deploy units and their subset files)
 * to one of three FESA3 databases, and reads design, device and timing data back over a REST API
 * and JDBC. The static environment string set by setReleaseDatabase picks the REST base URL, the
 * service that receives each insert and the JDBC credentials. Both export overloads refresh the
 * services, send documents whose class design declares subsets to generateSubsetsAndExport and
 * exportAllSubsets, and otherwise branch on the document kind. designVersionDBCheck runs before
 * design inserts, and after instance inserts the unit is read back so updateLocalEntity can copy
 * device IDs into the local file.
 */
package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.LabResourceLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;

import de.gsi.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.gsi.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient;
import de.gsi.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import de.gsi.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.xpath.XPathAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exports FESA documents to the FESA3 database and queries design and device information from it.
 */
public class LabDataBaseManager implements DataBaseManager, InitializingBean {

    private static final ILogger LOGGER = LoggingManager
            .getLogger(LabDataBaseManager.class.getName());

    /**
     * Last environment chosen by setReleaseDatabase; it is only compared against the new choice
     * there, so that the services are refreshed when the environment changes.
     */
    private DbEnvironment dbEnvironment;
    /**
     * Supplies the user name that is passed with every insert call to the data management
     * services.
     */
    private CredentialProvider credentialProvider;
    /**
     * Locates the WR timing configuration file; it must be set before getDeviceConfigurationUpdate
     * is called, because that method dereferences it without a check.
     */
    private LabResourceLocator resourceLocator;

    private static final String MODE = "NORMAL";
    /**
     * Attribute that prepareForExport writes onto each non-string design constant, holding the
     * value computed by ConstantsView.
     */
    private static final String EVALUATED_VALUE_ATTR = "evaluated-value";

    /**
     * The three services, one per database, are reassigned together by
     * updateDataManagementService; the export and removal methods pick one by comparing the static
     * environment.
     */
    private FesaDataManagementService dataManagementServiceDev;
    private FesaDataManagementService dataManagementServiceInt;
    private FesaDataManagementService dataManagementServicePro;

    /**
     * Read from an instantiation document to get the server name, from which export derives the
     * FEC name it logs.
     */
    private static final String XPATH_SERVER_NAME = "instantiation-unit/information/server-name";
    /**
     * Read by isSubsetDefined to find which deploy unit an instance document belongs to.
     */
    private static final String XPATH_DU_NAME = "instantiation-unit/information/deploy-unit-name";
    /**
     * isSubsetDefined reports subsets only when this path yields at least one node in the class
     * design.
     */
    private static final String XPATH_SUBSETS = "equipment-model/interface/subset-interfaces/subset";
    /**
     * Static, so it is shared by every instance and by DBEnv. It defaults to "Production" until
     * setReleaseDatabase assigns "Production", "Integration" or "Development"; the branches also
     * accept "inUse" as production.
     */
    private static String environment = "Production";

	static {
		// Load JDBC driver
		try {
			// Loading the driver class registers it with DriverManager, so
			// getDeviceConfigurationUpdate can open connections. If the class is missing, the
			// stack trace is only printed, and connecting later fails with SQLException.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
	         e.printStackTrace();
		}
	}
	
    /**
     * A new client is created for each request, and released once the body is read into the
     * response. Returns null when the request throws. Status 503 and 408 are only logged, and the
     * response is still returned for the caller to check.
     */
    private static HttpResponse getUrl(String url) {
		// Stays null if execute throws; if a later step throws, the response already received is
		// still returned.
		HttpResponse response = null;
		try {
			LOGGER.debug("Check FESA database REST API: " + url);
			
			// Get HTTP Response client:
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			response = client.execute(request);
			if (response.getEntity() != null) {
				// Buffering copies the body into memory, so it can still be read by callers after
				// the connection manager is shut down two lines below; the order of these two
				// steps matters.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			client.getConnectionManager().shutdown();
			// Check HTTP return code
			int statusCode = response.getStatusLine().getStatusCode(); 
			LOGGER.debug("FESA DB REST request status code: " +statusCode);

			// These two codes are only logged; every status, including errors, is handed back, and
			// callers inspect the status line themselves.
			if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE ) {
				// Service Unavailable
				LOGGER.error("FESA DB REST server unavailable: " + url);
			} else if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT ) {
				// Request Time-out
				LOGGER.error("FESA DB REST server request time-out: " + url);
			}
		}
		catch (Exception e){
			// Any failure, such as a host that cannot be reached or a malformed URL, is logged and
			// turned into a null return instead of an exception.
			LOGGER.info("Error accessing REST interface of FESA database: " + url);
			LOGGER.error(e.getMessage());
		}		
		return response;
	}

    
	/**
	 * Returns the version in the last element of the JSON array when the status is 200 and the
	 * body is not "[]". It returns null for a null response, a non-200 status, an empty array or
	 * any read or parse failure. currentVersion only feeds the log message. A body of one element
	 * with versionMajor 1, versionMinor 2 and versionTiny 3 yields Version(1,2,3).
	 */
	private static Version evaluateResponse(HttpResponse response,
			Version currentVersion) {
			if (response == null) {
				LOGGER.error("No response from DB version query - skipping version check");
				return null;
			}

		try {
			Version versionInDB = null;

			// Extract the BufferedReader of JSON data
			String res = "";
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " +statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				LOGGER.error("REST server connection problem: {}",statusCode);
				// This exception is caught by the catch block at the end of this same method, so
				// the caller receives null rather than an exception.
				throw new FesaException("REST server connection problem: " + statusCode);
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

	        // read all incoming lines and append them to result(res):
	        String line = "";
	        // Lines are joined with no separator; JSON parsing does not depend on the lost line
	        // breaks.
	        while ((line = rd.readLine()) != null) {
	        	res += line;
	        }
	        LOGGER.debug(res);
  		
	        // Parse and print to screen the entity from the JSON response 
	        String name = "";
	        String fesaVersion = "";
	        int versionMajor = -1;
	        int versionMinor = -1;
	        int versionTiny = -1;
	        // Only the exact text "[]" counts as empty; an empty array written in any other form
	        // parses to zero elements and yields Version(-1,-1,-1).
	        if (!res.equals("[]")) {
	        	JSONArray arr = new JSONArray(res);
	        	
	        	for (int i = 0; i < arr.length(); i++)
	        	{
	        		JSONObject obj = arr.getJSONObject(i);
	        		name = obj.getString("name");
	        		versionMajor = obj.getInt("versionMajor");
	        		versionMinor = obj.getInt("versionMinor");
	        		versionTiny = obj.getInt("versionTiny");
	        		fesaVersion = obj.getString("fesaVersion");
	    			LOGGER.info("Found in DB: " + name + " (" 
	        					+ versionMajor + "." + versionMinor + "." + versionTiny
	        					+ "), FESA version: " + fesaVersion);
	        	}
	        	// For now just evaluate the version of the last result(res):
	        	versionInDB = new Version(versionMajor, versionMinor, versionTiny);
	        }
	        else {
				LOGGER.error("FESA design " + name + " (" 
    					+ currentVersion.major + "." + currentVersion.minor + "." + currentVersion.tiny 
    					+ ") is not in the database (" + environment + ").");
		
	        }
	        return versionInDB;
		} 
		catch (Exception e){
			LOGGER.error(e.getMessage());
		}

		return null;
	}
	
	/**
	 * Throws when the stored version is greaterOrEqual the version being exported, so an export
	 * never goes into the database at or below what it already holds. A null stored version means
	 * it was not found or the check was inconclusive, and the method returns without checking.
	 */
	private static void evaluateVersions(String name, Version versionInDB, Version currentVersion) 
		throws FesaException
    {
		if (versionInDB != null) {
			if(versionInDB.greaterOrEqual(currentVersion)) {
				LOGGER.error("FESA design " + name + " (" 
						+ versionInDB.major + "." + versionInDB.minor + "." + versionInDB.tiny 
						+ ") is already in the database (" + environment + ").");
				LOGGER.error("Please adapt the versions in the current FESA design in the workspace prior to the database export.");
				throw new FesaException("FESA design " + name + " (" 
						+ currentVersion.major + "." + currentVersion.minor + "." + currentVersion.tiny 
						+ ") is already in the database (" + environment + ").");
			}
		}
    }

	/**
	 * Maps the environment names to the base URL of the matching client. Any other value gives "",
	 * and the request URLs built from it then have no host part.
	 */
	private static String getRestBaseUrl(String environment) {
		if (environment == "Development") {
			return FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI)
					.getDataManagementService().getBaseUrl(); 	
		}
		else if (environment == "Integration") {
			return FesaDataManagementClient.getInstance(DbEnvironment.INT_GSI)
					.getDataManagementService().getBaseUrl(); 	
		}
		else if (environment == "inUse" || environment == "Production") {
			return FesaDataManagementClient.getInstance(DbEnvironment.PRO_GSI)
					.getDataManagementService().getBaseUrl(); 	
		}

		// Default:
		return "";
	}
	
	
	/**
	 * Refuses an export whose design or deploy unit version is already stored. For a deploy unit,
	 * every class it includes must also be stored already. A FesaException aborts the export;
	 * other failures are wrapped into one.
	 */
	private static void designVersionDBCheck(FesaDocument fesaDocument, String environment) 
			throws FesaException 
    {
			// Built from the environment argument; callers pass the static environment.
			String baseURL = getRestBaseUrl(environment);
    		
    		try {
		    		String url = baseURL;
		
					DesignClass fesaClass = null;
					DeployUnit fesaDU = null;
					FesaEntity entity = fesaDocument.read();
					Version currentVersion = entity.getVersion();
					String name = "";
					int major = -1;
					int minor = -1;
					int tiny = -1;
					// For a document that is neither a design class nor a deploy unit, the URL
					// stays the bare base and name stays empty.
					if (fesaDocument.isDesignClass()) {
						fesaClass = (DesignClass) entity;
						// The URL is the base, the entity kind, the name, then major, minor and
						// tiny, joined by "/". Class Foo 1.2.3 gives base +
						// "/equipment-model/Foo/1/2/3".
						url += "/equipment-model/";
						name = fesaClass.getName();  
						url += name;
						url += "/";
						major = fesaClass.getVersion().major;
						url += Integer.toString(major);
						url += "/";
						minor = fesaClass.getVersion().minor;
						url += Integer.toString(minor);
						url += "/";
						tiny = fesaClass.getVersion().tiny;
						url += Integer.toString(tiny);
					} else if (fesaDocument.isDeployUnit()) {
						fesaDU = (DeployUnit) entity;
						url += "/deploy-unit/";
						name = fesaDU.getName();  
						url += name;
						url += "/";
						major = fesaDU.getVersion().major;
						url += Integer.toString(major);
						url += "/";
						minor = fesaDU.getVersion().minor;
						url += Integer.toString(minor);
						url += "/";
						tiny = fesaDU.getVersion().tiny;
						url += Integer.toString(tiny);

						// For DUs also check the versions of the included FESA classes!
						// Get all FESA design classes from the Deploy Unit:
						String classUrl = baseURL;
						List<DesignClassHeader> fesaClasses = fesaDU.getClasses();
						// Each class header is queried with its exact version. A class that is
						// confirmed missing throws at once and stops the checks on the remaining
						// classes.
						for (DesignClassHeader classHeader : fesaClasses) {
							classUrl = baseURL;
							classUrl += "/equipment-model/";
							classUrl += classHeader.getName();
							classUrl += "/";
							classUrl += Integer.toString(classHeader.getVersion().major);
							classUrl += "/";
							classUrl += Integer.toString(classHeader.getVersion().minor);
							classUrl += "/";
							classUrl += Integer.toString(classHeader.getVersion().tiny);

							LOGGER.trace("Check class URL: " + classUrl);
							HttpResponse response = getUrl(classUrl);
							Version versionInDB =  evaluateResponse(response, classHeader.getVersion());
							if (versionInDB != null) {
					        	LOGGER.info("FESA class design is in database: " + classHeader.getName() + " (" 
									+ versionInDB.major + "." + versionInDB.minor + "." + versionInDB.tiny + ")");
							}
							else {
						        // A successful response without result means the class is missing, otherwise the check is inconclusive:
								if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									throw new FesaException("Class " + classHeader.getName() + " (" 
											+ classHeader.getVersion().major + "." + classHeader.getVersion().minor + "." + classHeader.getVersion().tiny 
											+ ") for DU " + fesaDU.getName() + " (" 
											+ fesaDU.getVersion().major + "." + fesaDU.getVersion().minor + "." + fesaDU.getVersion().tiny 
											+ ") not in database " + environment);
								}
					        	LOGGER.info("FESA class design may or may not be in database: " + classHeader.getName() + " (" 
									+ classHeader.getVersion().major + "." + classHeader.getVersion().minor + "." + classHeader.getVersion().tiny + ")");
							}
						
						}
					}
					
					// The query for the design or deploy unit itself runs only after all included
					// classes have passed.
					Version versionInDB = null;
					try 
					{
					    // Send HTTP request and retrieve response in JSON format:
						HttpResponse response = getUrl(url);
						versionInDB = evaluateResponse(response, currentVersion);	
					}
					catch (IOError e){
						// IOError is an Error, not an Exception, so it is not reached by the catch
						// clauses below; here it is logged and the check treats the stored version
						// as unknown.
						LOGGER.info("Error checking DB Version - IGNORED! " + e.toString());
					}
					
					// A null result means the entity was not found or the check was inconclusive,
					// and either way the export is allowed to go on.
					if (versionInDB != null) {
						evaluateVersions(name, versionInDB, currentVersion);
					}
	        } catch (FesaException e) {
				LOGGER.error(e.getMessage());
				// FesaExceptions from the class loop and from evaluateVersions are passed on
				// unchanged; any other exception is rewrapped with its message only.
				throw e;
	         } catch (Exception e){
				LOGGER.error(e.getMessage());
				throw new FesaException(e.getMessage());
	         }
    }
	

	/**
	 * Holds one stored design version for listFESADesignsInDB. It is an inner, non-static class,
	 * so each instance is tied to a manager, and only code in this package can construct it.
	 */
	public class DesignInfo  {
		String name = "";
		Version version = null;
		Version fesaVersion = null;
		String description = "";
		
		DesignInfo(String name, Version version, Version fesaVersion,
				String description) {
			this.name = name;
			this.version = version;
			this.fesaVersion = fesaVersion;
			this.description = description;
		}
		
		public String getName() {
			return name;
		}
		
		public Version getVersion() {
			return version;
		}
		
		public Version getFesaVersion() {
			return fesaVersion;
		}
		
		public String getDescription() {
			return description;
		}
	}
	
	/**
	 * Queries the REST API for all stored versions of a design class and its subsets, or of a
	 * deploy unit, logs them as a table, and returns them keyed by "major.minor.tiny". The
	 * environment used is the static one. When getUrl returns null, reading the status throws, and
	 * the catch turns that into a FesaException.
	 */
	public Map<String, DesignInfo> listFESADesignsInDB(FesaDocument fesaDocument) 
			throws FesaException 
    {
			Map<String, DesignInfo> versionsInDB = new TreeMap<>(); 
			String baseURL = getRestBaseUrl(environment);
    		
			try {
		    		String url = baseURL;
		
					DesignClass fesaClass = null;
					DeployUnit fesaDU = null;
					FesaEntity entity = fesaDocument.read();
					String name = "";
					// A TreeSet removes duplicate URLs and visits them in string order, so the URL
					// of the class itself is not necessarily queried first.
					Set<String> urls = new TreeSet<String>(); 
					if (fesaDocument.isDesignClass()) {
						fesaClass = (DesignClass) entity;
						url += "/equipment-model/";
						name = fesaClass.getName();
						url += name;
						// The URLs carry no version part, so each request returns every stored
						// version of that name.
						urls.add(url);
						SortedSet<String> subsets = fesaClass.getSubsetNames();
						if (subsets != null) {
							for (String s : subsets) {
								url = baseURL;
								url += "/equipment-model/";
								url += s;
								urls.add(url);
							}
						}
					} else if (fesaDocument.isDeployUnit()) {
						fesaDU = (DeployUnit) entity;
						url += "/deploy-unit/";
						name = fesaDU.getName();  
						url += name;
						urls.add(url);
					}
					
					for (String u : urls) { 
						LOGGER.info("");
						LOGGER.info("Check FESA DB via REST API: {}",u);
						
					    // Send HTTP request and retrieve response in JSON format:
						HttpResponse response = getUrl(u);
  		
						// Extract the BufferedReader of JSON data
						String res = "";
				        // Check if return status code is 200 (OK), else log an error:
						int statusCode = response.getStatusLine().getStatusCode();
						LOGGER.debug("FESA DB REST request status code: " +statusCode);
						if (statusCode == HttpStatus.SC_OK) {
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					        // read all incoming lines and append them to result(res):
					        String line = "";
					        while ((line = rd.readLine()) != null) {
					        	res += line;
					        }
					        LOGGER.debug(res);
					        
					        // Parse and print to screen the entity from the JSON response 
					        if (!res.equals("[]")) {
								String msg = String.format("%-30s %-8s | FESA3 %-7s | %-100s",
														"Name", "Version", "Version", "Description");
								LOGGER.info(msg);

					        	JSONArray arr = new JSONArray(res);

					        	for (int i = 0; i < arr.length(); i++)
					        	{
					        		JSONObject obj = arr.getJSONObject(i);
					        		name = obj.getString("name");
					        		int versionMajor = obj.getInt("versionMajor");
					        		int versionMinor = obj.getInt("versionMinor");
					        		int versionTiny = obj.getInt("versionTiny");
					        		String fesaVersion = obj.getString("fesaVersion");
					        		String description = obj.getString("description");
					        		
					        		// This key is shared by all URLs in the loop, so the same
					        		// version found under the class and under a subset keeps only
					        		// the entry put last. As a string key, "1.10.0" sorts before
					        		// "1.2.0".
					        		String version = versionMajor + "." + versionMinor + "." + versionTiny;
					        		
					        		// The fesaVersion text is parsed by the Version string
					        		// constructor; a parse failure ends the whole listing through
					        		// the catch below.
					        		versionsInDB.put(version, new DesignInfo(name, new Version(versionMajor, versionMinor, versionTiny), new Version(fesaVersion), description) );
					        	}
					    		// Prints every entry gathered so far, including entries from
					    		// earlier URLs, and each row shows the name taken from the last
					    		// parsed element.
					    		for (Map.Entry<String, DesignInfo> entry : versionsInDB.entrySet())
					    		{
									msg = String.format("%-30s %-7s | FESA3 %-7s | %-100s",
																			name, entry.getValue().getVersion(), entry.getValue().getFesaVersion(), entry.getValue().getDescription());
									LOGGER.info(msg);
					    		}
					        }
					        else {
								LOGGER.info("No result for "+u+".");
								LOGGER.info("Nothing found in the database for " + name + ".");
					        }
					    } 
						else {
							LOGGER.error("Bad result for "+u+". (Status code: " +statusCode+ ")");
							LOGGER.error("Please check availability of REST service with the ACO services group");
						}
					}
	         } catch (Exception e){
				LOGGER.error(e.getMessage());
				throw new FesaException(e.getMessage());
	         }
			return versionsInDB;
    }

	/**
	 * Logs, without returning them, the devices the database holds for the instance's deploy unit
	 * and FEC, one formatted row per JSON element. A null response ends in a FesaException,
	 * through the NullPointerException caught below.
	 */
	public void listFESADeviceInformationInDB(InstantiationClass instance) 
			throws FesaException 
    {
			String baseURL = getRestBaseUrl(environment);
    		
			try {
		    		String url = baseURL;
		
			    	// The URL is base + "/instance-unit/" + deploy unit + "/" + FEC + "/" +
			    	// "device", e.g. base/instance-unit/MyDU/fec01/device.
			    	url += "/instance-unit/";
					String duName = instance.getDeployUnitName();  
					url += duName;
					String fecName = instance.getFecName();  
					url += "/";
					url += fecName;
					url += "/";
					url += "device";
					
					LOGGER.info("");
					LOGGER.info("Check FESA DB via REST API: {}",url);
					
				    // Send HTTP request and retrieve response in JSON format:
					HttpResponse response = getUrl(url);
		
					// Extract the BufferedReader of JSON data
					String res = "";
			        // Check if return status code is 200 (OK), else log an error:
					int statusCode = response.getStatusLine().getStatusCode();
					LOGGER.debug("FESA DB REST request status code: " +statusCode);
					if (statusCode == HttpStatus.SC_OK) {
						BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				        // read all incoming lines and append them to result(res):
				        String line = "";
				        while ((line = rd.readLine()) != null) {
				        	res += line;
				        }
				        LOGGER.debug(res);
				        
				        // Parse and print to screen the entity from the JSON response 
				        if (!res.equals("[]")) {
							String msg = String.format("%-50s [%-8s]: %-10s %-30s| %-20s (%-2s.%-2s.%-2s)| %-15s| %-15s| %-15s",
													"Nomen", "DB ID", "FEC", "Servername", "FESA class", "M", "m", "t", "accelerator", "acceleratorZone", "timingDomain");
							LOGGER.info(msg);

				        	JSONArray arr = new JSONArray(res);
				        	
				        	for (int i = 0; i < arr.length(); i++)
				        	{
				        		JSONObject obj = arr.getJSONObject(i);
				        		if (obj != null) {
					        		
					        		String deviceName = "";
					        		String serverName = "";
					        		String deviceFecName = "";
					        		String className = "";
					        		String accelerator = "";
					        		String acceleratorZone = "";
					        		String timingDomain = "";
					        		int dbId = -1;
					        		int classVersionMajor = -1;
					        		int classVersionMinor = -1;
					        		int classVersionTiny = -1;
					        		
					        		// Each field is checked with isNull, so a JSON null or a
					        		// missing key leaves the default: "" for text, -1 for numbers
					        		// and the database ID.
					        		if (!obj.isNull("deviceName")) {
					        			deviceName = obj.getString("deviceName");
					        		}
					        		if (!obj.isNull("serverName")) {
					        			serverName = obj.getString("serverName");
					        		}
					        		if (!obj.isNull("fecName")) {
					        			deviceFecName = obj.getString("fecName");
					        		}
					        		if (!obj.isNull("className")) {
					        			className = obj.getString("className");
					        		}
					        		if (!obj.isNull("classVersionMajor")) {
					        			classVersionMajor = obj.getInt("classVersionMajor");
					        		}
					        		if (!obj.isNull("classVersionMinor")) {
					        			classVersionMinor = obj.getInt("classVersionMinor");
					        		}
					        		if (!obj.isNull("classVersionTiny")) {
					        			classVersionTiny = obj.getInt("classVersionTiny");
					        		}
					        		if (!obj.isNull("accelerator")) {
					        			accelerator = obj.getString("accelerator");
					        		}
					        		if (!obj.isNull("acceleratorZone")) {
					        			acceleratorZone = obj.getString("acceleratorZone");
					        		}
					        		if (!obj.isNull("timingDomain")) {
					        			timingDomain = obj.getString("timingDomain");
					        		}
					        		if (!obj.isNull("dbId")) {
					        			dbId = obj.getInt("dbId");
					        		}
					        		
									// The class version prints as major.minor.tiny, e.g. (1.2.3);
									// missing parts show as -1.
									msg = String.format("%-50s [%-8d]: %-10s| %-30s| %-20s (%2d.%-2d.%-2d)| %-15s| %-15s| %-15s",
											deviceName, dbId, deviceFecName, serverName, className, classVersionMajor, classVersionMinor, classVersionTiny, accelerator, acceleratorZone, timingDomain);
									LOGGER.info(msg);
				        			
				        		}
				        	}
				        }
				        else {
							LOGGER.error("No devices found for deploy-unit " + duName + " in the " + environment + " database with " + url + ": " + res);
				        }
				    } 
					else {
						LOGGER.error("Bad result for "+url+". (Status code: " +statusCode+ ")");
					}
	         } catch (Exception e){
				LOGGER.error(e.getMessage());
				throw new FesaException(e.getMessage());
	         }
    }
	
    /**
     * Selects the FESA3 database environment used for the export.
     * 
     * @param releaseDatabase
     *            name of the database environment (PRO_GSI, SEMI_PRO_GSI, INT_GSI or DEV_GSI)
     */
    public void setReleaseDatabase(String releaseDatabase) {
    	
        DbEnvironment newEnv = null;
        // SEMI_PRO_GSI is sent to the same production service and "Production" environment as
        // PRO_GSI. An unknown name selects DEV_GSI and "Development". A null name throws
        // NullPointerException from the switch.
        switch (releaseDatabase) {
        case "PRO_GSI":
            newEnv = DbEnvironment.PRO_GSI;
    		environment = "Production";
            break;
        case "SEMI_PRO_GSI":
            newEnv = DbEnvironment.PRO_GSI;
    		environment = "Production";
            break;
        case "INT_GSI":
            newEnv = DbEnvironment.INT_GSI;
    		environment = "Integration";
            break;
        case "DEV_GSI":
            newEnv = DbEnvironment.DEV_GSI;
    		environment = "Development";
            break;
        default:
            newEnv = DbEnvironment.DEV_GSI;
    		environment = "Development";
        	break;
        }
        // Services are refreshed only when the enum value changes, so switching between the two
        // production names keeps the existing services, while environment is reassigned in every
        // case.
        if (newEnv != this.dbEnvironment) {
            this.dbEnvironment = newEnv;
            updateDataManagementService();
        }
    }

	/**
	 * Fetches the services of all three environments regardless of the current selection, so a
	 * later environment change only alters which field is used. Both export overloads call this
	 * before doing anything else.
	 */
	protected void updateDataManagementService() {
		this.dataManagementServiceDev = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService();
		this.dataManagementServiceInt = FesaDataManagementClient.getInstance(DbEnvironment.INT_GSI).getDataManagementService();
		this.dataManagementServicePro = FesaDataManagementClient.getInstance(DbEnvironment.PRO_GSI).getDataManagementService();
	}

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    /**
     * @param access JDBC URL, user and password of the controls database for Production and inUse
     */
    public void setProControlsDb(List<String> access) {
        // Takes entries 0, 1 and 2 as URL, user and password, so the list needs at least three
        // entries. The target is a static field, so the last setter call wins for every manager.
        DBEnv.PRO = new DBAccess(access.get(0), access.get(1), access.get(2));
    }

    /**
     * @param access JDBC URL, user and password of the controls database for Integration
     */
    public void setIntControlsDb(List<String> access) {
        DBEnv.INT = new DBAccess(access.get(0), access.get(1), access.get(2));
    }

    /**
     * @param access JDBC URL, user and password of the controls database for Development
     */
    public void setDevControlsDb(List<String> access) {
        DBEnv.DEV = new DBAccess(access.get(0), access.get(1), access.get(2));
    }

    /**
     * @param resourceLocator gives the WR timing configuration TimingConfigurationWR_V1.xml
     */
    public void setResourceLocator(LabResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean export(FesaDocument fesaDocument) throws FesaException {

    	// Refresh the FESA3 database services before the export
    	updateDataManagementService();

    	// Check if the class has subsets:
		if (isSubsetDefined(fesaDocument)==true) {
			// Class design file: First generate/synchronize subsets and .instancesubset, then do the regular export:
			generateSubsetsAndExport(fesaDocument, "");
			// A document whose class design declares subsets is handled entirely by
			// generateSubsetsAndExport with an empty cpu; the regular export below is skipped, and
			// true is returned even if no subset file was found.
			return true;			
		}

		// If no subsets are defined continue with the regular export:
		LOGGER.debug("Exporting {} to FESA3 database", fesaDocument.getName());
		
		// Transfer the instantiation data files:
        try {
	        // Only instantiation documents and .instancesubset files are accepted; anything else
	        // throws. Entities whose FESA version is DEV are refused before anything is sent.
	        if (fesaDocument.isInstantiationClass()) 
	        {
				InstantiationClass entity = (InstantiationClass)fesaDocument.read();

				if (entity.getFesaVersion().isDev()) {
                    throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
				}
				String xml = FileUtils.readFile(fesaDocument);
				// Get FEC name for logging only: 
				List<Node> nl = entity.getNodes(XPATH_SERVER_NAME);
				String fecName = "";
				if (nl.size() > 0) {
					fecName = nl.get(0).getTextContent();
					// Keeps the text after the last dot, e.g. "srv.fec01" gives "fec01"; a name
					// with no dot is kept whole because lastIndexOf returns -1.
					int pos = fecName.lastIndexOf(".");
					fecName = fecName.substring(pos+1, fecName.length());
				}
								
				// If environment matches none of the branches, nothing is inserted, yet the
				// success line is logged and true is returned.
				if (("Production" == environment) || ("inUse" == environment)) {
					LOGGER.debug("Exporting {} to operational FESA3 database", fesaDocument.getName());
					// The raw file text is inserted. The unit is then read back by deploy unit and
					// server name, so that IDs assigned by the database can be copied into the
					// local devices.
					dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName());							
					// Update the .instance file with the ID from the database just uploaded:
					// Extract the instantiation unit from the database just modified and synchronize it with the local file 
					try {
						String extractedXml = dataManagementServicePro.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
						// Check if extraction from database failed
						if (extractedXml == null || extractedXml.isEmpty()) {
					        // This is only a warning: updateLocalEntity is still called with the
					        // value, and any exception it raises is caught and logged below.
					        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", entity.getServerName(),
								entity.getDeployUnitName());
						}
    					// The file is rewritten only when at least one device received a new ID.
    					if (updateLocalEntity(entity, extractedXml)) {
    						// If the local entity and content changed, then write the entity into the file: 
    						fesaDocument.write(entity);
				        	LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
    					}						
					} catch (Exception e) {
						// A synchronisation failure does not fail the export, because the insert
						// has already been done.
						LOGGER.error(e.getMessage());
						LOGGER.error("Error synchronizing local instance file with database information.", e);
					}
	            }
				else if ("Development" == environment) {
					LOGGER.debug("Exporting {} to development FESA3 database", fesaDocument.getName());
					dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName());							
					// Update the .instance file with the ID from the database just uploaded:
					// Extract the instantiation unit from the database just modified and synchronize it with the local file 
					try {
						String extractedXml = dataManagementServiceDev.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
						
					    // Check if extraction from database failed
						if (extractedXml == null || extractedXml.isEmpty()) {
					        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", entity.getServerName(),
								entity.getDeployUnitName());
						}
						
						if (updateLocalEntity(entity, extractedXml)) {
							// If the local entity and content changed, then write the entity into the file: 
							fesaDocument.write(entity);
					        LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error("Error synchronizing local instance file with database information.", e);
					}
	            }
	            else if ("Integration" == environment) {
					LOGGER.debug("Exporting {} to integration system FESA3 database", fesaDocument.getName());
					dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName());							
					// Update the .instance file with the ID from the database just uploaded:
					// Extract the instantiation unit from the database just modified and synchronize it with the local file 
					try {
						String deploymentUnitName = entity.getDeployUnitName();
						String instanceFecName = entity.getFecName();
						String serverName = entity.getServerName();
						String deploymentUnitVersion = entity.getDeployUnitVersion().toString();
						new InstantiationUnitDefinition(deploymentUnitName, instanceFecName, serverName, deploymentUnitVersion);
						// Integration uses the same read back as the other branches, addressed by
						// deploy unit and server name.
						String extractedXml = dataManagementServiceInt.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
					
						// Check if extraction from database failed
						if (extractedXml == null || extractedXml.isEmpty()) {
					        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", entity.getServerName(),
								entity.getDeployUnitName());
						}

						if (updateLocalEntity(entity, extractedXml)) {
							// If the local entity and content changed, then write the entity into the file: 
							fesaDocument.write(entity);
					        LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
						}						
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error("Error synchronizing local instance file with database information.", e);
					}
	            }

		        LOGGER.info("FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
		        
	        } // export instance class
			else if (fesaDocument.getName().endsWith(".instancesubset") == true) {
				FesaEntity entity = fesaDocument.read();
				if (entity.getFesaVersion().isDev()) {
                    throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
				}
				String xml = FileUtils.readFile(fesaDocument);

				// The cast assumes a .instancesubset file reads as an InstantiationClass; a
				// ClassCastException is wrapped into the FesaException at the end.
				InstantiationClass instance  = (InstantiationClass) entity;
				String fecName = instance.getFecName();
				
				// Subset instances are only inserted; no read back and no ID synchronisation
				// happen here.
				if (("Production" == environment) || ("inUse" == environment)) {
					LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
					dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName());
	            }
				else if ("Development" == environment) {
					LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
					dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName());							
	            }
	            else if ("Integration" == environment) {
					LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
					dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName());							
	            }

		        LOGGER.info("Subset FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
				
			} // export subset instance class
			else {
                throw new FesaException("Could not export " + fesaDocument.getName() + ". Document is not an instantiation class");
			}
			
			return true;
        } 
        catch (FesaException e){
            // Just pass the FesaException on:
            throw e;
        } 
        catch (Exception e){
            LOGGER.error("Could not export to database: " + fesaDocument.getName());
            LOGGER.error(e.getMessage());
            // Other exceptions are wrapped with their cause kept; FesaExceptions are rethrown by
            // the clause above without being logged again.
            throw new FesaException("Could not export to database: " + fesaDocument.getName(), e);
        }
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean export(FesaDocument fesaDocument, String cpu) throws FesaException {
    	
		// Unlike the other overload, this one rejects DEV FESA versions before checking for
		// subsets. It then dispatches on the document kind: design class, deploy unit, .subset or
		// .deploysubset. A document of any other kind inserts nothing and still returns true.
		LOGGER.debug("Exporting {} for cpu {} to FESA3 database", fesaDocument.getName(), cpu);
		FesaEntity entity = fesaDocument.read();
		
		if (entity.getFesaVersion().isDev()) {
            throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
		}

    	// Refresh the FESA3 database services before the export
    	updateDataManagementService();

    	// Check if the class has subsets and export them:
		if (isSubsetDefined(fesaDocument)==true) {
			// With subsets defined, every subset file and the cpu go through exportAllSubsets, and
			// the branches below are skipped.
			generateSubsetsAndExport(fesaDocument, cpu);
			return true;
		}
		
        try {
        	// The raw file text is what deploy units and subset files send; design classes send
        	// the prepared text instead.
        	String xml = FileUtils.readFile(fesaDocument);
        	
	        if (fesaDocument.isDesignClass()) 
	        {
	        	// The design is sent with the evaluated constant values added by prepareForExport,
	        	// not as the file text on disk.
	        	String xmlDesign = prepareForExport(fesaDocument);
	        	
				try {
		            boolean isExported = false;
		            if (("Production" == environment) || ("inUse" == environment)) {
	            		// The version check comes before the insert, so a version already stored
	            		// stops the export with a FesaException and nothing is inserted.
	            		designVersionDBCheck(fesaDocument, environment);

				        LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
				        dataManagementServicePro.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
		            	
		            }
		            else if ("Development" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
		            	dataManagementServiceDev.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
		            }
		            else if ("Integration" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
		            	dataManagementServiceInt.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
		            }
				} 
				catch (FesaException e){
					// Just pass the FesaException on:
		            throw e;
				}
		         catch (Exception e){
		            LOGGER.error(e.getMessage());
		            throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
		        }

				LOGGER.info("Class " + fesaDocument.getName() + " inserted into database.");
	        } // export FESA class
			else if (fesaDocument.isDeployUnit()) 
	        {
				try {
		            if (("Production" == environment) || ("inUse" == environment)) {
	            		// Production accepts deploy units only from FESA 4.2.0 up. Otherwise an
	            		// error is logged but nothing is thrown, so the method goes on and returns
	            		// true.
	            		if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0")) == true) {
		            		designVersionDBCheck(fesaDocument, environment);

		            		LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
					        dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
	            		}
	            		else {
	    			        LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.", fesaDocument.getName());
	            		}
		            }
		            else if ("Development" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
		            	dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
		            }
		            else if ("Integration" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
		            	dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
		            }
				} 
				catch (FesaException e){
					// Just pass the FesaException on:
		            throw e;
				}
		         catch (Exception e){
		            LOGGER.error(e.getMessage());
		            throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
		        }

				LOGGER.info("Deploy-unit " + fesaDocument.getName() + " inserted into database.");
	        } // export FESA deploy unit
			else if (fesaDocument.getName().endsWith(".subset") == true) 
	        {
				try {
		            if (("Production" == environment) || ("inUse" == environment)) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
				        dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
	            	
		            }
		            else if ("Development" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
		            	dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
		            }
		            else if ("Integration" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
		            	dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
		            }
				} 
				catch (FesaException e){
					// Just pass the FesaException on:
		            throw e;
				}
		         catch (Exception e){
		            LOGGER.error(e.getMessage());
		            throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
		        }
				
				LOGGER.info("Subset class " + fesaDocument.getName() + " inserted into database.");
	        } // export subset
			else if (fesaDocument.getName().endsWith(".deploysubset") == true) 
	        {
				try {
		            if (("Production" == environment) || ("inUse" == environment)) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
				        dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
	            	
		            }
		            else if ("Development" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
		            	dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
		            }
		            else if ("Integration" == environment) {
	            		designVersionDBCheck(fesaDocument, environment);

		            	LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
		            	dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
		            }
				} 
				catch (FesaException e){
					// Just pass the FesaException on:
		            throw e;
				}
		         catch (Exception e){
		            LOGGER.error(e.getMessage());
		            throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
		        }

				LOGGER.info("Subset deploy-Unit " + fesaDocument.getName() + " inserted into database.");
	        }

	        return true;
		}
		catch (FesaException e){
			// Just pass and print the FesaException:
            LOGGER.error(e.getMessage());
            // FesaExceptions from the branches are logged once here and passed on; the inner catch
            // clauses only rethrow them.
            throw e;
		}
         catch (Exception e){
            LOGGER.error(e.getMessage());
            throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
        }
    }
    

    /**
     * {@inheritDoc}
     */
    public boolean exportAllSubsets(FesaDocument originalDocument, List<FesaDocument> fesaDocuments, String cpu) throws FesaException {

    	// Works in two passes: first every subset document is prepared, then the prepared texts
    	// are inserted in the same order, with the kind of each text taken from the document's
    	// extension.
    	List<String> xmls = new ArrayList<String>();
    	List<FesaDocument> prepared = new ArrayList<FesaDocument>();
		LOGGER.debug("Exporting FESA designs for cpu {} to FESA3 database", cpu);
    	for (FesaDocument fesaDoc : fesaDocuments) {
            try {
	        	// A document whose preparation throws is only logged and gets no entry in xmls,
	        	// nor in prepared, which keeps the documents in the order of xmls.
	        	xmls.add(prepareForExport(fesaDoc));
	        	prepared.add(fesaDoc);
		        LOGGER.info("{} prepared for DB export.", fesaDoc.getName());
			} catch (FesaException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// From here on, fesaDocuments holds only the prepared documents, so index i matches the
    	// position in xmls.
    	fesaDocuments = prepared;

		String extractedXml = "";

		String deploymentUnitName = "";
	    String instanceFecName = "";
	    String serverName = "";
	    String deploymentUnitVersion = "";
		// The original document supplies the names used to read instantiation units back. When it
		// is not an InstantiationClass they stay "", and updateLocalEntity leaves it unchanged.
		FesaEntity entity = originalDocument.read();
		if (entity instanceof InstantiationClass)
		{
			InstantiationClass ic = (InstantiationClass) entity;
			deploymentUnitName = ic.getDeployUnitName();
		    instanceFecName = ic.getFecName();
		    serverName = ic.getServerName();
		    deploymentUnitVersion = ic.getDeployUnitVersion().toString();
		}
		
    	// i is the position in fesaDocuments (the prepared ones) whose name and extension belong to
    	// the current xml.
    	int i = 0;
		for (String xml : xmls) {
			try {
				if (("Production" == environment) || ("inUse" == environment)) {
			        // The test is whether the extension is a substring of the literal, so
			        // ".subset" and "subset" both match. A "deploysubset" or "instancesubset"
			        // extension is not found in ".subset" and falls through to its own branch.
			        if (".subset".contains(fesaDocuments.get(i).getExtension())) {
	            		// Production and integration check class design versions before inserting;
	            		// the development branch inserts without this check, and deploy subsets
	            		// are never checked here.
	            		designVersionDBCheck(fesaDocuments.get(i), environment);

	        	        LOGGER.info("Exporting FESA class design {} to operational FESA3 database", fesaDocuments.get(i).getName());
				        dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
			        }
			        else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
	        	        LOGGER.info("Exporting FESA deploy-unit {} to operational FESA3 database", fesaDocuments.get(i).getName());
				        dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
			        }
			        else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
	        	        LOGGER.info("Exporting FESA instance {} to operational FESA3 database", fesaDocuments.get(i).getName());
				        // After each instance subset insert, the whole unit of the original
				        // instance is read back, and the IDs are written into the original
				        // document, not into the subset file.
				        dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName());							

						// Update the .instance file with the ID from the database just uploaded:
						// Extract the instantiation unit from the database  
						// just modified and synchronize it with the local file
				        try {
							try {
								new InstantiationUnitDefinition(deploymentUnitName, instanceFecName, serverName, deploymentUnitVersion);
								extractedXml = dataManagementServicePro.extractInstantiationUnit(deploymentUnitName, serverName);
								
					            // Check if extraction from database failed
								if (extractedXml == null || extractedXml.isEmpty()) {
							        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", serverName, deploymentUnitName);
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
			            
				            // extractedXml is declared before the loop, so if the extraction above
				            // throws, the value left from an earlier iteration, or "", is what
				            // gets checked and passed on.
				            if (extractedXml == null || extractedXml.isEmpty()) {
				            	LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from production database)", serverName, deploymentUnitName);
				            }

				            if (updateLocalEntity(entity, extractedXml)) {
				            	originalDocument.write(entity);
				            }
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							LOGGER.error("Error synchronizing local instance file with production database information.", e);
						}
		            }
				}
	            else if ("Development" == environment) {
	    	        if (".subset".contains(fesaDocuments.get(i).getExtension())) {
		    	        LOGGER.info("Exporting FESA class design {} to development FESA3 database", fesaDocuments.get(i).getName());
		    	        dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
		        	}
		            else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
		    	        LOGGER.info("Exporting FESA deploy-unit {} to development FESA3 database", fesaDocuments.get(i).getName());
		    	        dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
		            }
		            else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
		    	        LOGGER.info("Exporting FESA instance {} to development FESA3 database", fesaDocuments.get(i).getName());
		    	        dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName());							

						// Update the .instance file with the ID from the database just uploaded:
				        // Extract the instantiation unit from the database just modified and synchronize it with the local file 
						try {
							try {
								new InstantiationUnitDefinition(deploymentUnitName, instanceFecName, serverName, deploymentUnitVersion);
								extractedXml = dataManagementServiceDev.extractInstantiationUnit(deploymentUnitName, serverName);
								
					            // Check if extraction from database failed
								if (extractedXml == null || extractedXml.isEmpty()) {
							        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", serverName, deploymentUnitName);
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
		            
					        if (extractedXml == null || extractedXml.isEmpty()) {
					        	LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from development database)", serverName, deploymentUnitName);
					        }

					        if (updateLocalEntity(entity, extractedXml)) {
				                originalDocument.write(entity);
							}
						} catch (Exception e) {			        
					        LOGGER.error(e.getMessage());
					        LOGGER.error("Error synchronizing local instance file with development database information.", e);
				        }
	            	}
			    }
	            else if ("Integration" == environment) {
	    	        if (".subset".contains(fesaDocuments.get(i).getExtension())) {
	            		designVersionDBCheck(fesaDocuments.get(i), environment);

		    	        LOGGER.info("Exporting FESA class design {} to integration FESA3 database", fesaDocuments.get(i).getName());
		    	        dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
		        	}
		            else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
		    	        LOGGER.info("Exporting FESA deploy-unit {} to integration FESA3 database", fesaDocuments.get(i).getName());
		    	        dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
		            }
		            else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
		    	        LOGGER.info("Exporting FESA instance {} to integration FESA3 database", fesaDocuments.get(i).getName());
		    	        dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName());							

						// Update the .instance file with the ID from the database just uploaded:
				        // Extract the instantiation unit from the database just modified and synchronize it with the local file 
						try {
							try {
								InstantiationUnitDefinition iud = new InstantiationUnitDefinition(deploymentUnitName, instanceFecName, serverName, deploymentUnitVersion);
								// Integration reads the unit back through the overload taking an
								// InstantiationUnitDefinition built from all four names.
								extractedXml = dataManagementServiceInt.extractInstantiationUnit(iud);
								
					            // Check if extraction from database failed
								if (extractedXml == null || extractedXml.isEmpty()) {
							        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", serverName, deploymentUnitName);
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
		            
					        if (extractedXml == null || extractedXml.isEmpty()) {
					        	LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from integration database)", serverName, deploymentUnitName);
					        }

					        if (updateLocalEntity(entity, extractedXml)) {
				                originalDocument.write(entity);
							}
						} catch (Exception e) {			        
					        LOGGER.error(e.getMessage());
					        LOGGER.error("Error synchronizing local instance file with integration database information.", e);
				        }
	            	}
			    }
			} 
			catch (Exception e) {
	            LOGGER.error(e.getMessage());
	            throw new FesaException("Could not export FESA instantiation unit to database for cpu " + cpu, e);
	        }

			i++;
		}

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) {

    	return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException {
    	return null;
    }
    /**
     * {@inheritDoc}
     */
    public String extractFesa210Class(String className, String classVersion) {
       return null;
    }
    
	public void afterPropertiesSet() throws Exception 
	{
	}

    /**
     * Decides whether the class design behind a document declares subsets. A design class is
     * checked directly, a deploy unit through the last class it lists, and an instance through its
     * deploy unit file. Any failure to read or parse returns false.
     */
    private boolean isSubsetDefined(FesaDocument document) 
    {
        try
    	{
    		FesaEntity entity = document.read();
    		if (document.isDesignClass()) 
    		{

    			return this.getSubsetDefinition(document.getAbsolutePath());
    		} 
    		else if (document.isDeployUnit()) {
        		DeployUnit deployUnit = (DeployUnit)entity;
    	        List<DesignClassHeader> classes = deployUnit.getClasses();
    	        String className = "";
    	        for (DesignClassHeader header : classes) {
    	        	className = header.getName(); // Only evaluates the last one for a deploy unit with multiple classes
    	        }
    			// E.g. project path /ws/MyDU and class Foo give /ws/MyDU/../Foo/src/Foo.design. A
    			// deploy unit with no classes gives a path ending in "/src/.design", which fails
    			// to read and yields false.
    			String path2Class = document.getProjectPath() + "/../" + className+ File.separator + "src" + File.separator + className + ".design";
    			return this.getSubsetDefinition(path2Class);
    		} 
    		else if (document.isInstantiationClass())
    		{
    			// Get the deploy unit name from the instance document:
               	List<Node> nl = entity.getNodes(XPATH_DU_NAME);
                String duName = "";
                if (nl.size() > 0) {
                	duName = nl.get(0).getTextContent();
                }
    			// E.g. project path /ws/MyDU and deploy unit name MyDU give
    			// /ws/MyDU/src/MyDU.deploy. A missing name node leaves duName empty, and reading
    			// that file fails, so the catch returns false.
    			String duFile = document.getProjectPath() + File.separator + "src" + File.separator + duName + ".deploy";
                
                FesaDocument duDesign = new FesaDocument(duFile);
                FesaEntity duEntity = duDesign.read();

        		DeployUnit deployUnit = (DeployUnit)duEntity;
    	        List<DesignClassHeader> classes = deployUnit.getClasses();
    	        String className = "";
    	        for (DesignClassHeader header : classes) {
    	        	className = header.getName(); // Only evaluates the last one for a deploy unit with multiple classes
    	        }
    			String path2Class = document.getProjectPath() + "/../" + className+ File.separator + "src" + File.separator + className + ".design";
    			return this.getSubsetDefinition(path2Class);
    		}
    	} 
        catch (Exception e)
    	{
    		// Exception handling: 
    		// Here we do not care about all the Exception-Types but exceptions can happen when files are modified and cannot be parsed
    		// In this case return the default value: 
    		LOGGER.error(e.getMessage());
    	    return false;
    	}
		return false;
    }

	/**
	 * Reads the design file at the given path and reports whether it declares at least one subset;
	 * a missing or unparsable file gives false.
	 */
	boolean getSubsetDefinition(String path2Class) 
	{
		// Read class_design from FESA project parent folder:
		FesaDocument classDesign;
		try {
			classDesign = new FesaDocument(path2Class);

			FesaEntity classEntity;
			classEntity = classDesign.read();
			List<Node> subsetNodes = classEntity.getNodes(XPATH_SUBSETS); 
			// Check here if there are subsets already defined for this class:  
			if (subsetNodes.size() > 0)
			{
				return true;
			}
			else 
			{
				return false;
			}
		} catch (Exception e1) {
			LOGGER.error(e1.getMessage());
			return false;
		}
	}


	/**
	 * Asks the synchronizer that matches the entity's FESA version to create the subset files, and
	 * a non-null result means they were created. It then collects the .subset, .deploysubset and
	 * .instancesubset files from the subset folder and exports them together.
	 */
	private void generateSubsetsAndExport(FesaDocument fesaDocument, String cpu) throws FesaException 
	{
		FesaEntity entity = fesaDocument.read();
		Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
		// 1. Create all required subsets 
		if (synchronizer.synchronizeSubsets(fesaDocument) != null)
		{
			// For design and deploy documents, which sit one folder below the project, the folder
			// is the project's "subset" folder; for a .instance file it is the "subset" folder
			// next to the file.
			String path = fesaDocument.getParentFile().getParentFile().getAbsolutePath() + File.separator + "subset";

			if (fesaDocument.getName().endsWith(".instance")) {
				// 2. Get all subset.xml, .deploysubset and .instancesubset files from subset folder: 
				path = fesaDocument.getParentFile().getAbsolutePath() + File.separator + "subset";
				LOGGER.trace("Path of instance subset: {} " + path);
			}
			else {
				LOGGER.trace("Path of subset file: {}" + path);
			}
			
			LOGGER.info("Subset(s) for {} are created in {}.", fesaDocument.getName(), path);
			
			File	subsetDirectory = new File(path);

			// File.listFiles guarantees no order, so the order in which subset files are exported
			// can differ between file systems.
			File[] subsetFiles = subsetDirectory.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if (name.contains("subset")) {
						return true;
					} else {
						return false;
					}
				}
			});

			// 3. Export all subsets: 

			if ((subsetFiles.length != 0)) {

				List<FesaDocument> subsetDocuments = new ArrayList<FesaDocument>();

				// The name filter only requires "subset" somewhere in the name; these suffix
				// checks keep just the three exportable kinds.
				for (File sFile : subsetFiles) {
					FesaDocument f = new FesaDocument(sFile);
					if (f.getName().endsWith(".subset")) {
						subsetDocuments.add(f);
					}

					if (f.getName().endsWith(".deploysubset")) {
						subsetDocuments.add(f);
					}

					if (f.getName().endsWith(".instancesubset")) {
						subsetDocuments.add(f);
					}
				}

				if (subsetDocuments.size() > 0) {
					exportAllSubsets(fesaDocument, subsetDocuments, cpu);
				}
			}
		}
	}

    public String[] getLabSpecificWarnings(FesaDocument fesaDocument) throws FesaException
    {
        try
        {
            // Any exception, including a FesaException, is rewrapped with the document name.
            return getLabSpecificCriticalWarnings(fesaDocument);
        } 
        catch (Exception e)
        {
            throw new FesaException("Could not export " + fesaDocument.getName(), e);
        }
    }

    /**
     * Implement this interface to provide warnings which need to be displayed to the user, but the application must not be stopped 
     * (like validation warnings).
     *
     * @return an empty string-array.
     * @throws FesaException when encountering any unexpected situation
     */
    public String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException {
        try {
            List<String> specificCriticalWarnings = new ArrayList<String>();

            if (specificCriticalWarnings.isEmpty()) {
                return new String[] {};
            }

            return specificCriticalWarnings.toArray(new String[specificCriticalWarnings.size()]);
        } catch (Exception e) {
            throw new FesaException("Could not export " + fesaDocument.getName(), e);
        }
    }

    /**
     * Update Local Instantiation entity
     * For now only the IDs for the device instances are updated
     * set this database ID to the local instantiation entity 
     * 
     * @param localEntity
     * @param databaseDocument
     * @return <code>true</code> when the localEntity has been modified, <code>false</code> otherwise
     * @throws Exception
     */
    private boolean updateLocalEntity(FesaEntity localEntity, String databaseDocument) throws Exception
    {
    	boolean modified = false;
    	
    	// Entities other than InstantiationClass are left alone and give false.
    	if (localEntity instanceof InstantiationClass)
    	{
    		InstantiationClass localInstance = (InstantiationClass) localEntity;
    		InstantiationClass databaseInstance = new InstantiationClass(XmlUtils.buildDocument(databaseDocument));
    		
    		List<Element> localDevices = localInstance.getAllDeviceElements();
    		for(Element localDevice : localDevices) {
    			if(localDevice.hasAttribute("ID"))
    			{
					// Database ID is present; no further updates required
    				continue;
				}
    				    			
    			String deviceName = localDevice.getAttribute("name");
    			// Local and database devices are matched by the name attribute; a device the
    			// database does not return is skipped with a warning.
    			Element databaseDevice = databaseInstance.getAnyDeviceElement(deviceName);
    			String databaseId = "";
    			if (databaseDevice != null)
    			{
    				databaseId = databaseDevice.getAttribute("ID");
    			}
    			else
    			{
    				LOGGER.warn("Device \"{}\" not found in database instance", deviceName);
    				continue;
    			}
    			// DOM getAttribute returns "" for an absent attribute, so the emptiness test
    			// covers a database device that has no ID. For example, local device DEV1 without
    			// ID and a database ID of 42 gets ID="42", and modified becomes true.
    			if(databaseId == null || databaseId.isEmpty())
    			{
    				LOGGER.warn("Device \"{}\" has no ID in database instance", deviceName);
    				continue;
    			}
    			
    			//set this database ID to the local entity 
    			localDevice.setAttribute("ID", databaseId);
				LOGGER.info("Set device \"{}\" ID to {}", deviceName, databaseId);
				modified = true;
    		}
    	}

    	return modified;
    }

	/**
	 * Removes the instantiation unit from the development or integration database. For production
	 * it only logs a request to have it done by hand. Failures are logged and not rethrown.
	 */
	public void removeInstantiationUnit(String serverName) {
		try {
			LOGGER.info("Removing devices from " + serverName + " from "+environment.toLowerCase()+" FESA3 database...");
			if (("Production" == environment) || ("inUse" == environment)) {
				LOGGER.error("");
				LOGGER.error("For removal of instances for " + serverName + " from the production environment please contact ACO/SER.");
				LOGGER.error("");
			}
			else if ("Development" == environment) {
				dataManagementServiceDev.removeInstantiationUnit(serverName);
			}
			else if ("Integration" == environment) {
				dataManagementServiceInt.removeInstantiationUnit(serverName);
			}
			LOGGER.info("Devices of " + serverName + " from "+environment.toLowerCase()+" FESA3 database removed.");
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
			LOGGER.error("Could not remove devices from " + serverName + " from FESA3 database." 
					+ "\nDevice(s) from this instantiation-unit are probably in use by the LSA database." 
					+ "\nPlease refer to the database experts from ACO/SER for further actions.");
		}
	}

	public void promoteInstance(final String serverName,
			final String targetVersion, 
			final boolean allowUnusedMapping,
			final boolean allowDefaultEvent,
			final boolean allowChangeCustomTypes) {
	}
	
    /**
     * For a design class, writes an evaluated-value attribute onto each non-string constant of the
     * in-memory DOM and returns that DOM as text; the file on disk is not changed. If
     * ConstantsView cannot be built, and for every other document kind, the raw file text is
     * returned.
     */
    private String prepareForExport(FesaDocument fesaDocument) throws FesaException, IOException
    {
    	if (fesaDocument.isDesignClass()) {
    		DesignClass designClass = (DesignClass) fesaDocument.read();
    		ConstantsView constantsView = null;
			try {
				constantsView = new ConstantsView(designClass, fesaDocument.getProjectPath());
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
			if (constantsView != null) {
	
	            for (Element constant : constantsView.getDesignConstants()) {
	
	                if (constantsView.getType(constant).equals(DesignClass.ConstantType.STRING.toString())) {
	                    // Constants of type String already in their evaluated form
	                    continue;
	                }
	
	                constant.setAttribute(EVALUATED_VALUE_ATTR, constantsView.getEvaluatedValue(constant));
	            }
	
	            try {
	                return XmlUtils.nodeToString(designClass.getXmlDocument());
	            } catch (Exception e) {
	                // A serialisation failure is wrapped with an empty message; the cause keeps
	                // the details.
	                throw new FesaException("", e);
	            }
			}
			else {
				return FileUtils.readFile(fesaDocument);
			}
    	}
    	else {
    		return FileUtils.readFile(fesaDocument);
    	}
    }
	
	/**
	 * Strips the ID attribute from every device of an instance document and writes the document
	 * back, even when no device had an ID. Other document kinds are left untouched, and errors are
	 * only logged.
	 */
	public static void removeDeviceInstanceIDs(FesaDocument fesaDocument) throws FesaException {
        try {
 
			if (fesaDocument.isInstantiationClass()) 
	        {
				FesaEntity entity = fesaDocument.read();
				InstantiationClass instanceDesign = (InstantiationClass)entity;
				String instanceName = fesaDocument.getName();
				List<Element> deviceInstances = instanceDesign.getAllDeviceElements();
				for (Element deviceInstance : deviceInstances)
				{
					// Read before the removal so that the removed value can be logged; for a
					// device without ID this is "", and the device is skipped.
					String deviceID = deviceInstance.getAttribute("ID");
					if (deviceInstance.hasAttribute("ID") ) {
						deviceInstance.removeAttribute("ID");
						LOGGER.info("Remove ID " + deviceID + " from device-instance " + instanceName );
					}
				}
				fesaDocument.write(entity);
        	}
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	// **********************************************************************************************
    // The following classes and methods access the controls database directly via JDBC 
    // **********************************************************************************************

	private static class DBAccess {
		/**
		 * One controls database connection triple, filled from a three-entry settings list by the
		 * setters of the manager.
		 */
		private String db_url = "";
		private String username = "";
		private String password = "";

		public String getDBUrl() {
			return db_url;
		}
		public String getUsername() {
			return username;
		}
		public String getPassword() {
			return password;
		}

		public DBAccess(String DBurl, String username, String password) {
			this.db_url = DBurl;
			this.username = username;
			this.password = password;
		}
	}

	/**
	 * The three triples are null until their setters run, and getDBAccess picks one on each call.
	 * Any environment other than Production, inUse or Integration falls back to DEV, and a null
	 * pick makes getDeviceConfigurationUpdate throw NullPointerException.
	 */
	private static class DBEnv {
		// Set from the settings through the bean properties proControlsDb, intControlsDb, devControlsDb
		private static DBAccess PRO;
		private static DBAccess INT;
		private static DBAccess DEV;
		
		/**
		 * Chosen on each call from the static environment.
		 */
		public static DBAccess getDBAccess() {
			if ( environment == "Production" || environment == "inUse") {
				return PRO;
			}
			else if (environment == "Integration") {
				return INT;
			}
			else {
				return DEV;
			}
		}
	}

	/**
	 * Reloaded on every getDeviceConfigurationUpdate call and read by getTimingGroupCode; null
	 * after a failed load, which makes every timing group code empty.
	 */
	private static Document WRTimingConfigurationdocument = null;

	/**
	 * Value holder for the per-device settings read over JDBC; timingConfiguration has the form
	 * "group#code", or is "" when either part is unknown.
	 */
	public static class DeviceConfiguration {
	    private String accelerator = "";
	    private String acceleratorZone = "";
	    private String timingConfiguration = "";
	    
	    public String getAccelerator() {
	        return accelerator;
	    }
	    public String getAcceleratorZone() {
	        return acceleratorZone;
	    }
		public String getTimingConfiguration() {
			return timingConfiguration;
		}
		
	    public DeviceConfiguration(String accelerator, String acceleratorZone, String timingConfiguration) {
	        this.accelerator = accelerator;
	        this.acceleratorZone = acceleratorZone;
	        this.timingConfiguration = timingConfiguration;
	    }
	}
	
	/**
	 * Returns the accelerator, accelerator zone and timing configuration of one device, read by
	 * three separate queries over one connection. Missing rows give empty strings, while an SQL
	 * failure returns null. Exceptions other than SQLException propagate to the caller.
	 */
	public DeviceConfiguration getDeviceConfigurationUpdate(String deviceName) {
		DeviceConfiguration deviceConfiguration = null;

		// The triple is picked by the current static environment, so calls made after
		// setReleaseDatabase query the matching controls database.
		String DB_URL = DBEnv.getDBAccess().getDBUrl();
		String USER = DBEnv.getDBAccess().getUsername();
		String PASS = DBEnv.getDBAccess().getPassword();

		try {

			// The WR timing configuration is needed to resolve the timing group codes
			WRTimingConfigurationdocument = getTimingConfigurationDocument(resourceLocator.getTimingConfigWRResource("TimingConfigurationWR_V1.xml").getPath());

			// A new connection is opened for each call and closed again. An SQL failure returns
			// null instead of a configuration.
			try (Connection conn = DriverManager.getConnection(DB_URL,USER,PASS)) {

				String accelerator = getAcceleratorPerDevice(conn, deviceName);
				String acceleratorZone = getAcceleratorZonePerDevice(conn, deviceName);
				String timingConfiguration = getTimingGroupPerDevice(conn, deviceName);
				deviceConfiguration = new DeviceConfiguration(accelerator, acceleratorZone, timingConfiguration);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}

		return deviceConfiguration;
	}

	private String getAcceleratorPerDevice(Connection conn, String deviceName) {
		// upper() on both sides makes the match case-insensitive, and because LIKE is used, '%'
		// and '_' in deviceName act as wildcards; when several rows match, the last one read wins.
		String query = "select DEVICE_NAME, ACCELERATOR_NAME from CONTROLS.DEVICE_TIMING_CONFIGURATION_V where upper(DEVICE_NAME) like upper(?)";
		LOGGER.debug(query + " [" + deviceName + "]");

		String accelerator = "";
		try (PreparedStatement statement = conn.prepareStatement(query)) {

			statement.setString(1, deviceName);
			// The ResultSet is closed together with the statement when the try-with-resources
			// block ends.
			ResultSet rs = statement.executeQuery();
			LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());
			while (rs.next()) {
				accelerator = rs.getString("ACCELERATOR_NAME");
				LOGGER.debug("ACCELERATOR_NAME: " + accelerator);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}
		return accelerator;
	}

	private String getAcceleratorZonePerDevice(Connection conn, String deviceName) {
		String query = "select DEVICE_NAME, ACCELERATOR_ZONE_NAME from CONTROLS.DEVICE_TIMING_CONFIGURATION_V where upper(DEVICE_NAME) like upper(?)";
		LOGGER.debug(query + " [" + deviceName + "]");

		String acceleratorZone = "";
		try (PreparedStatement statement = conn.prepareStatement(query)) {

			statement.setString(1, deviceName);
			ResultSet rs = statement.executeQuery();
			LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());
			while (rs.next()) {
				acceleratorZone = rs.getString("ACCELERATOR_ZONE_NAME");
				LOGGER.debug("ACCELERATOR_ZONE_NAME: " + acceleratorZone);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}
		return acceleratorZone;
	}

	/**
	 * Combines the timing group and its WR code with "#", e.g. group G1 with code 12 gives
	 * "G1#12"; if either part is empty the result is "".
	 */
	private String getTimingGroupPerDevice(Connection conn, String deviceName) {
		String query = "select DEVICE_NAME, TIMING_GROUP, TIMING_GROUP_ID from CONTROLS.DEVICE_TIMING_CONFIGURATION_V where upper(DEVICE_NAME) like upper(?)";
		LOGGER.debug(query + " [" + deviceName + "]");

		String timingGroup = "";
		String timingGroupID = "";
		try (PreparedStatement statement = conn.prepareStatement(query)) {

			statement.setString(1, deviceName);
			ResultSet rs = statement.executeQuery();
			LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());
			while (rs.next()) {
				timingGroup = rs.getString("TIMING_GROUP");
				// The code lookup relies on the WR document loaded at the start of
				// getDeviceConfigurationUpdate, so this query must run after that load.
				timingGroupID = getTimingGroupCode(timingGroup);
				LOGGER.debug("TIMING_GROUP: " + timingGroup + ", TIMING_GROUP_ID: " + timingGroupID);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}

		if ( ! timingGroup.isEmpty() && ! timingGroupID.isEmpty() ) {
			return timingGroup + "#" + timingGroupID;
		}
		else {
			return "";
		}
	}

	/**
	     * Parse the XML file describing the WR timings
	     * @param path absolute path of the WR definition file 
	     * @return the loaded file, null in case of errors
	     */
	private static Document getTimingConfigurationDocument(String path) {
		// Parse or file errors are logged and give null, which getTimingGroupCode treats as no
		// codes available.
		try {
			return XmlUtils.buildDocument(new File(path));
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Retrieve the code of the WR timing configuration 
	 * @param timingGroupName name of the timing group
	 * @return the timing group code, or an empty string if it cannot be determined
	 */
	private static String getTimingGroupCode(String timingGroupName)
	{
		if(WRTimingConfigurationdocument == null) {
			LOGGER.error("WR timing configuration document not available.");
			return "";
		}
		
		Element root = WRTimingConfigurationdocument.getDocumentElement();
		NodeList nl = null;
		String timingGroupCode="";

		try {
			// Selects timingDomain elements whose name attribute equals the group, under any
			// timing-configuration/accelerator path. The name is inserted between double quotes,
			// so a group name containing a double quote changes the expression.
			nl = XPathAPI.selectNodeList(root, "//timing-configuration/accelerator/timingDomain[@name=\"" + timingGroupName + "\"]");
			if (nl != null) {
				// Return the first result, assuming it is unique and can be
				// directly used as value
				for (int i=0; i<nl.getLength(); i++)
					if(nl.item(i).hasAttributes())
					{
						NamedNodeMap nm = nl.item(i).getAttributes();
						// A matching element is expected to carry a code attribute, because
						// getNamedItem returns null without one and only TransformerException is
						// caught here.
						timingGroupCode = nm.getNamedItem("code").getNodeValue();
						return timingGroupCode;
					}
			}
			else
			{
				LOGGER.error("Timing group " + timingGroupName + " not found in WR timing configuration.");
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		
		// No matching timing group found
		return timingGroupCode;
	}

}
