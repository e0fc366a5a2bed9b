package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.log.LogUtil;

public class DateFormatUtil {
    public static final String tag = "l";

    public static String formatDate(long timestamp, SimpleDateFormat sdf) {
        return sdf.format(new Date(timestamp));
    }
 
	// The format will have the local time
	public static SimpleDateFormat createLocalDateFormat(String format) {
		// Uses the default locale, so month and day names follow the device language. The GMT and
		// UTC variants fix Locale.US to keep text stable.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(Calendar.getInstance().getTimeZone());
		return sdf;
	}
	
	// The format will have the Greenwich Mean Time (GMT) time
	public static SimpleDateFormat createGmtDateFormat(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf;
	}
	
	// The format will have the Coordinated Universal Time (UTC) time
	public static SimpleDateFormat createUtcDateFormat(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

    /**
     * Returns null when the string does not match the pattern. SimpleDateFormat is not thread
     * safe, so a shared instance needs outside synchronization.
     */
    public static Date parseDate(String dateString, SimpleDateFormat sdf) {
        Date date = null;
        try {
            date = sdf.parse(dateString);
        }
        catch(ParseException e) {
            LogUtil.errorException(tag, e);
        }
        return date;
    }

}
