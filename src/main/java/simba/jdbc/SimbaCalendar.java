package simba.jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Moves date/time values between a Calendar's time zone and the default time zone.
 */
public class SimbaCalendar {

    /**
     * ERA is copied with YEAR so a BC date stays BC. Only wall-clock fields are copied; the zone
     * offset comes from tzTo.
     */
    private static final int[] s_aiFields = { Calendar.ERA, Calendar.YEAR, Calendar.MONTH,
        Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

    /**
     * The time whose wall-clock fields in tzTo are those that value has in tzFrom.
     */
    static long shiftZone(java.util.Date value, TimeZone tzFrom, TimeZone tzTo) {
        Calendar from = Calendar.getInstance(tzFrom);
        from.setTime(value);
        Calendar to = Calendar.getInstance(tzTo);
        // Clearing leaves no field of the current time behind in the target calendar.
        to.clear();
        for (int i = 0; i < s_aiFields.length; i++) {
            to.set(s_aiFields[i], from.get(s_aiFields[i]));
        }
        // 12:00 in UTC+2 as tzFrom gives the instant that reads 12:00 in tzTo. A wall time that
        // tzTo skips at a DST change is resolved by the lenient Calendar.
        return to.getTimeInMillis();
    }

    /** The date as the Calendar's time zone reads it. */
    public static Date getDatabaseDate(Date x, Calendar cal) {
        if (x == null || cal == null) {
            // A null value or a null calendar leaves the value unchanged.
            return x;
        }
        return new Date(shiftZone(x, cal.getTimeZone(), TimeZone.getDefault()));
    }

    /** The time as the Calendar's time zone reads it. */
    public static Time getDatabaseTime(Time x, Calendar cal) {
        if (x == null || cal == null) {
            return x;
        }
        return new Time(shiftZone(x, cal.getTimeZone(), TimeZone.getDefault()));
    }

    /** The timestamp as the Calendar's time zone reads it; the nanos are kept. */
    public static Timestamp getDatabaseTimestamp(Timestamp x, Calendar cal) {
        if (x == null || cal == null) {
            return x;
        }
        Timestamp ts = new Timestamp(shiftZone(x, cal.getTimeZone(), TimeZone.getDefault()));
        // The shift carries milliseconds only, so the full nanos are restored afterwards.
        ts.setNanos(x.getNanos());
        return ts;
    }
}
