package cern.fesa.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
    /**
     * ISO 8601 local date and time, e.g. "2024-05-31T14:03:59".
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * @return the current time in the default pattern
     */
    public static String getTime()
    {
        return getTime(DEFAULT_PATTERN);
    }

    /**
     * @return the current time formatted with the SimpleDateFormat pattern
     */
    public static String getTime(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
