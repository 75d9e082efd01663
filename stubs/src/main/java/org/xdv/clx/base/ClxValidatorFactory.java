// Stand-in for the rule-file validator library (org.xdv.clx): builds a validator from a rule
// file. The rule file is loaded (so a missing or malformed file fails as in the library), its
// rules are not interpreted.
package org.xdv.clx.base;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xdv.clx.builder.ClxBuilderException;
import org.xml.sax.SAXException;

public class ClxValidatorFactory
{
    /**
     * @throws ClxBuilderException when the rule file cannot be read or is not well-formed XML
     */
    public ClxValidator createValidator(File ruleFile) throws ClxBuilderException
    {
        try
        {
            return new ClxValidator(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ruleFile));
        } catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new ClxBuilderException("Could not load rule file " + ruleFile + ": " + e.getMessage(), e);
        }
    }
}
