package com.talralin.iforces.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DISPLAY_FORMAT = "dd-MM-yyyy HH:mm";

    /**
     * Turns a server time (UTC) into local display time, e.g. "2017-05-01T14:30:00.000Z" gives
     * "01-05-2017 16:30" at GMT+2. Text that is not a server time is returned as it is.
     */
    public static String getFormatedDateTime(String serverDateTime) {
        if (serverDateTime == null) {
            return null;
        }
        SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = serverFormat.parse(serverDateTime);
            return new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            return serverDateTime;
        }
    }
}
