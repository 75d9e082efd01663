package cern.fesa.utils.string;

import java.util.Map;

public class StringUtils
{
    private static final String DEFAULT_PREFIX = "${";

    private static final String DEFAULT_SUFFIX = "}";

    /**
     * "voltage" gives "Voltage".
     */
    public static String capitalizeFirstLetter(String s)
    {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Replaces each "${KEY}" of the template by the value of KEY; placeholders without a parameter
     * stay as they are.
     */
    public static String replaceParameters(String template, Map<String, String> params)
    {
        return replaceParameters(template, params, DEFAULT_PREFIX, DEFAULT_SUFFIX);
    }

    /**
     * Replaces each prefix + KEY + suffix of the template, e.g. "(FESA_VERSION)" with the delimiters
     * "(" and ")", by the value of KEY.
     */
    public static String replaceParameters(String template, Map<String, String> params, String prefix, String suffix)
    {
        String result = template;
        for (Map.Entry<String, String> param : params.entrySet())
        {
            result = result.replace(prefix + param.getKey() + suffix, param.getValue());
        }
        return result;
    }
}
