/*
 * Reads a FEC configuration XML file, whose path is held in a static field, and turns selected
 * sections of it into lists of helper objects: OS images, FESA versions, timing library versions
 * and miscellaneous items. setDbFile must run before any getter, because every getter goes through
 * getOrCreateInfoFile, which builds a File from that path. Each getter creates the file if it is
 * missing and parses it afresh through getDocument, with no caching. It then selects the child
 * elements of one section by XPath and builds one object per element that has attributes. If
 * parsing fails or the XPath query throws, the error is logged and an empty list is returned.
 */
package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class FECConfigurationXMLAPI {
	
	private static final ILogger LOGGER = LoggingManager.getLogger (FECConfigurationXMLAPI.class.getName());
	
	/**
	 * Shared by every getter. new File(null) throws NullPointerException, so setDbFile has to be
	 * called before any read.
	 */
	private static String DB_FILE;

	/**
	 * Set from the settings by the release manager.
	 */
	public static void setDbFile(String dbFile) {
		DB_FILE = dbFile;
	}
	
	private static final String NAME_TAG = "name";
	private static final String DESCRIPTION_TAG = "description";
	private static final String STATE_PRO_TAG = "state_pro";
	private static final String STATE_DEV_TAG = "state_dev";
	private static final String LINK_NAME_TAG = "link_name";
	private static final String SCRIPT_TAG = "script";
	private static final String SCRIPT_PRO_TAG = "scriptPro";
	private static final String SCRIPT_DEV_TAG = "scriptDev";
	private static final String ROOT = "//root";
	private static final String OS_IMAGES_TAG = "os-images";
	private static final String FESA_VERSIONS_TAG = "FESAversions";
	private static final String TIMING_VERSIONS_TAG = "timing-versions";
	private static final String SAFTLIB_TAG = "SAFTlib";
	private static final String DRIVERS_TAG = "drivers";
	private static final String MISC_TAG = "misc";
		
	/**
	 * If the file is absent, an empty file is created at that path. If creation fails, the error
	 * is logged, and because the file still does not exist, null is returned.
	 */
	public static File getOrCreateInfoFile() {
		File file = new File(DB_FILE);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		if (file.exists())
			return file;
		else
			return null;
	}

	/**
	 * Any exception from building the document is logged and turned into null. Every getter treats
	 * null as a section with no entries and returns an empty list.
	 */
	public static Document getDocument(File file) {
		try {
			return XmlUtils.buildDocument(file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	public static List<OSImage> getOSImages() {
		List<OSImage> osImages = new ArrayList<OSImage>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return osImages;
		}
		Element parent = document.getDocumentElement();

		try {
			NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + OS_IMAGES_TAG + File.separator + "*");
			for (int i = 0; i < nl.getLength(); i++) {
				// Elements without attributes are skipped. An element that has attributes must
				// carry name, link_name, script and description. For a missing one, getNamedItem
				// returns null and getNodeValue then throws NullPointerException, which the
				// TransformerException handler does not catch.
				if (nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					OSImage osImage = new OSImage(nm.getNamedItem(NAME_TAG).getNodeValue(),
							nm.getNamedItem(LINK_NAME_TAG).getNodeValue(), 
							nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
							nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
					osImages.add(osImage);
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return osImages;
	}
	
	public static List<FESAversions> getFESAVersions() {
		List<FESAversions> fesaVersions = new ArrayList<FESAversions>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return fesaVersions;
		}
		Element parent = document.getDocumentElement();

		try {
			NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + FESA_VERSIONS_TAG + File.separator + "*");
			for (int i = 0; i < nl.getLength(); i++) {
				if (nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					if (nm != null && nm.getLength() > 0) {
						// FESA version entries need seven attributes instead: name, link_name,
						// scriptPro, scriptDev, state_pro, state_dev and description. Each is
						// passed in that order.
						FESAversions fv = new FESAversions(nm.getNamedItem(NAME_TAG).getNodeValue(),
								nm.getNamedItem(LINK_NAME_TAG).getNodeValue(), 
								nm.getNamedItem(SCRIPT_PRO_TAG).getNodeValue(),
								nm.getNamedItem(SCRIPT_DEV_TAG).getNodeValue(),
								nm.getNamedItem(STATE_PRO_TAG).getNodeValue(),
								nm.getNamedItem(STATE_DEV_TAG).getNodeValue(),
								nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
						fesaVersions.add(fv);
					}
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return fesaVersions;
	}
	
	public static List<TimingVersions> getTimingVersions() {
		List<TimingVersions> timingVersions = new ArrayList<TimingVersions>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return timingVersions;
		}
		Element parent = document.getDocumentElement();

		try {
			NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + TIMING_VERSIONS_TAG
					+ File.separator + SAFTLIB_TAG + File.separator + "*");
			for (int i = 0; i < nl.getLength(); i++) {
				if (nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					TimingVersions tv = new TimingVersions(nm.getNamedItem(NAME_TAG).getNodeValue(),
							nm.getNamedItem(LINK_NAME_TAG).getNodeValue(), 
							nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
							nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
					timingVersions.add(tv);
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return timingVersions;
	}
	
	public static List<Misc> getMiscItems() {
		List<Misc> miscItems = new ArrayList<Misc>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return miscItems;
		}
		Element parent = document.getDocumentElement();

		try {
			NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + MISC_TAG + File.separator + "*");
			for (int i = 0; i < nl.getLength(); i++) {
				if (nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					// Misc entries read only the name, link_name and script attributes. The
					// boolean constructor argument is always false here.
					Misc mi = new Misc(nm.getNamedItem(NAME_TAG).getNodeValue(), false,
							nm.getNamedItem(LINK_NAME_TAG).getNodeValue(), 
							nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
							nm.getNamedItem(LINK_NAME_TAG).getNodeValue());
					miscItems.add(mi);
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return miscItems;
	}
}
