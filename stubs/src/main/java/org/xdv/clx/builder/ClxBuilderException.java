// Stand-in for the rule-file validator library (org.xdv.clx): the failure to build a validator
// from a rule file.
package org.xdv.clx.builder;

/**
 * A rule file could not be read or parsed.
 */
public class ClxBuilderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ClxBuilderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
