package cern.fesa.control.configuration;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import org.springframework.beans.factory.InitializingBean;

/**
 * LabConfigurationManager is used to manage all Lab informations
 *
 */

public class LabConfigurationManager implements InitializingBean {
	//Logger
	private static final ILogger LOGGER = LoggingManager.getLogger (LabConfigurationManager.class.getName());
	
	//Some configuration strings
    private String javaSSLTruststore;  
	private String oracleNetTns_admin;

	private CredentialProvider credentialProvider;

	/**
	 * Called by the bean factory after all property values were set.
	 */
	public void afterPropertiesSet() throws Exception {
		// System properties are set before the admin check runs. oracleNetTns_admin and
		// javaSSLTruststore must be injected by then, because System.setProperty throws
		// NullPointerException on a null value.
		setSystemProperties();
		LOGGER.trace("Running FESA plug-in as FESA administrator " + isAdmin());
	}

	/*
	 * Setter methods called by bean factory
	 */
	public void setJavaSSLTruststore(String store) {
		this.javaSSLTruststore = store;
	}

	public void setOracleNetTns_admin(String oracleNetTns_admin) {
		this.oracleNetTns_admin = oracleNetTns_admin;
	}

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	/*
	 * Set some JAVA system properties.
	 */
	private void setSystemProperties() {
		System.setProperty("oracle.net.tns_admin", oracleNetTns_admin);
        LOGGER.trace("Set property oracle.net.tns_admin to " + System.getProperty("oracle.net.tns_admin"));		
		System.setProperty("javax.net.ssl.trustStore", javaSSLTruststore);
        LOGGER.trace("Set property javax.net.ssl.trustStore to " + System.getProperty("javax.net.ssl.trustStore"));
	}

	//check if user is FESA administrator
	public boolean isAdmin() {
		boolean isAdmin = false;
		try {
			// Needs an injected credentialProvider. A FesaException is only logged, and the user
			// then counts as not admin.
			isAdmin = credentialProvider.isAdmin();
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return isAdmin;
	}
}
