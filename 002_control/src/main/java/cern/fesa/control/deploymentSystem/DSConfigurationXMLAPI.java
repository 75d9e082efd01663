package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.xerces.dom.ElementImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * API for the metadata XML storage facility of the Depoyment System
 *
 */

public class DSConfigurationXMLAPI {

	/**
	 * All methods here are static and work on a DOM held in memory. None of them writes the
	 * document back to DB_FILE, so edits are lost unless the caller saves the document.
	 */
	private static final ILogger LOGGER = LoggingManager.getLogger(DSConfigurationXMLAPI.class.getName());

	private static String DB_FILE;

	/**
	 * Set from the settings by the release manager.
	 */
	public static void setDbFile(String dbFile) {
		DB_FILE = dbFile;
	}
	
	// FESA state constants 

	public final static String STATE_DEVELOPMENT = "development";
	public final static String STATE_PRODUCTION = "production";
	public final static String STATE_INUSE = "inUse";	
	
	// Constant strings used in the binary-repository XML file

	private final static String NAME_TAG = "name";
	private final static String VERSION_TAG = "version";
	private final static String FESA_VERSION_TAG = "fesaVersion";
	private final static String STATE_TAG = "state";
	private final static String ID_TAG = "id";
	private final static String TIMESTAMP_TAG = "timestamp";
	private final static String DEPLOY_UNIT_TAG = "deploy-unit";
	private final static String PATH_DEPLOY_UNITS = "//root/deploy-units";
	/**
	 * "//root/deploy-units/deploy-unit", the XPath every deploy-unit lookup below relies on.
	 */
	private final static String PATH_DEPLOY_UNIT = PATH_DEPLOY_UNITS + "/" + DEPLOY_UNIT_TAG;
	
	// Constant strings used for information about Front End Computers, their configuration and the deployed FESA DUs

	private static final String XPATH_FECS = "//root/FECs";
	private static final String FEC_TAG = "FEC";
	private static final String HOST_NAME_TAG = "hostname";
	private final static String CONFIGURATION_TAG = "configuration"; 
	private final static String OSIMAGE_TAG = "os-image";
	private final static String TIMING_TAG = "timing";
	private final static String TIMING_FIRMWARE_TAG = "timing_firmware";
	private final static String FESA_TAG = "FESA";
	private final static String ENVIRONMENT_TAG = "environment";
	private final static String DRIVERS_TAG = "drivers";
	private final static String DRIVER_TAG = "driver";
	private final static String USERCOMFORT_TAG = "userComfort";
	private final static String VALUE_ATTR = "value";
	private final static String FESASW_TAG = "FESAsoftware";
	private static final String INFORMATION_TAG = "information";
	private final static String STARTTIME_TAG = "starttime";
	private final static String IDREF_ATTR = "idref";

/*  The XML file has the following structure:

	<root>
  		<deploy-units>
  			<deploy-unit name="BINARY_SIMULATOR" version="1.0.2" fesaVersion="3.1.5" state="development" id="0" timestamp="34343434343434"/>
  		    <deploy-unit name="BINARY_SIMULATOR" version="1.0.3" fesaVersion="3.1.5" state="development" id="0" timestamp="2323232323"/>
		    <deploy-unit name="BINARY_SIMULATOR" version="1.1.0" fesaVersion="3.1.4" state="production" id="0" timestamp="23232323232"/>
  		</deploy-units>		
		<FECs>
  			<FEC hostname="...">
  				<information>
  					<starttime value="PcIsDown"/>
  				</information>
  				<configuration>
					<os-image value="scientific-linux-v6.7"/>
					<timing value="3.6.5"/>
					<timing_firmware value="L_2_01"/>
					<FESA value="3.1.8"/>
					<environment value="production"/>
					<drivers>
						<driver value="TODO"/>
					</drivers>
					<userComfort value="true"/>
    		    </configuration>
				<FESAsoftware>
  					<deploy-unit idref="1" name="BINARY_SIMULATOR"/>
  					<deploy-unit idref="2" name="FREQUENCY_SERVER"/>
  				</FESAsoftware>
  			</FEC>
  		</FECs>
  	</root>
*/

	// XML access primitives
	/**
	 * Read document 
	 * @param file XML DB file
	 * @return XML DB as document
	 */
	public static Document getDocument(File file) {
		// Any read or parse failure is only logged and null is returned, so callers must check for
		// null before calling getDocumentElement.
		try {
			return XmlUtils.buildDocument(file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}
	

	/**
	 * Get or create the info file containing all the informations.
	 * @return the info file, or null if it could not be created
	 */
	public static File getOrCreateInfoFile() {
		// A missing file is created empty, with no root element. The lookups in this class expect
		// a root with deploy-units and FECs children.
		File file = new File(DB_FILE);
		if (!file.exists()) {
			try {
				file.createNewFile();				
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		// This checks again instead of trusting createNewFile, so null is returned only when the
		// file still does not exist, for example when its directory is missing.
		if (file.exists()) {
			return file;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Insert the metadata of a DeployUnit into the XML DB file.
	 * This enables the FESA Deploy Units (DU) to be tracked.
	 * A DU consists of FESA devices which are tested and assembled for deployment
	 * on FESA front ends.
	 *  
	 * @param document XML DB file
	 * @param deployUnit DU metadata
	 * @return Result object reporting if the DU binary is to be copied, or null on error
	 */
	public static DSConfigResult insertDeployUnit(Document document, DSDeployUnit deployUnit) {
		
		// Every failure below ends in the catch and returns null. This covers a null state, a
		// missing deploy-units element and a non-numeric id.
		try { 
			String state = deployUnit.getState(); // state of DU (development, production, inUse)
			
			// Check if DU is already registered in DS PPM.
			// As a DU in development mode can be updated (i.e. packaged again after changes in devices, supported FESA version etc.)
			// it will result in the same DU with the same DU version but 
			// multiple packages (built from the same sources w/ different FESA version).
			// The version string helps to differentiate between these packages but
			// the timestamp can then be compared in order to determine the latest version.
			
			DSConfigResult dsConfigResult = new DSConfigResult(document, false); // default: copying options not set
			
			Element parent = document.getDocumentElement(); // root
			
			// The three states differ in the copy flag for a name and version that are already
			// registered: development asks to copy the repackaged binary again, while production
			// and inUse keep the stored one. A state matching none of the three returns the
			// default result and leaves the document unchanged.
			if (state.equals(STATE_DEVELOPMENT)) { // development
				
				// This matches on name and version only, not on state, so an entry registered
				// under another state counts as existing. Names and versions are placed inside
				// double-quoted XPath literals and must not contain a double quote.
				Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + NAME_TAG + "=\"" + deployUnit.getName() + "\"][@" + VERSION_TAG + "=\"" + deployUnit.getVersion() + "\"]");
				if (duNode != null) {
					// This DU is already in the DS PPM DU information file, update its timestamp
					Element duElement = (Element)duNode;
					duElement.setAttribute(TIMESTAMP_TAG, deployUnit.getTimestamp());

					LOGGER.info("Deployment System: deploy-unit information updated.");
					dsConfigResult.setCopyBinary(true);
					return dsConfigResult;
				}
				
				// Create the deploy-unit node
				Element deployUnitElement = document.createElement(DEPLOY_UNIT_TAG);
				deployUnitElement.setAttribute(NAME_TAG, deployUnit.getName());
				deployUnitElement.setAttribute(VERSION_TAG, deployUnit.getVersion());
				deployUnitElement.setAttribute(FESA_VERSION_TAG, deployUnit.getFesaVersion());
				deployUnitElement.setAttribute(STATE_TAG, state);
				// This ID is provisional: both branches below replace it, so the value from
				// deployUnit.getId() is never stored.
				deployUnitElement.setAttribute(ID_TAG, String.valueOf(deployUnit.getId()));
				deployUnitElement.setAttribute(TIMESTAMP_TAG, deployUnit.getTimestamp());
				
				// Look up the existing deploy-unit nodes to derive the next ID
				NodeList DUs = XPathAPI.selectNodeList(parent,PATH_DEPLOY_UNIT);
				// The new ID is the ID of the last entry in document order plus one, not the
				// maximum. For IDs 0, 1, 4, 2 in that order the new entry gets 3. If that last
				// entry's id is empty or non-numeric, Integer.valueOf throws, the call returns
				// null and nothing is appended.
				if (DUs.getLength() > 0) {
					for (int i = 0; i < DUs.getLength(); i++) {
						Element duElement = (Element)DUs.item(i);
						
						// Only the last iteration acts; earlier entries are visited but not used.
						if (i == DUs.getLength()-1) {
							// last element found
							String ID = duElement.getAttribute(ID_TAG);

							int id = Integer.valueOf(ID);
							id++;
							deployUnitElement.setAttribute(ID_TAG, String.valueOf(id)); // increment ID by one and set new one

							// The parent is the deploy-units element, so the new entry goes to its
							// end and becomes the "last" entry for the next ID derivation.
							duElement.getParentNode().appendChild(deployUnitElement);	
							dsConfigResult.setCopyBinary(true);
						}
					}
					return dsConfigResult;
					
				} else if (DUs.getLength() == 0) {
				    // No deploy-unit nodes inside the internal DB so far
					Node deployUnits = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNITS);
					// This needs a deploy-units element under root. If it is absent, appendChild
					// on null is caught and null is returned.
					deployUnitElement.setAttribute(ID_TAG, "0");
					// 1st deployed unit: Append it to the deploy-units node.
					deployUnits.appendChild(deployUnitElement);	
					dsConfigResult.setCopyBinary(true);
				}

				return dsConfigResult;
			
			} else if (state.equals(STATE_PRODUCTION)) { // production
				
				Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + NAME_TAG + "=\"" + deployUnit.getName() + "\"][@" + VERSION_TAG + "=\"" + deployUnit.getVersion() + "\"]");
				if (duNode != null) {
					// This DU is already in the DS PPM DU information file, update its timestamp
					Element duElement = (Element)duNode;
					duElement.setAttribute(TIMESTAMP_TAG, deployUnit.getTimestamp());

					LOGGER.info("Deployment System: deploy-unit information updated.");
					// The entry is already registered, so only its timestamp changes and no binary
					// copy is requested.
					dsConfigResult.setCopyBinary(false);
					return dsConfigResult;
				}
				
				// Not existing yet: create and add the deploy-unit node
				Element deployUnitElement = document.createElement(DEPLOY_UNIT_TAG);
				deployUnitElement.setAttribute(NAME_TAG, deployUnit.getName());
				deployUnitElement.setAttribute(VERSION_TAG, deployUnit.getVersion());
				deployUnitElement.setAttribute(FESA_VERSION_TAG, deployUnit.getFesaVersion());
				deployUnitElement.setAttribute(STATE_TAG, state);
				deployUnitElement.setAttribute(ID_TAG, String.valueOf(deployUnit.getId()));
				deployUnitElement.setAttribute(TIMESTAMP_TAG, deployUnit.getTimestamp());
				
				// Look up the existing deploy-unit nodes to derive the next ID
				NodeList DUs = XPathAPI.selectNodeList(parent,PATH_DEPLOY_UNIT);
				if (DUs.getLength() > 0) {
					for (int i = 0; i < DUs.getLength(); i++) {
						Element duElement = (Element)DUs.item(i);
						
						if (i == DUs.getLength()-1) {
							// last element found
							String ID = duElement.getAttribute(ID_TAG);

							// This follows the same ID rule as the development branch: the last
							// entry's ID plus one.
							int id = Integer.valueOf(ID);
							id++;
							deployUnitElement.setAttribute(ID_TAG, String.valueOf(id)); // increment ID by one and set new one

							duElement.getParentNode().appendChild(deployUnitElement);
							dsConfigResult.setCopyBinary(true); // copy the new DU
						}
					}
					return dsConfigResult;
					
				} else if (DUs.getLength() == 0) {
				    // No deploy-unit nodes inside the internal DB so far
					Node deployUnits = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNITS);
					deployUnitElement.setAttribute(ID_TAG, "0");
					// 1st deployed unit: Append it to the deploy-units node.
					deployUnits.appendChild(deployUnitElement);		
					dsConfigResult.setCopyBinary(true); // copy the new DU

				}
				return dsConfigResult;
				
			} else if (state.equals(STATE_INUSE)) { // inUse
				
				Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + NAME_TAG + "=\"" + deployUnit.getName() + "\"][@" + VERSION_TAG + "=\"" + deployUnit.getVersion() + "\"]");
				// inUse reverses the order of the other branches: an unregistered name and version
				// is added and copied, while a registered one only gets a new timestamp.
				if (duNode == null) {
					// This DU is not in the DS PPM DU information file, so add it.
					
					// Create the deploy-unit node.
					Element deployUnitElement = document.createElement(DEPLOY_UNIT_TAG);
					deployUnitElement.setAttribute(NAME_TAG, deployUnit.getName());
					deployUnitElement.setAttribute(VERSION_TAG, deployUnit.getVersion());
					deployUnitElement.setAttribute(FESA_VERSION_TAG, deployUnit.getFesaVersion());
					deployUnitElement.setAttribute(STATE_TAG, state);
					deployUnitElement.setAttribute(ID_TAG, String.valueOf(deployUnit.getId()));
					deployUnitElement.setAttribute(TIMESTAMP_TAG, deployUnit.getTimestamp());
					
					// Look up the existing deploy-unit nodes to derive the next ID
					NodeList DUs = XPathAPI.selectNodeList(parent,PATH_DEPLOY_UNIT);
					if (DUs.getLength() > 0) {
						for (int i = 0; i < DUs.getLength(); i++) {
							Element duElement = (Element)DUs.item(i);
							
							if (i == DUs.getLength()-1) {
								// last element found
								String ID = duElement.getAttribute(ID_TAG);

								int id = Integer.valueOf(ID);
								id++;
								deployUnitElement.setAttribute(ID_TAG, String.valueOf(id)); // increment ID by one and set new one

								duElement.getParentNode().appendChild(deployUnitElement);	
								dsConfigResult.setCopyBinary(true);
							}
						}
						return dsConfigResult;
						
					} else if (DUs.getLength() == 0) {
					    // No deploy-unit nodes inside the internal DB so far
						Node deployUnits = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNITS);
						deployUnitElement.setAttribute(ID_TAG, "0");
						// 1st deployed unit: Append it to the deploy-units node.
						deployUnits.appendChild(deployUnitElement);	
						dsConfigResult.setCopyBinary(true);
					}
					return dsConfigResult;
				} else {
					// This DU is already in the DS PPM DU information file, update its timestamp
					Element duElement = (Element)duNode;
					duElement.setAttribute(TIMESTAMP_TAG, deployUnit.getTimestamp());
				
					LOGGER.info("Deployment System: deploy-unit information updated.");
					dsConfigResult.setCopyBinary(false);
					return dsConfigResult;
				}
			}
			// Reached only for a state other than development, production or inUse, with
			// copyBinary still false.
			return dsConfigResult;
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}
	
	
	/**
	 * Check if a DU with given name, version and state is already registered in the DS XML db file.
	 * @param document XML DB file
	 * @param deployUnit DU metadata
	 * @return True if DU exists in XML DB
	 */
	public static boolean deployUnitExists(Document document, DSDeployUnit deployUnit) {
		boolean duExists = false;
		
		try {
			Element parent = document.getDocumentElement(); // root
			// Unlike the lookups in insertDeployUnit, this one also matches state. Any XPath error
			// is logged and reported as false.
			Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + NAME_TAG + "=\"" + deployUnit.getName() + "\"][@" + VERSION_TAG + "=\"" + deployUnit.getVersion() + "\"][@" + STATE_TAG + "=\"" + deployUnit.getState() + "\"]");
			if (duNode != null) {
				duExists = true;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return duExists;
	}

	
	/**
	 * Check if the Front End Computer with the given hostname exists in the internal config
	 * @param document XML DB file
	 * @param fec hostname of the FEC
	 * @return True if FEC exists
	 */
	public static boolean fecExists(Document document, String fec) {
		boolean fecExists = false;
		
		try {
			Element parent = document.getDocumentElement(); // root
			
			// The hostname must not contain a double quote. A lookup error is reported as false,
			// the same as "not found".
			Node fecNode = XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fec + "\"]");
			if (fecNode != null) {
				fecExists = true;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return fecExists;
	}
	
	
	/**
	 * Add/change configuration entry in the internal DS XML file for a given FEC.
	 * Here as well the FESA Deploy Units (DU) deployed and running on the FEC
	 * are taken into account.
	 * @param document XML DB file
	 * @param fecName Name of FEC in DS DB
	 * @param fecConfig Configuration instance used by DS PPM GUI to store this FEC's configuration
	 * @return Result object reporting if FEC configuration was changed in the DS XML DB
	 */
	public static DSConfigResult insertFECconfiguration(Document document, String fecName, FECconfigResult fecConfig) {

		// The metadata config file looks like this:
		
/*		<root>
  			<deploy-units>
  				...
  			</deploy-units>
  			<FECs>
  			<FEC hostname="...">
  				<configuration>
					<os-image value="scientific-linux-v6.7"/>
					<timing value="3.6.5"/>
					<timing_firmware value="L_2_01"/>
					<FESA value="3.1.8"/>
					<environment value="production"/>
					<drivers>
						<driver value="TODO"/>
					</drivers>
					<userComfort value="true"/>
  				</configuration>
				<FESAsoftware>
  					<deploy-unit idref="1" name="BINARY_SIMULATOR"/>
  					<deploy-unit idref="2" name="FREQUENCY_SERVER"/>
  				</FESAsoftware>
  			</FEC>
  			</FECs>
  		</root> 
*/
	
		try {
			// copyBinary is never set in this method, so a non-null result only means that no
			// exception occurred.
			DSConfigResult dsConfigResult = new DSConfigResult(document, false); // default: copying options not set
			Element parent = document.getDocumentElement(); // root
			// This needs an existing FECs element. Without it the final append fails and null is
			// returned.
			Node fecsElement = XPathAPI.selectSingleNode(parent,XPATH_FECS); // FECs
			// Is config XML already containing the FEC?
			Node fecNode = XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]");
			Element fecElement = null;
			Element configuration = null;
			if (fecNode == null) {
				// New FEC configuration entry
				fecElement = document.createElement(FEC_TAG);
				fecElement.setAttribute(HOST_NAME_TAG, fecName);
				// Create the configuration node
				configuration = document.createElement(CONFIGURATION_TAG);
			} else {
				// Existing FEC configuration entry, overwrite old config data, i.e. delete desired nodes to re-new later
				fecElement = (Element)fecNode;
				
				Node fecConfigNode = XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]/" + CONFIGURATION_TAG);
				Node fecFSWNode = XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]/" + FESASW_TAG);
			    // Only the first configuration and the first FESAsoftware child are removed. Other
			    // children, such as information, stay on the FEC element.
			    if (fecConfigNode != null) {
            		fecNode.removeChild(fecConfigNode);
            	}
			    if (fecFSWNode != null) {
            		fecNode.removeChild(fecFSWNode);
            	}
		    	configuration = document.createElement(CONFIGURATION_TAG); // re-new config and FESA software nodes
			}
			// Always true here, since both branches above set both elements.
			if (fecElement != null && configuration != null) {
				// os (OS Image)
				Element osImage = document.createElement(OSIMAGE_TAG);
				osImage.setAttribute(VALUE_ATTR, fecConfig.getOsImage().getName());
				configuration.appendChild(osImage);
				
				// timing
				Element timing = document.createElement(TIMING_TAG);
				timing.setAttribute(VALUE_ATTR, fecConfig.getTimingVersion().getTimingVersion());
				configuration.appendChild(timing);
				
				// timing_firmware (currently not used)
				Element timingFW = document.createElement(TIMING_FIRMWARE_TAG);
				// Fixed value; nothing from fecConfig is stored for timing_firmware.
				timingFW.setAttribute(VALUE_ATTR, "TODO");
				configuration.appendChild(timingFW);
				
				// FESA version
				Element fesa = document.createElement(FESA_TAG);
				fesa.setAttribute(VALUE_ATTR, fecConfig.getFesaVersion().getFESAversion());
				configuration.appendChild(fesa);
				
				// environment
				Element environment = document.createElement(ENVIRONMENT_TAG);
				// Any other state, including inUse, leaves the environment element without a value
				// attribute. A null state ends in the catch.
				if (fecConfig.getState().equals(STATE_DEVELOPMENT)) {
					environment.setAttribute(VALUE_ATTR, "development");
				} else if (fecConfig.getState().equals(STATE_PRODUCTION)) {
					environment.setAttribute(VALUE_ATTR, "production");
				}
				configuration.appendChild(environment);
				
				// drivers		
				Element drivers = document.createElement(DRIVERS_TAG);
				Element driver = document.createElement(DRIVER_TAG);
				driver.setAttribute(VALUE_ATTR, "TODO");
				drivers.appendChild(driver);
				configuration.appendChild(drivers);
				
				// userComfort
				Element userComfort = document.createElement(USERCOMFORT_TAG);
				userComfort.setAttribute(VALUE_ATTR, fecConfig.getMisc().isValue() ? "true" : "false");
				configuration.appendChild(userComfort);
				
				// An existing FEC gets its children rebuilt in the same order: configuration
				// first, then FESAsoftware.
				fecElement.appendChild(configuration);
							
				// List of FESA DU deployed on FEC
				
				Element fesaSoftware = document.createElement(FESASW_TAG);
				// FESAsoftware is appended even when no DUs are selected, so it can exist with no
				// children.
				if (fecConfig.getSelectedDeployUnits() != null) {
					// Loop over DUs selected in GUI for configuration to be deployed on FEC
					Set<DSDeployUnit> dus = fecConfig.getSelectedDeployUnits();
				    if (!dus.isEmpty()) {
				    	for (DSDeployUnit du : dus) {
						    Element duNode = document.createElement(DEPLOY_UNIT_TAG);
						    duNode.setAttribute(IDREF_ATTR, String.valueOf(du.getId()));
						    duNode.setAttribute(NAME_TAG, du.getName());
						    fesaSoftware.appendChild(duNode);
				    		LOGGER.info("DS: DU " + du.getName() + " (ID: {}) added to configuration of FEC {}.", du.getId(), fecName);
				    	}
				    }
				}
				// For an existing FEC, appending it to FECs afterwards moves it to the end of the
				// list instead of duplicating it. DOM appendChild first detaches a node from its
				// old position.
				fecElement.appendChild(fesaSoftware);
				
				// Append FEC fragment to the final doc
				fecsElement.appendChild(fecElement);
			}
			return dsConfigResult;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	
	/**
	 * Get ID for a given DU name and version. 
	 * @param document XML DB file
	 * @param deployUnit DU name
	 * @param deployUnitVersion DU version
	 * @return ID
	 */
	public static int getIDOfDeployUnit(Document document, String deployUnit, String deployUnitVersion) {
		// -1 means no match, no id attribute, a non-numeric id or an XPath error. When name and
		// version repeat, the first entry in document order wins.
		int id = -1; 	
		try {
			Element parent = document.getDocumentElement(); // root
			Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + NAME_TAG + "=\"" + deployUnit + "\"][@" + VERSION_TAG + "=\"" + deployUnitVersion + "\"]");
			if (duNode != null) {			
				NamedNodeMap attr = duNode.getAttributes();
				Node idAttr = attr.getNamedItem(ID_TAG);
				if (idAttr != null) {
					id = Integer.valueOf(idAttr.getNodeValue());
				}
			}
			return id;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return id;
		}	
	}
	
	
	/**
	 * Get version of the DU with the given ID. 
	 * @param document XML DB file
	 * @param deployUnit DU name
	 * @param id ID of the unique DU
	 * @return The version (if found) of the DU with the given ID
	 */
	public static String getVersionOfDeployUnit(Document document, String deployUnit, String id) {
		// An empty string means either not found or an error; callers cannot tell the two apart.
		String version = ""; 	
		try {
			Element parent = document.getDocumentElement(); // root
			Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + NAME_TAG + "=\"" + deployUnit + "\"][@" + ID_TAG + "=\"" + id + "\"]");
			if (duNode != null) {			
				NamedNodeMap attr = duNode.getAttributes();
				Node versionAttr = attr.getNamedItem(VERSION_TAG);
				if (versionAttr != null) {
					version = versionAttr.getNodeValue();
				}
			}
			return version;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return version;
		}	
	}
	
	
	/**
	 * Get name of the DU with the given ID. 
	 * @param document XML DB file
	 * @param id ID of the unique DU
	 * @return The name (if found) of the DU with the given ID
	 */
	public static String getNameOfDeployUnit(Document document, String id) {
		String name = ""; 	
		try {
			Element parent = document.getDocumentElement(); // root
			// This matches on ID alone, so the first entry carrying that ID in document order
			// wins.
			Node duNode = XPathAPI.selectSingleNode(parent,PATH_DEPLOY_UNIT + "[@" + ID_TAG + "=\"" + id + "\"]");
			if (duNode != null) {			
				NamedNodeMap attr = duNode.getAttributes();
				Node nameAttr = attr.getNamedItem(NAME_TAG);
				if (nameAttr != null) {
					name = nameAttr.getNodeValue();
				}
			}
			return name;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return name;
		}	
	}
	
	
	/**
	 * Add/change configuration entry in the internal DS XML file for a given FEC.
	 * Here the FESA Deploy Units (DU) deployed and running on the FEC
	 * are taken into account.
	 * @param document XML DB file
	 * @param fecName Name of FEC in DS DB
	 * @param deployUnit name of the DU to be deployed on FEC
	 * @param deployUnitVersion version of the DU
	 * @return Result object reporting if FEC configuration was changed in the DS XML DB
	 */	
	public static DSConfigResult configureDeployUnitOnFEC(Document document, String fecName, String deployUnit, String deployUnitVersion) {
		
		try {
			DSConfigResult dsConfigResult = new DSConfigResult(document, false); // default: copying options not set
			
			Element parent = document.getDocumentElement(); // root, DS XML file
			
			// -1 when this name and version are not registered. The idLatest checks below then
			// skip adding a reference and log an error instead.
			int idLatest = getIDOfDeployUnit(document,deployUnit,deployUnitVersion); // get recent deploy-unit's id from db file

			
			Version duVersionNew = new Version(deployUnitVersion);
			
			// Locate the according deploy-unit node in the DS XML metadata file under the individual FEC

			String xpathFEsw = XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]/" + FESASW_TAG;
			Node fesaSWNode = XPathAPI.selectSingleNode(parent,xpathFEsw);
			if (fesaSWNode != null) {
				// FEsw node already there 
				
				String xPathDUref = xpathFEsw + "/" + DEPLOY_UNIT_TAG +  "[@" + NAME_TAG + "=\"" + String.valueOf(deployUnit) +  "\"]"; // Version string is not of interest at this point
				// The expression starts with "//", so it resolves from the document root whatever
				// the context node is; the hostname filter keeps it to this FEC. Matching on name
				// alone keeps one reference per DU name per FEC.
				Node DUref = XPathAPI.selectSingleNode(fesaSWNode,xPathDUref);
				if (DUref != null) {
					// deploy-unit node is there already, check if it needs to be updated w/ newest version
					if (DUref.hasAttributes()) {	

						NamedNodeMap attr = DUref.getAttributes();
						Node idref = attr.getNamedItem(IDREF_ATTR);
						Node nameAttr = attr.getNamedItem(NAME_TAG);
						if (idref != null && nameAttr != null) {
							String idrefv = idref.getNodeValue();
							String name = nameAttr.getNodeValue();
							
							// Update idref if it refers to another ID and the new DU version is greater than the referenced one
							if (!idrefv.equals(String.valueOf(idLatest)) && name.equals(deployUnit) && duVersionNew.greaterThan(new Version(getVersionOfDeployUnit(document,deployUnit,idrefv)))) {
							    // set "idref" to the id of the recent deploy-unit
								idref.setNodeValue(String.valueOf(idLatest));
							}
						}
					}
				} else {
					// deploy-unit not there at all
					
					if (idLatest != -1 && !deployUnit.isEmpty()) {
						Element deployUnitE = document.createElement(DEPLOY_UNIT_TAG);
						deployUnitE.setAttribute(IDREF_ATTR, String.valueOf(idLatest));
						deployUnitE.setAttribute(NAME_TAG, deployUnit);
						fesaSWNode.appendChild(deployUnitE);
					} else {
						LOGGER.error("DS: ID could not be retrieved for deploy-unit {} from DS FEC configuration file.",deployUnit);
					}
				}
			} else { 
				// FESA software node does not exist for this FEC yet, therefore create it as well
				String xPathDUref = xpathFEsw + "/" + DEPLOY_UNIT_TAG +  "[@" + IDREF_ATTR + "=\"" + String.valueOf(idLatest) +  "\"]"; // Version string is not of interest at this point
				Node DUref = XPathAPI.selectSingleNode(parent,xPathDUref);
				if (DUref == null) {
					// deploy-unit not already in internal config file
					
					// Create FEC node
					Node fecRootNode = XPathAPI.selectSingleNode(parent,XPATH_FECS);
					// The new FEC element gets only FESAsoftware; no configuration or information
					// element is created here.
					Element fecElem = document.createElement(FEC_TAG);
					fecElem.setAttribute(HOST_NAME_TAG, fecName);
					fecRootNode.appendChild(fecElem); 
					
					// FESA software node
					Element fesaSW = document.createElement(FESASW_TAG);
					if (idLatest != -1 && !deployUnit.isEmpty()) {
						Element deployUnitE = document.createElement(DEPLOY_UNIT_TAG);
						deployUnitE.setAttribute(IDREF_ATTR, String.valueOf(idLatest));
						deployUnitE.setAttribute(NAME_TAG, deployUnit);
						fesaSW.appendChild(deployUnitE);

					} else {
						LOGGER.error("DS: ID could not be retrieved for deploy-unit {} from DS FEC configuration file.",deployUnit);
					}
					fecElem.appendChild(fesaSW);
				}
			}
			// copyBinary is never set in this method, so a non-null result only means that no
			// exception occurred.
			return dsConfigResult;
	    } catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}
	

	/**
	 * Add/change start time entry in the internal DS XML file for a given FEC (specified in the hostname).
	 * @param document XML DB file
	 * @param fecName Name of FEC in DS DB
	 * @param startTime start time attribute of FEC
	 * @return Result object reporting if FEC configuration start time was changed in the DS XML DB, null otherwise
	 */	
	public static DSConfigResult configureStartTimeOfFEC(Document document, String fecName, String startTime) {
		try {
			// null means either "nothing changed" or an error. A non-null result means the start
			// time was updated or created.
			DSConfigResult dsConfigResult = new DSConfigResult(document, false); // default: copying options not set
			Element parent = document.getDocumentElement(); // root
			
			Node fecInformationNode = XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]/" + INFORMATION_TAG); // FECs/FEC[@hostname=<fecName>]/information

			if (fecInformationNode != null) {
				// information node already existing
				String xpath = XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]/" + INFORMATION_TAG + "/" + STARTTIME_TAG;
				Node startTimeNode = XPathAPI.selectSingleNode(parent,xpath);
				if (startTimeNode != null) {
					NamedNodeMap attr = startTimeNode.getAttributes();
					Node startValue = attr.getNamedItem(VALUE_ATTR);
					// If starttime has no value attribute, startValue is null and the exception ends
					// in the catch, which returns null.
					if (!Objects.equals(startValue.getNodeValue(), startTime)) {
		            	// if old value not the same as new one
		    			startValue.setNodeValue(startTime);
		            } else {
		            	// new value equals old --> return to skip
		            	return null;
		            }
				} else {
					// no start time node below the information node --> nothing changed
					return null;
				}
				
			} else {
				// information node not yet existing
				
				// Create information node
				Element information = document.createElement(INFORMATION_TAG);
				
				// Create start time node
				Element startTimeE = document.createElement(STARTTIME_TAG);
				startTimeE.setAttribute(VALUE_ATTR, startTime);
				information.appendChild(startTimeE);
				
				// Append fragment to the FEC; a FEC that is not there ends in the catch
				XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]").appendChild(information); // FECs/FEC[@hostname=<fecName>]
			}
			return dsConfigResult;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}
	

	/**
	 * Read the configuration entry from the DS XML metadata file for a given FEC.
	 * The FESA Deploy Units (DU) deployed and running on the FEC
	 * are taken into account.
	 * @param hostName Hostname of FEC in DS DB
	 * @return FEC instance which was configured w/ help of internal config in DS XML DB, or null if no hostname is given
	 */	
	public static FEC readFECconfiguration(String hostName) {
		// A null hostName throws here, outside the try, and reaches the caller.
		if (hostName.isEmpty()) {
			// No hostname available --> return null
			LOGGER.info("DS: No hostname available.");
			return null;
		}
		
		FEC fec = new FEC(hostName);
		try {
			// DB_FILE is read again on every call. If it cannot be read, the catch returns a FEC
			// that carries only the hostname.
			File file = getOrCreateInfoFile();
			Document document = getDocument(file);
			Element parent = document.getDocumentElement(); // root
			
			String xpath = XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + hostName + "\"]/" + CONFIGURATION_TAG;
			Node configurationNode = XPathAPI.selectSingleNode(parent,xpath);
			// Only the first configuration element is read. Tags not listed in the switch, such as
			// timing_firmware and drivers, are ignored.
			if (configurationNode != null && configurationNode.hasChildNodes()) {
				NodeList settings = configurationNode.getChildNodes();
				for (int i = 0; i < settings.getLength(); i++) {
					Node setting = settings.item(i);
					// The ElementImpl check skips text and whitespace nodes between elements.
					if (setting != null && setting instanceof ElementImpl) {
						String nodeName = setting.getNodeName();
						
						if (setting.hasAttributes()) {
							NamedNodeMap attr = setting.getAttributes();
							Node valueAttr = attr.getNamedItem(VALUE_ATTR);
							if (valueAttr != null) {
								String value = valueAttr.getNodeValue();
								
								if (value != null) {
									switch (nodeName) {
									case OSIMAGE_TAG:
										fec.setOs(value);
										break;
									case TIMING_TAG:
										fec.setTiming(value);
										break;
									case FESA_TAG:
										fec.setFesaVersion(value);
										break;
									case ENVIRONMENT_TAG:
										fec.setState(value);
										break;
									case USERCOMFORT_TAG:
										fec.setUserComfort(value);
										break;
									default:
										break;
									}
								}						
							}
						}
					}
				}
			}
			
			// Find associated DUs
			Node fesaSoftwareNode = XPathAPI.selectSingleNode(parent,XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + hostName + "\"]/" + FESASW_TAG);
			if (fesaSoftwareNode != null) {
				Map<String,String> deployUnits = new HashMap<String,String>();
				// Find child nodes if any
				if (fesaSoftwareNode.hasChildNodes()) {
					NodeList children = fesaSoftwareNode.getChildNodes();
					for (int i=0; i<children.getLength(); i++) {
						Node child = children.item(i);
						if (child instanceof ElementImpl) {
							if (child.hasAttributes()) {	
								NamedNodeMap attributes = child.getAttributes();

								// A deploy-unit without a name or idref attribute throws here. The
								// catch then skips setDeployUnits, so the FEC keeps its
								// configuration but gets no DUs.
								String name = attributes.getNamedItem(NAME_TAG).getNodeValue();
								String id = attributes.getNamedItem(IDREF_ATTR).getNodeValue();
																
								// The map is keyed by idref, so two references with the same idref
								// keep only the last name.
								deployUnits.put(id,name); // deploy-unit ID = key, deploy-unit name = value
							}
						}
					}
				}
				fec.setDeployUnits(deployUnits);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return fec;
	}


	/**
	 * Gets all deploy units from the DS XML file.
	 * The information consists of DU name, version, timestamp and state.
	 * For each DU a DSDeployUnit object is created and added to the returned result set. 
	 * @return Set of deploy units 
	 */	
	public static Set<DSDeployUnit> getDeployUnits() {
		Set<DSDeployUnit> dus = new HashSet<DSDeployUnit>();
		
		try {
			// If the file cannot be read, the catch returns the set empty.
			File file = getOrCreateInfoFile();
			
			Document document = getDocument(file);
			Element parent = document.getDocumentElement(); // root
			
			NodeList DUs = XPathAPI.selectNodeList(parent,PATH_DEPLOY_UNIT);
			if (DUs.getLength() > 0) {
				for (int i = 0; i < DUs.getLength(); i++) {
					Element duElement = (Element)DUs.item(i);

					String name = duElement.getAttribute(NAME_TAG);
					String version = duElement.getAttribute(VERSION_TAG);
					String state = duElement.getAttribute(STATE_TAG);
					// A deploy-unit with an empty or non-numeric id stops the loop here; the units
					// read before it are still returned.
					int id = Integer.valueOf(duElement.getAttribute(ID_TAG));
					String timestamp = duElement.getAttribute(TIMESTAMP_TAG);
					String fesaVersion = duElement.getAttribute(FESA_VERSION_TAG);
					
					// Create DSDeployUnit instance of found DU fetched from DS PPM DB XML
					dus.add(new DSDeployUnit(name, version, fesaVersion, state, id, timestamp));
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return dus;
	}
	
}
