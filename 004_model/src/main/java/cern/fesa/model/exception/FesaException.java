package cern.fesa.model.exception;

/**
 * Checked exception for every failure of the model and control layers.
 */
public class FesaException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FesaException()
    {
        super();
    }

    public FesaException(String message)
    {
        super(message);
    }

    public FesaException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
