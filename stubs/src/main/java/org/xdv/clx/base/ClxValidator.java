// Stand-in for the rule-file validator library (org.xdv.clx): checks a document against the rules
// of one rule file. This stand-in reports no violations.
package org.xdv.clx.base;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

public class ClxValidator
{
    private final Document rules;

    ClxValidator(Document rules)
    {
        this.rules = rules;
    }

    /**
     * @return the messages of the violated rules; always empty here
     */
    public List<String> validate(Document document)
    {
        return Collections.emptyList();
    }
}
