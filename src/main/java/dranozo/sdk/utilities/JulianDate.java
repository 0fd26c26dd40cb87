package dranozo.sdk.utilities;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dates as Julian day numbers in UTC, with fractions of a day for the time.
 */
public class JulianDate {
    /** Julian date of the Unix epoch, 1970-01-01 00:00:00 UTC. */
    private static final double EPOCH = 2440587.5;

    public static double now() {
        return EPOCH + System.currentTimeMillis() / 86400000.0;
    }

    /** {year, month (1-12), day, hour, minute, second} to a Julian date. */
    public static double encodeJD(int[] date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(date[0], date[1] - 1, date[2], date[3], date[4], date[5]);
        return EPOCH + calendar.getTimeInMillis() / 86400000.0;
    }

    /**
     * A Julian date to {year, month (1-12), day, hour, minute, second}, rounded to the second.
     * The result is written into the given array when it has six places, else into a new one.
     */
    public static int[] decodeJD(double julianDate, int[] result) {
        if (result == null || result.length < 6) {
            result = new int[6];
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Math.round((julianDate - EPOCH) * 86400.0) * 1000);
        result[0] = calendar.get(Calendar.YEAR);
        result[1] = calendar.get(Calendar.MONTH) + 1;
        result[2] = calendar.get(Calendar.DAY_OF_MONTH);
        result[3] = calendar.get(Calendar.HOUR_OF_DAY);
        result[4] = calendar.get(Calendar.MINUTE);
        result[5] = calendar.get(Calendar.SECOND);
        return result;
    }
}
