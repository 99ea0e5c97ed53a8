package tv.mejor.mejortv.TimeZones;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Times {

    /**
     * The device's offset from UTC, such as "+0300".
     */
    public static String getTimeZone(Context context) {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }
}
