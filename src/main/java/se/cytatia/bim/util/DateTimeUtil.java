/*
 * Formats epoch millis with fixed patterns in either the server zone from BimConstants or UTC. UTC
 * leaves the value unshifted, which is how the "unspecified" methods print millis that
 * convertToTimeZoneMillis already shifted.
 */
package se.cytatia.bim.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;

/**
 * Formats and converts the times of the ticket module. "Server local" values are UTC millis
 * shifted by the server zone's offset; "unspecified time zone" values are formatted as they are.
 */
public class DateTimeUtil {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm";
	private static final String TIME = "HH:mm";
	private static final String FULL_DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static String format(String pattern, TimeZone timeZone, long millis) {
		// A new formatter for each call, since SimpleDateFormat instances aren't thread-safe;
		// Locale.US keeps digits fixed whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(timeZone);
		return format.format(new Date(millis));
	}

	public static String getServerLocalDateTimeFromUtc(long utcMillis) {
		return format(DATE_TIME, BimConstants.getInstance().getServerTimeZone(), utcMillis);
	}

	public static String getServerLocalTimeFromUtc(long utcMillis) {
		return format(TIME, BimConstants.getInstance().getServerTimeZone(), utcMillis);
	}

	public static String getUnspecifiedTimeZoneDateTime(long millis) {
		return format(DATE_TIME, UTC, millis);
	}

	public static String getUnspecifiedTimeZoneFullDateTime(long millis) {
		return format(FULL_DATE_TIME, UTC, millis);
	}

	public static String getDateTimeInUtc(long utcMillis) {
		return format(FULL_DATE_TIME, UTC, utcMillis) + " UTC";
	}

	public static int getSeconds(long millis) {
		Calendar calendar = Calendar.getInstance(UTC);
		calendar.setTimeInMillis(millis);
		// Second within the minute, 0–59: 61,500 ms gives 1.
		return calendar.get(Calendar.SECOND);
	}

	public static long convertToTimeZoneMillis(long utcMillis, TimeZone timeZone) {
		// The offset, DST included, is the zone's at that instant. For Europe/Stockholm in summer,
		// 12:00 UTC gains 7,200,000 ms and then formats in UTC as 14:00.
		return utcMillis + timeZone.getOffset(utcMillis);
	}
}
