package cern.fesa.control.validation;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.util.List;

import org.apache.xerces.dom.ElementImpl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a subclass of {@link DocumentFixer} that includes operations that will
 * fix properties of {@link FesaEntity} objects when these do not conform to GSI
 * guidelines.
 */
public class LabDocumentFixer extends DocumentFixer
{	
	private static final ILogger LOGGER = LoggingManager.getLogger(LabDocumentFixer.class.getName());
	
	/**
	 * The marker a design default must equal exactly before the matching instance values are
	 * blanked. Instance values shorter than it are blanked too, so with its four characters any
	 * value of zero to three characters becomes empty.
	 */
	private String EMPTY_STRING = "{{}}";
	/**
	 * Set the lab <code>VersionManager</code>
	 * @param versionManager object
	 * @see cern.fesa.control.version.VersionManager
	 */
    @Override
    public void setVersionManager(VersionManager versionManager)
    {
        super.setVersionManager(versionManager);
    }

    /**
     * Set the lab <code>ReleaseManager</code>
     * @param releaseManager object
     * @see cern.fesa.control.release.ReleaseManager
     */
    @Override
    public void setReleaseManager(ReleaseManager releaseManager)
    {
        super.setReleaseManager(releaseManager);
    }
	/**
	 * Apply lab-specific fixes to a <code>FesaEntity</code>
	 * @param entity (class design file or instance file)
	 * @return true when a fix was applied
	 * @throws FesaException if a problem occurs
	 */
	protected boolean fixLabSpecific(FesaEntity entity) throws FesaException {
		boolean modified = false;

		// -------------- empty strings in instance files
		modified = fixDefaultEmptyStringInInstance(entity);

		// The result comes from the single fix above. Any further fix must be or-ed into modified,
		// not assigned, or earlier results are lost.
		return modified;
	}
	
	/**
	 * Changes instance files only. For each class the instance uses, it reads src/<project>.design
	 * from the workspace project named after that class. Every field whose default is exactly the
	 * marker then has its device-instance values blanked. Returns true if any value was blanked.
	 */
	protected boolean fixDefaultEmptyStringInInstance(FesaEntity entity) 
			throws FesaException
	{
		boolean modified = false;
		// ------ clear instance values of fields whose design default is an empty string ({{}})
		if(entity instanceof InstantiationClass){
			InstantiationClass ic = (InstantiationClass)entity;
			List<String> classNames = ic.getClassNames();
			for(String projectName : classNames){
				IWorkspace workspace = null;
				try{
					workspace = ResourcesPlugin.getWorkspace();
				}catch(IllegalStateException e){
					LOGGER.error("The Eclipse " + e.getMessage());
					LOGGER.warn("Could not fix empty default values with FESA CLI tool, Eclipse " +
							"workspace is not usable from the command line.");
					// Without a running workspace no design file can be located, so the whole fix
					// is skipped.
					return false; // no workspace when run from the CLI
				}
				IWorkspaceRoot workspaceRoot = workspace.getRoot();
				IProject project = workspaceRoot.getProject(projectName);
				String fileName = "";
				// get the FESA Class DESIGN file
				fileName = project.getName() + ".design";
				IFile file = project.getFolder("src").getFile(fileName);
				FesaDocument fesaDocument = new FesaDocument(file.getLocationURI());
				if(fesaDocument != null){
					DesignClass design = (DesignClass)fesaDocument.read();
					String className = design.getName();
					List<Element> fields = design.getFieldElements();
					for(Element e : fields){
						if(e instanceof ElementImpl){
							String fieldName = e.getAttribute("name");
							String defaultValue = ""; // the default string in the class design
							if(e.hasChildNodes()){
								NodeList nl = e.getChildNodes();
								// If a field has several default children, the last one wins.
								for(int i = 0; i < nl.getLength(); i++){
									Node node = nl.item(i);
									if(node instanceof ElementImpl){
										if(node.getNodeName().equals("default")){
											defaultValue = node.getTextContent();
										}
									}
								}
							}
							// A field with no default child, or an empty one, keeps defaultValue
							// empty and is skipped.
							if(defaultValue != null && !defaultValue.isEmpty()){
								if(defaultValue.equals(EMPTY_STRING)){
									// Device instances are looked up by the class name read from
									// the design file, not by the project name.
									List<Element> diElements = ic.getDeviceInstanceElements(className);
									for(Element deviceInstance : diElements){
										// Walks device-instance, then its child elements, then the
										// element named after the field, then its value children.
										if((deviceInstance instanceof ElementImpl) && deviceInstance.hasChildNodes()){
											NodeList instanceChildren = deviceInstance.getChildNodes();
											for(int j = 0; j < instanceChildren.getLength(); j++){
												Node instanceChild = instanceChildren.item(j);
												if((instanceChild instanceof ElementImpl) && instanceChild.hasChildNodes()){
													NodeList fieldNodes = instanceChild.getChildNodes();
													for(int k = 0; k < fieldNodes.getLength(); k++){
														Node fieldNode = fieldNodes.item(k);
														if((fieldNode instanceof ElementImpl) && fieldNode.getNodeName().equals(fieldName) && fieldNode.hasChildNodes()){
															NodeList valueNodes = fieldNode.getChildNodes();
															for(int l = 0; l < valueNodes.getLength(); l++){
																Node value = valueNodes.item(l);
																if(value.getNodeName().equals("value") && ((value.getTextContent().length() < EMPTY_STRING.length()) || value.getTextContent().equals(EMPTY_STRING))){
																	LOGGER.info("Specific promotion: adjusting entries in instance file for empty strings ({{}})");
																	value.setTextContent("");
																	modified = true;
																}
															} // end for
														} // end if
													} // end for
												} // end if
											} // end for
										} // end if
									} // end for
								} // end if
							} // end if
						}// end of ElementImpl test
					} // end for
				} // end fesaDocument test
			} // end for
		} // end instance of test
	return modified;	
	}
}
