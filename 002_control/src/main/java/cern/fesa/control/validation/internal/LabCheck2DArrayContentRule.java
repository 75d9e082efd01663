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
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This rule checks 2D array values in the design class and instance file for
 * sub-arrays that do not all have the same number of elements.
 * <p>
 * The rule tries to match curly brackets and checks their content to highlight possible errors.
 * Every time an error such as this one is found, an error list (warning) is generated
 *
 */
public class LabCheck2DArrayContentRule implements ValidationRule
{
	
	private static final ILogger LOGGER = LoggingManager.getLogger(LabCheck2DArrayContentRule.class.getName());
	
	/**
	 * Instance state shared across calls, so one rule object must not check two documents at the
	 * same time. checkNode clears both lists before each element, and execute clears them at the
	 * end.
	 */
	List<String> elementsIn2DArrays = new ArrayList<String>();
	List<String> subElementsIn2DArrays = new ArrayList<String>();
	
	/**
	 * This goes through the array field and will try to match pairs of brackets,
	 * collecting the content of each sub-array
	 * @param str string to check
	 * @return true when all brackets matched; false if some bracket had no match
	 */
	private boolean checkParentheses(String str)
	{
		if (str.isEmpty())
			return true;
		// Example: after the outer braces are stripped, "{1,2},{3,4,5}" yields "{1,2}" and
		// ",{3,4,5}". Split on commas, these count 2 and 3, which is a mismatch.
		Stack<Character> stack = new Stack<Character>();
		String segment = "";
		for (int i = 0; i < str.length(); i++) {
			char current = str.charAt(i);
			segment += current;
			if (current == '{' || current == '(' || current == '[') {
				stack.push(current);
			}
			if (current == '}' || current == ')' || current == ']') {
				if (stack.isEmpty())
					return false;
				char last = stack.peek();
				if (current == '}' && last == '{' || current == ')' && last == '(' || current == ']' && last == '[') {
					stack.pop();
					// A closing brace directly after another closing brace leaves segment as "}"
					// alone, and that is not stored as a sub-array.
					if(!segment.equals("}")){
						subElementsIn2DArrays.add(segment);
						LOGGER.trace("Added for 2D-array analysis: "+segment);
					}
					// Only a closing '}' moves the pending sub-arrays into elementsIn2DArrays.
					// Pairs closed by ')' or ']' wait until the next '}'.
					if(segment.endsWith("}") && subElementsIn2DArrays.size() > 0){
						elementsIn2DArrays.addAll(subElementsIn2DArrays);
						subElementsIn2DArrays.clear();
					}
					segment = "";
				}
				else
					return false;
			}
		}
		// Callers ignore this result. Unbalanced input still leaves behind whatever sub-arrays
		// were collected before the mismatch.
		return stack.isEmpty();
	}	

	/**
	 * Returns at most one warning per element, and only if its rows differ in length.
	 */
	private List<FesaDocumentError> checkNode(FesaEntity entity, Element element)
	{
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		// each element is compared on its own
		elementsIn2DArrays.clear();
		subElementsIn2DArrays.clear();
		Node parent = element.getParentNode();
		Node firstChild = parent.getFirstChild();
		// typeNode is the parent's first child element, skipping a leading whitespace text node.
		// It must be array2D (design) or value (instance).
		Node typeNode = firstChild;
		
		if(firstChild instanceof Text){
			typeNode = firstChild.getNextSibling();
		}
		if((entity instanceof DesignClass)  && typeNode.getNodeName().equals("array2D")) {
			String textContent = element.getTextContent();
			// Only text wrapped as {{...}} is treated as 2D. Stripping one outer pair turns each
			// inner {...} into one sub-array.
			if(textContent.startsWith("{{") && textContent.endsWith("}}")){
				textContent = textContent.substring(1, textContent.length()-1);
				if (textContent != null) {
					checkParentheses(textContent);
					if(elementsIn2DArrays.size() > 0){
						Set<Integer> sizes = new TreeSet<Integer>();
						String[] values;
						String row;
						for(String s : elementsIn2DArrays){
							row = s;
							if(row.startsWith(","))
								row = row.substring(1, row.length());
							// Sizes are counted by commas, so an empty "{}" counts as 1, the same
							// as a one-element row.
							values = row.split(",");
							sizes.add(values.length);
						}
						// The TreeSet collapses equal lengths, so exactly one entry means all rows
						// match.
						if(sizes.size() == 1){
							LOGGER.trace("All 2D array elements have equal length");
						}else{
							String message = "2D array elements have different sizes in "+XmlUtils.xPathFromNode(element)+". This will crash at runtime.";
							issues.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
									XmlUtils.xPathFromNode(element)));
							LOGGER.error(message);
						}
					}
				}
			}
		} // end DesignClass test
		if(entity instanceof InstantiationClass  && typeNode.getNodeName().equals("value")) {
			String textContent = element.getTextContent();
			if(textContent.startsWith("{{") && textContent.endsWith("}}")){
				textContent = textContent.substring(1, textContent.length()-1);
				if (textContent != null) {
					checkParentheses(textContent);
					if(elementsIn2DArrays.size() > 0){
						Set<Integer> sizes = new TreeSet<Integer>();
						String[] values;
						String row;
						for(String s : elementsIn2DArrays){
							row = s;
							if(row.startsWith(","))
								row = row.substring(1, row.length());
							values = row.split(",");
							sizes.add(values.length);
						}
						if(sizes.size() == 1){
							LOGGER.trace("All 2D array elements have equal length");
						}else{
							String message = "2D array elements have different sizes in "+XmlUtils.xPathFromNode(element)+". This will crash at runtime.";
							issues.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
									XmlUtils.xPathFromNode(element)));
							LOGGER.error(message);
						}
					}
				}
			}
		} // end InstantiationClass test
		return issues;
	}

	
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try 
		{
			if(entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass)entity;
				// Design defaults sit four levels below device-data.
				String xPathQuery = "/equipment-model/data/device-data/*/*/default";
				List<Element> elements = design.getElements(xPathQuery);
				for(Element element : elements){
					if( element != null )
						issues.addAll(checkNode(entity, element));
				} // end for
			} // end DesignClass test
			if(entity instanceof InstantiationClass)
			{
				InstantiationClass instance = (InstantiationClass)entity;
				String xPathQuery = "/instantiation-unit/classes/*/device-instance/*/*/value";
				List<Element> elements = instance.getElements(xPathQuery);
				for(Element element : elements){
					if( element != null )
						issues.addAll(checkNode(entity, element));
				} // end for
			} // end InstantiationClass test
			// Leaves no collected strings behind for the next document.
			elementsIn2DArrays.clear();
			subElementsIn2DArrays.clear();
		}
		catch (Exception e)
		{
			LOGGER.error("Could not apply GSI 2D array element numbers validation rule: " + e.getMessage());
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
		return false;
	}
}
