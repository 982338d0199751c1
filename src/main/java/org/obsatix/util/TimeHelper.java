package org.obsatix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {
    /**
     * The local time on a 24-hour clock, such as "0930".
     */
    public static String GetCurrentHHmm() {
        return new SimpleDateFormat("HHmm", Locale.US).format(new Date());
    }
}
