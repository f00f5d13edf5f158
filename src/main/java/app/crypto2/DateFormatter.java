/*
 * Turns dates into display strings using a pattern picked from the app's timestamp setting, and
 * offers two fixed formats stamped with the current time. The constructor resolves the pattern
 * once. formatDate and formatWithZone both go through formatCalendar, which uses the device's
 * locale date and time formats when the setting is "default", or else builds a SimpleDateFormat
 * from the pattern in the calendar's own time zone.
 */
package app.crypto2;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.settings.AppSettings;

/**
 * Displays a {@link Date} in a user-chosen formatting
 * Also gives access to some fixed-format methods for machine-parsable info.
 */
public class DateFormatter
{
    // ISO 8601 formatter
    private static SimpleDateFormat isoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Day of month plus time to milliseconds for log lines; no month or year.
     */
    private static SimpleDateFormat logTimeFormat = new SimpleDateFormat("dd HH:mm:ss.SSS");

    private Context context;
    /**
     * Fixed at construction, so a later change to the setting needs a new instance.
     */
    private final String pattern;


    public static String formatLogTime()
    {
        return logTimeFormat.format(new Date());
    }


    public static String formatIsoTime()
    {
        return isoTimeFormat.format(new Date());
    }


    public DateFormatter(Context context)
    {
        this.context = context;
        pattern = resolvePattern();
    }


    private String resolvePattern()
    {
        AppSettings settings = new AppSettings(context);
        String timeFormatString = settings.getTimestampFormat();

        String pattern;
        // Only "12h" and "24h" map to built-in patterns; "default" is kept as the literal word,
        // which formatCalendar checks for, and any other value is passed to SimpleDateFormat
        // unchanged.
        switch (timeFormatString)
        {
            case "12h":
                pattern = "EEE, dd MMM yyyy hh:mm aa";
                break;

            case "24h":
                pattern = "EEE, dd MMM yyyy HH:mm";
                break;

            case "default":
            default:  // any other value is used as the pattern itself
                pattern = timeFormatString;
                break;
        }

        return pattern;
    }


    private String formatCalendar(Calendar calendar, boolean skipYear)
    {
        String prettyDate;

        if ("default".equals(pattern))
            prettyDate = formatSystemDateTime(calendar);

        else
        {
            // format custom pattern
            long diff = new Date().getTime() - calendar.getTimeInMillis();
            // Only a year with a space on each side is removed, e.g. "EEE, dd MMM yyyy HH:mm"
            // becomes "EEE, dd MMM HH:mm"; future dates give a negative diff and also lose the
            // year.
            String pat = pattern;
            // omit the year for dates less than about six months (180 days) ago
            if (skipYear && diff < 15552000000L)
                pat = pat.replace(" yyyy ", " ");
            SimpleDateFormat sdf = new SimpleDateFormat(pat);

            // Formats in the calendar's zone rather than the device's.
            sdf.setTimeZone(calendar.getTimeZone());
            prettyDate = sdf.format(calendar.getTime());
        }

        return prettyDate;
    }


    private String formatSystemDateTime(Calendar calendar)
    {
        // locale or 12/24 hour formatting
        DateFormat sysDateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        DateFormat sysTimeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

        sysDateFormat.setTimeZone(calendar.getTimeZone());
        sysTimeFormat.setTimeZone(calendar.getTimeZone());

        return sysDateFormat.format(calendar.getTime()) + " " + sysTimeFormat.format(calendar.getTime());
    }


    public String formatWithZone(Calendar calendar, String timezone)
    {
        String prettyDate = formatCalendar(calendar, true);

        // if timezone is not local, then append timezone as well
        TimeZone tzLocal = Calendar.getInstance().getTimeZone();
        TimeZone timeZone = calendar.getTimeZone();

        // Zones are compared by ID, and the caller's timezone label is appended only when the
        // calendar's zone differs from the device default.
        if (!tzLocal.getID().equals(timeZone.getID()))
            prettyDate += " (" + timezone + ")";

        return prettyDate;
    }


    public String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        // A default Calendar carries the device zone, so the date is shown in local time.
        calendar.setTime(date);

        return formatCalendar(calendar, true);
    }
}
