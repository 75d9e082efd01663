/*
 * Reports duplicated identifiers as validation issues and never changes the document. For a
 * DesignClass it gathers attributed child elements below each element from getAllNodes and
 * compares their id attributes. For an InstantiationClass it compares the ID attributes of the
 * elements from getAllDeviceElements. Within each pass the first node carrying an identifier
 * claims it, and each later node with the same value is reported: as ERROR for designs and as
 * WARNING for instances.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This rule will verify that the ID attributes occurring in a
 * <code>DesignClass</code> and the device-instance IDs in an
 * <code>InstantiationClass</code> are not duplicated.
 */
public class LabCheckIDAttributesRule implements ValidationRule
{
	
	private static final ILogger LOGGER = LoggingManager.getLogger(LabCheckIDAttributesRule.class.getName());
	
	/**
	 * Returns the children of node that are elements carrying at least one attribute; when entity
	 * is not a DesignClass the returned list stays empty.
	 */
	private List<Node> getAllDesignNodes(FesaEntity entity, Node node)
	{
		List<Node> theNodes = new ArrayList<Node>();
		NodeList nodeList = node.getChildNodes();

		/* Iterate over the child nodes to get to the nodes */
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node currentNode = nodeList.item(i);
			if (((entity instanceof DesignClass)) && currentNode.getNodeType() == Node.ELEMENT_NODE
					&& currentNode.getNodeType() != Node.TEXT_NODE && currentNode.hasAttributes()) {
				theNodes.add(currentNode);
				getAllDesignNodes(entity, currentNode);
			}
		}
		return theNodes;
	}
	
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try 
		{
			if(entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass)entity;
				// theNodes keeps the walk order, so of two nodes sharing an id it is the one
				// reached later that gets reported.
				List<Node> theNodes = new ArrayList<Node>();
				List<String> theIDs = new ArrayList<String>();
				List<Element> elements = design.getAllNodes();
				for(Element element : elements)
				{
					if(element != null && element.hasChildNodes())
					{
						NodeList childNodes = element.getChildNodes();
						for (int index=0; index < childNodes.getLength(); index++) 
						{
							Node node = childNodes.item(index);
							theNodes.addAll(getAllDesignNodes(entity,node));
						}
					}
				}
				// Check for doubled IDs:
				if(theNodes.size() > 0){
					// Worked example: nodes whose id values are a, b, a give one ERROR, placed at
					// the xPath of the third node; nodes without an id attribute are skipped and
					// never match.
					for(Node n: theNodes){
						if(n.hasAttributes()){
							NamedNodeMap attr = n.getAttributes();
							if(attr != null){
								Node idNode = attr.getNamedItem("id");
								if(idNode != null){
									String id = idNode.getNodeValue();
									if(theIDs.contains(id)){
										String message = "Duplicate internal ID found at "+XmlUtils.xPathFromNode(n);
										issues.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
												XmlUtils.xPathFromNode(n)));
										LOGGER.error(message);
									}else{
										theIDs.add(id);
									}
								}
							}
						}
					}
				}
			}
			if(entity instanceof InstantiationClass)
			{
				InstantiationClass instance = (InstantiationClass)entity;
				List<String> theIDs = new ArrayList<String>();
				List<Element> elements = instance.getAllDeviceElements();
				if(elements.size() > 0){
					for(Element e: elements){
						if(e.hasAttributes()){
							NamedNodeMap attr = e.getAttributes();
							if(attr != null){
								// Device instances are compared on the upper-case ID attribute,
								// unlike the lower-case id used for designs; elements lacking it
								// are skipped.
								Node idNode = attr.getNamedItem("ID");
								if(idNode != null){
									Node nameNode = attr.getNamedItem("name");
									// The name value is only used to make the message readable.
									String name = nameNode.getNodeValue();
									String id = idNode.getNodeValue();
									if(theIDs.contains(id)){
										String message = "Duplicate device-instance ID found for "+name
												+" ("+XmlUtils.xPathFromNode(e)+"). This will not work in the FESA database.";
										issues.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
												XmlUtils.xPathFromNode(e)));
										LOGGER.error(message);
									}else{
										theIDs.add(id);
									}
								}
							}
						}
					}
				}
			} // end instance of test
		}
		catch (Exception e)
		{
			// Any exception ends the scan, but the issues collected before it are still returned,
			// so callers get a partial list rather than an exception.
			LOGGER.error("Could not apply GSI ID attribute validation rule: " + e.getMessage());
		}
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
		// Duplicates need correction by hand; this rule never edits the entity.
		return false;
	}
}
