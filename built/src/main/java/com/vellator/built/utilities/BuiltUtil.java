package com.vellator.built.utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers of the SDK.
 */
public class BuiltUtil {

    /**
     * Parses an ISO-8601 UTC time such as "2016-03-01T10:20:30.000Z" (milliseconds optional).
     *
     * @return the time as a calendar in the given time zone.
     */
    public static Calendar parseDate(String date, TimeZone timeZone) throws Exception {
        // The pattern is picked by whether "." is present. For example, "2016-03-01T10:20:30Z"
        // uses the second pattern.
        String pattern = date.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(timeZone);
        // The literal Z is removed because the pattern has no zone letter; the UTC zone set above
        // supplies it.
        calendar.setTime(format.parse(date.replace("Z", "")));
        return calendar;
    }
}
