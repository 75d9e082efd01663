package cern.fesa.control.release;

/**
 * A difference found between a document to be released and its released version, which stops the
 * release. The subclasses take the documents and elements the checker found, but only the message
 * is read.
 */
public abstract class ReleaseProblem
{
    private final String message;

    protected ReleaseProblem(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
