package com.altatia.proxyclientforvk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" dates in the device's time zone; a fraction after
     * the seconds is ignored. Returns null for null or text of another form.
     */
    public static Date parseDateTime(String dateTime) {
        if (dateTime == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }
}
