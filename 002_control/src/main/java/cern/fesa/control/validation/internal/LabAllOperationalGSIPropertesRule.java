package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This rule will verify whether GSI properties are included in a
 * <code>DesignClass</code>, as required for operational FESA equipment
 * in the lab. Missing properties are reported as errors in the production
 * environment and as warnings otherwise.
 */
public class LabAllOperationalGSIPropertesRule implements ValidationRule
{
	
	private static final ILogger LOGGER = LoggingManager.getLogger(LabAllOperationalGSIPropertesRule.class.getName());
	/**
	 * Check whether a design class includes the GSI properties Version, Reset, Init,
	 * Status, ModuleStatus, Power and DeviceDescription
	 * 
	 * @param projectPath
	 *            of the project to execute the rule on
	 * @param entity
	 *            the fesa document to verify
	 * @return list of errors that were not solved
	 */
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try 
		{
			if(entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass)entity;
				// which release environment do we have? 
				ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
				String state = releaseManager.getCurrentReleaseEnvironment().getName();
				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;
				if(state.equals("Production") || state.equals("inUse") || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL){
					level = FesaDocumentError.ErrorLevel.ERROR;
				}
				// A property counts as present if either its name attribute or its element tag
				// matches. So a GSI-typed property with another name passes, and so does a plain
				// property carrying the GSI name.
				List<String> propertyNames = new ArrayList<String>();
				List<Element> propertyElements = design.getPropertyElements();
				List<String> propertyTypes = new ArrayList<String>();
					for (Element propertyElement : propertyElements) 
					{
						String propertyName = propertyElement.getAttribute("name");
						propertyNames.add(propertyName);
						propertyTypes.add(propertyElement.getNodeName());
					}
				if(!propertyNames.contains("Version") && !propertyTypes.contains("GSI-Version-Property"))
				{
					String message = "The property 'Version' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					// Line and column -1 and a null path: the issue refers to the whole class, not
					// to one element.
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null));
				}
				if(!propertyNames.contains("Reset") && !propertyTypes.contains("GSI-Reset-Property"))
				{
					String message = "The property 'Reset' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null)); 
				}
				if(!propertyNames.contains("Init") && !propertyTypes.contains("GSI-Init-Property"))
				{
					String message = "The property 'Init' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null)); 
				}
				if(!propertyNames.contains("Status") && !propertyTypes.contains("GSI-Status-Property"))
				{
					String message = "The property 'Status' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null)); 
				}
				if(!propertyNames.contains("ModuleStatus") && !propertyTypes.contains("GSI-ModuleStatus-Property"))
				{
					String message = "The property 'ModuleStatus' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null)); 
				}
				if(!propertyNames.contains("Power") && !propertyTypes.contains("GSI-Power-Property"))
				{
					String message = "The property 'Power' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null)); 
				}
				if(!propertyNames.contains("DeviceDescription") && !propertyTypes.contains("GSI-DeviceDescription-Property"))
				{
					String message = "The property 'DeviceDescription' is missing in "+design.getName()+". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1,
							-1, null)); 
				}
			} // end of instance test
		}
		catch (Exception e)
		{
			// Any failure, such as the release service lookup, is only logged. Whatever issues
			// were collected before it are returned.
			LOGGER.error("Could not apply missing GSI-properties rule: " + e.getMessage());
		}
		// Entities other than a DesignClass always yield an empty list.
		return issues;
	}

	/**
	 * Always returns false! This rule is not repaired automatically.
	 * @param projectPath
	 *            of the project to execute the rule on
	 * @param entity
	 *            the fesa document to verify
	 * @return false
	 */
	public boolean fix(File projectPath, FesaEntity entity)
	{
		// This rule never modifies the entity.
		return false;
	}
}
