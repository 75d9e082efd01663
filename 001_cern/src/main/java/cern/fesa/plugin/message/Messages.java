package cern.fesa.plugin.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the plug-in, read from messages.properties next to this class.
 */
public class Messages
{
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("cern.fesa.plugin.message.messages");

    public static String get(Message key)
    {
        return TEXTS.getString(key.name());
    }

    /**
     * The error text with its {0}, {1}, ... replaced by the arguments.
     */
    public static String getError(ErrorMessage key, Object... args)
    {
        return MessageFormat.format(TEXTS.getString(key.name()), args);
    }
}
