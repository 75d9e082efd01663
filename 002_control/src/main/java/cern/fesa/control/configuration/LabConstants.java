package cern.fesa.control.configuration;

/**
 * Several values here are property keys or "${...}" templates whose text must match other strings,
 * so change each one together with its counterpart.
 */
public class LabConstants {

	//Some constants used in the plugin


	public static final String INSTALL_COMMAND_DEFAULT = "install -m 664 -g fesa";
	/**
	 * Keep equal to the -g group inside INSTALL_COMMAND_DEFAULT. Mode 664 there gives owner and
	 * group read-write and everyone else read-only.
	 */
	public static final String INSTALL_GROUP_DEFAULT = "fesa";

	public static final String STATE_DEVELOPMENT = "Development";
	public static final String STATE_INTEGRATION = "Integration";
	public static final String STATE_PRODUCTION = "Production";
	/**
	 * The exact spelling and case count here; "inUse" is lower-case unlike the three states above.
	 */
	public static final String STATE_INUSE = "inUse";

	//Some constants used for folder cons

	public static final String TEST_FOLDER = "test";
	public static final String SRC_FOLDER = "src";
	public static final String GENERATED_FOLDER = "generated";
	public static final String XML_FOLDER = "xml";
	public static final String CPP_FOLDER = "cpp";
	public static final String DOC_FOLDER = "docs";
	public static final String COMMON_FOLDER = "Common";
	public static final String USERCODE_FOLDER = "UserCode";
	public static final String GENERATED_CODE_FOLDER = "GeneratedCode";
	public static final String RT_FOLDER = "RealTime";
	public static final String SERVER_FOLDER = "Server";
	public static final String BUILD_FOLDER = "build";
	public static final String BIN_FOLDER = "bin";
	//The name of the FESA library
	public static final String LIBRARY_NAME = "lib";
	public static final String FESA_LIBRARY_NAME = "libfesa-class-";
	public static final String FESA_LIBRARY_EXTENSION = ".a";
	//64Bit folder name
	public static final String CPU_64BIT = "x86_64";

	// Deployunit containment type
	public static final String EXECUTABLE = "executable";
	public static final String EXECUTABLE_RT = "rt";
	public static final String EXECUTABLE_SERVER = "server";
	public static final String EXECUTABLE_MIXED = "mixed";

	//some extensions
	public static final String DESIGN_EXTENSION = ".design";
	public static final String DEPLOY_EXTENSION = ".deploy";
	public static final String INSTANCE_EXTENSION = ".instance";
	public static final String XML_EXTENSION = ".xml";
	public static final String H_EXTENSION = ".h";
	public static final String CPP_EXTENSION = ".cpp";
	public static final String HTML_EXTENSION = ".html";
	public static final String SCRIPT_EXTENSION = ".sh";
	/**
	 * Has no leading dot, so appending it to "Device" gives "Devicemsg.h".
	 */
	public static final String MSGH_EXTENSION = "msg.h";

	//Human conform names of com_miw plug-in preferences in FesaConfiguration.properties
	public static final String PREF_DONT_CHECK_REPOSITORY = "DONT_CHECK_REPOSITORY";
	public static final String PREF_DONT_GENERATE_SOURCES = "DONT_GENERATE_SOURCES";
	public static final String PREF_DONT_COMPILE_SOURCES = "DONT_COMPILE_SOURCES";
	/**
	 * Unlike its neighbours, the key text itself keeps the PREF_ prefix, and the properties file
	 * must use it exactly.
	 */
	public static final String PREF_USE_RT_FUNCTIONALITY_ON_FEC = "PREF_USE_RT_FUNCTIONALITY_ON_FEC";
	public static final String PREF_EXPORT_TO_DATABASE = "EXPORT_TO_DATABASE";
	public static final String PREF_HIGHLIGHT_SELECTED_ENVIRONMENT = "HIGHLIGHT_SELECTED_ENVIRONMENT";
	public static final String PREF_INSTALL_COMMAND = "INSTALL_COMMAND";
	public static final String PREF_INSTALL_GROUP = "INSTALL_GROUP";
	public static final String PREF_ALLOW_INVALID_CLASS_TEMPLATES = "ALLOW_INVALID_CLASS_TEMPLATES"; // set this to true in order to be able to create a class from an invalid class to treat this class as valid in order e.g. to create an user code template

	public static final String PREF_FORMAT_DESIGN_DOCUMENTS_ON_SAVE = "FORMAT_DESIGN_DOCUMENTS_ON_SAVE";
	public static final String PREF_VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = "VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL";
	public static final String PREF_VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = "VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS";
	public static final String PREF_VALIDATION_RESULTS_ON_FESA_CONSOLE= "VALIDATION_RESULTS_ON_FESA_CONSOLE";
	//Human conform names used in FESA_Deliver{$HOSTNAME}.properties
	public static final String DELIVERY_PATH_CPU = "CPU";
	/**
	 * "FESA_VERSION", "CLASS_NAME" and "CLASS_VERSION" are also the placeholder names in the path
	 * templates below. Renaming a key means renaming the matching ${...} there too.
	 */
	public static final String DELIVERY_PATH_FESA_RELEASE = "FESA_RELEASE";
	public static final String DELIVERY_PATH_FESA_VERSION = "FESA_VERSION";
	public static final String DELIVERY_PATH_FESA_CLASS_NAME = "CLASS_NAME";
	public static final String DELIVERY_PATH_FESA_CLASS_VERSION = "CLASS_VERSION";
	public static final String DELIVERY_PATH_STATE = "STATE";

	//Pref for globalVariables
	public static final String PREF_DONT_CHECK_REPOSITORY_NEW_PROJECT = "DONT_CHECK_REPOSITORY_NEW_PROJECT"; // set this to true in order to disable the repository check once for new projects

	//The empty folders inside the binaries
	public static final String CLASS_DELIVERY_PATH = "/common/export/fesa/fesa-equipment/";
	/**
	 * Same base as CLASS_DELIVERY_PATH, with ${CLASS_NAME} and ${CLASS_VERSION} left for
	 * substitution. The libs, xml and inheritance folders share one value but are kept as separate
	 * constants.
	 */
	public static final String INCLUDES_CLASS_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}/include";
	public static final String LIBS_CLASS_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";
	public static final String XML_CLASS_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";
	public static final String INHERITANCE_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";

	//The folder on FEC where all files for remote debugging of FESA classes are stored
	public static final String EXPORT4FEC_DATA_FOLDER_BASE = "/common/fesadata/";
	//The folder on FEC which contain the different FESA releases
	public static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/";
	//The subfolder on FEC containing all da* scripts which are in the development state
	public static final String EXPORT4FEC_FOLDER_LOCAL = "local";
	//Base folder to the configuration files
	public static final String NFSINIT_FOLDER_GLOBAL = "/common/export/nfsinit/global/";
	//The folder on FEC where the FESA relevant config files are
	public static final String FESA_CFG_FILE_LOCATION = "/${FESA_VERSION}/";
	/**
	 * Has no trailing slash, unlike FESA_CFG_LOCATION, so a separator is needed before a file
	 * name.
	 */
	public static final String FESA_MSG_FILE_LOCATION = "/common/export/fesa/global/etc/fesa/${FESA_VERSION}";
	public static final String FESA_CFG_LOCATION = "/common/export/fesa/global/etc/fesa/";
	public static final String FESA_RDA_CFG_FILE_NAME = "cmw.cfg";
	public static final String FESA_LOG_CFG_FILE_NAME = "log.cfg";
	/**
	 * Differs from FEC_CFG_FILE_NAME ("fesa.cfg"). The other file names in the two groups are
	 * equal.
	 */
	public static final String FESA_FEC_CFG_FILE_NAME = "fesa.fec.cfg";
	public static final String FESA_MSG_FILE_NAME = "messages.cfg";
	public static final String FESA_MSG_GSI_FILE_NAME = "messagesLab.cfg";
	//The prefix for all instance files
	public static final String FESA_INSTANCE_FILE_NAME_PREFIX = "DeviceData_";
	//The name of the deployment unit and the containment type used in the script file name
	public static final String DEPLOYUNIT_NAME_REPLACEMENT = "DU_NAME";
	public static final String DEPLOYUNIT_EXECUTABLE_REPLACEMENT = "EXECUTABLE";
	//the name of the xml style sheet used to generate the run script
	public static final String RUN_SCRIPT_TEMPLATE = "lab/deployment/LabRunScript.xsl";
	//The prefix and the name of the run script which can be used for local debugging
	public static final String RUN_SCRIPT_NAME_PREFIX = "startManually_";
	/**
	 * Evaluates to "startManually_${DU_NAME}${EXECUTABLE}.sh". Both placeholders come from the
	 * replacement constants above, so renaming those changes this template.
	 */
	public static final String RUN_SCRIPT_NAME = RUN_SCRIPT_NAME_PREFIX + "${" + DEPLOYUNIT_NAME_REPLACEMENT + "}${" + DEPLOYUNIT_EXECUTABLE_REPLACEMENT + "}" + SCRIPT_EXTENSION;
	//In case the server includes the RT subcomponent, there is an additional "_R" in the executable name
	public static final String EXECUTABLE_RT_NAME = "_R";
	public static final String EXECUTABLE_SERVER_NAME = "_S";
	public static final String EXECUTABLE_MIXED_NAME = "_M";
	//Some constants used for config file creation
	public static final String RDA_CFG_FILE_NAME = "cmw.cfg";
	public static final String LOG_CFG_FILE_NAME = "log.cfg";
	public static final String FEC_CFG_FILE_NAME = "fesa.cfg";
	public static final String MSG_FILE_NAME = "messages.cfg";
	public static final String MSG_GSI_FILE_NAME = "messagesLab.cfg";
	//The Project file from eclipse
	public static final String PROJECT_FILE = ".project";
	public static final String CDT_PROJECT_FILE = ".cproject";
	//The class documentation on dav
	public static final String FESA_CLASS_DOCUMENTATION_LOCATION = "https://docs.example/dav/fesa/classes/";
	//The location of the webDAV folder
	public static final String FESA_EXPLORER_WEBDAV_LOCATION = "https://webdav.example/groups/fesa/fex/";
	//The files used to indicate the development state on the FEC
	public static final String FEC_DEVELOPMENT_STATE_FILE_NAME = "DEV_FEC";
	public static final String FEC_VERSION_FILE = "FESA_software.versions";
	//The folder where the FEX files are relocated after their generation
	public static final String FEX_ZIP_FILE_LOCATION = "/common/usr/fesa/htdocs/fex";

	/**
	 * These segments start and end with '/'.
	 */
	public static final String URL_FESA_CLASS_DESIGNS = "/equipment-model/";
	public static final String URL_FESA_DEPLOYUNIT_DESIGNS = "/deploy-unit/";
	public static final String URL_FESA_INSTANCES = "/instance-unit/";  
	public static final String GIT_REPOSITORY_URL ="https://git.example";
	public static final int GLOBAL_DEVICE_NAME_LENGTH = 50;


}
