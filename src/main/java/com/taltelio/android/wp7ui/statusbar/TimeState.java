/*
 * Pairs a Calendar with a 24-hour flag and formats that calendar's instant as hours, hours and
 * minutes, or hours, minutes and seconds. The Calendar is stored as given, not copied, so later
 * changes to it show in later format calls, and equals and hashCode follow the calendar and flag.
 */
package com.taltelio.android.wp7ui.statusbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeState implements Cloneable {

    private final Calendar calendar;
    private final boolean is24Hour;

    
    /**
     * Shared instances using the default locale and time zone, not the calendar's own zone. At
     * 14:05:09: "H:mm" gives 14:05, "ha" gives 2PM, "h:mm" gives 2:05, and the seconds forms use
     * two-digit hours, giving 02:05:09PM.
     */
    private static final SimpleDateFormat
        FORMAT_24H = new SimpleDateFormat("H"),
        FORMAT_12H_AMPM = new SimpleDateFormat("ha"),
        FORMAT_12H = new SimpleDateFormat("h"),
        FORMAT_24H_MINUTES = new SimpleDateFormat("H:mm"),
        FORMAT_12H_MINUTES_AMPM = new SimpleDateFormat("h:mma"),
        FORMAT_12H_MINUTES = new SimpleDateFormat("h:mm"),
        FORMAT_24H_SECONDS = new SimpleDateFormat("H:mm:ss"),
        FORMAT_12H_SECONDS_AMPM = new SimpleDateFormat("hh:mm:ssa"),
        FORMAT_12H_SECONDS = new SimpleDateFormat("hh:mm:ss");

    public TimeState(Calendar calendar, boolean is24Hour) {
        this.calendar = calendar;
        this.is24Hour = is24Hour;
    }

    /**
     * @param type 0 for hours, 1 for minutes, 2 for seconds.
     * @param amPm whether to append AM/PM in 12-hour mode.
     */
    public String format(int type, boolean amPm) {
        // Any type other than 0, 1 or 2 returns null; in 24-hour mode amPm has no effect.
        final Date date = calendar.getTime();
        final SimpleDateFormat sdf;
        if (is24Hour) {
            switch (type) {
                case 0:
                    sdf = FORMAT_24H;
                    break;
                case 1:
                    sdf = FORMAT_24H_MINUTES;
                    break;
                case 2:
                    sdf = FORMAT_24H_SECONDS;
                    break;
                default:
                    return null;
            }
        } else {
            switch (type) {
                case 0:
                    if (amPm) {
                        sdf = FORMAT_12H_AMPM;
                    } else {
                        sdf = FORMAT_12H;
                    }
                    break;
                case 1:
                    if (amPm) {
                        sdf = FORMAT_12H_MINUTES_AMPM;
                    } else {
                        sdf = FORMAT_12H_MINUTES;
                    }
                    break;
                case 2:
                    if (amPm) {
                        sdf = FORMAT_12H_SECONDS_AMPM;
                    } else {
                        sdf = FORMAT_12H_SECONDS;
                    }
                    break;
                default:
                    return null;
            }
        }
        return sdf.format(date);
    }

    public boolean is24Hour() {
        return this.is24Hour;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields, so the clone shares the same Calendar.
        return super.clone();
    }

    @Override
    public String toString() {
        // Uses the overridden hashCode, so equal states print the same text.
        return this.getClass().getName() + '@' +
                Integer.toHexString(hashCode());
    }
    
    @Override
    public int hashCode() {
        int hashCode = 7;
        hashCode = 31 * hashCode + (calendar == null ? 0 : calendar.hashCode());
        // Starting from 7: 31 * 7 = 217 plus the calendar hash, then plus 7 and 1 more for 24-hour
        // mode; with a calendar hash of 0 that gives 225 for 24-hour and 224 otherwise, and equal
        // states give equal values.
        hashCode = hashCode + 7 + (is24Hour() ? 1 : 0);
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TimeState ?
            ((calendar == null ? ((TimeState) obj).calendar == null : calendar.equals(((TimeState) obj).calendar))
                && is24Hour == ((TimeState) obj).is24Hour) : false);
    }

}
