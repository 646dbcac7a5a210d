/*
 * Static helpers that format, parse and name dates using Joda-Time and SimpleDateFormat. Month and
 * weekday names are found by stepping a fixed Monday, 1 January 2001, and formatting it in the
 * requested locale. Relative phrases such as "minutes ago", "today" or "tomorrow" come from the
 * "MessageBundle" bundle through the Translator keys in TextualDateString. parseDate tries the
 * DATE_FORMAT constants in declaration order. Overloads without a locale use
 * Translator.DEFAULT_LOCALE.
 */
package se.valtatix.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Months;
import org.joda.time.chrono.LenientChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.commons.exceptions.MonthOutOfBoundsException;
import se.valtatix.commons.exceptions.WeekdayOutOfBoundsException;
import se.valtatix.commons.translation.Translatable;
import se.valtatix.commons.translation.TranslatableContainer;
import se.valtatix.commons.translation.Translator;

/**
 * Extending the commons-lang DateUtils makes its static helpers reachable through this class name
 * as well.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

	private static final String ONLY_YEAR_PATTERN = "YYYY";
	private static final String YEAR_MONTH_DAY_PATTERN = "yyyy-MM-dd";
	private static final String STANDARD_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DAY_OF_WEEK_PATTERN = "EEEE";
	/**
	 * Gives the weekday name followed by day/month without zero padding, for example "Monday 5/3"
	 * in English for 5 March.
	 */
	private static final String DAY_OF_WEEK_WITH_DATE_PATTERN = "EEEE d/M";

	// An arbitrary monday, at midnight.
	private static final DateTime A_MONDAY_IN_JANUARY = new DateTime(2001, 1, 1, 0, 0, 0, 0);

	private static final Logger LOG = LoggerFactory.getLogger(DateUtils.class);

	/**
	 * Joda formatters are immutable and thread-safe, so one shared instance serves every call.
	 */
	private static final DateTimeFormatter DF_ISO8601 = DateTimeFormat.forPattern(STANDARD_DATE_PATTERN);

	public static String getPrettyDate(Date object) {
		return getPrettyDate(object, null);
	}

	/**
	 * For a null date, nullstring is returned, or "0000-00-00 00:00:00" when it is also null. For
	 * a non-null date, nullstring is ignored and the variable is reused to hold the formatted
	 * result.
	 */
	public static String getPrettyDate(Date object, String nullstring) {
		if (object == null) {
			nullstring = nullstring == null ? "0000-00-00 00:00:00" : nullstring;
		} else {
			nullstring = new DateTime(object.getTime()).toString(STANDARD_DATE_PATTERN);
		}

		return nullstring;
	}

	/**
	 * The first format whose regex matches and whose parse succeeds wins. A ParseException moves
	 * on to the next format. If every format fails, the error is logged and null is returned.
	 */
	public static Date parseDate(String date) {
		for (final DATE_FORMAT dateFormat : DATE_FORMAT.values()) {
			if (dateFormat.matches(date)) {
				try {
					return dateFormat.parseDate(date);
				} catch (final ParseException e) {
					// Try the next format
				}
			}
		}
		LOG.error(String.format("Could not parse the date '%s'", date));
		return null;
	}

	public static String getYearMonthDay(Date object) {
		return object == null ? "0000-00-00" : new DateTime(object.getTime()).toString(YEAR_MONTH_DAY_PATTERN);
	}

	/**
	 * If the date is non-null, or nullstring is null, this delegates to the one-argument version.
	 * For example, (null, "-") gives "-" and (null, null) gives "0000-00-00".
	 */
	public static String getYearMonthDay(Date object, String nullstring) {
		return object != null || nullstring == null ? getYearMonthDay(object) : nullstring;
	}

	/**
	 * "01:02:03" gives 3600 + 120 + 3 = 3723. Fewer than three tokens throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public static int getSecondsFromTimeStamp(String timeStamp) throws NumberFormatException {
		String[] tokens = timeStamp.split(":");
		int hours = Integer.parseInt(tokens[0]);
		int minutes = Integer.parseInt(tokens[1]);
		int seconds = Integer.parseInt(tokens[2]);

		int duration = 3600 * hours + 60 * minutes + seconds;

		return duration;
	}

	/**
	 * Units are in seconds, and a year counts as 365 days. Each larger unit is taken out first and
	 * only nonzero counts are printed. For example, 90061 gives "1 day, 1 hour, 1 minute, 1
	 * second".
	 */
	public static String getDurationString(long duration) {
		String d = "";
		long dur = duration;
		long second = 1;
		long minute = 60 * second;
		long hour = 60 * minute;
		long day = 24 * hour;
		long week = 7 * day;
		long year = 365 * day;
		// Zero and negative durations both give "0 seconds".
		if (dur < 1) {
			d = "0 seconds";
		} else {
			if (dur > year) {
				long years = dur / year;
				dur -= years * year;
				if (years > 0) {
					d += years + " year" + (years > 1 ? "s" : "") + ", ";
				}
			}
			if (dur > week) {
				long weeks = dur / week;
				dur -= weeks * week;
				if (weeks > 0) {
					d += weeks + " week" + (weeks > 1 ? "s" : "") + ", ";
				}
			}
			if (dur > day) {
				long days = dur / day;
				dur -= days * day;
				if (days > 0) {
					d += days + " day" + (days > 1 ? "s" : "") + ", ";
				}
			}
			if (dur > hour) {
				long hours = dur / hour;
				dur -= hours * hour;
				if (hours > 0) {
					d += hours + " hour" + (hours > 1 ? "s" : "") + ", ";
				}
			}
			if (dur > minute) {
				long minutes = dur / minute;
				dur -= minutes * minute;
				if (minutes > 0) {
					d += minutes + " minute" + (minutes > 1 ? "s" : "") + ", ";
				}
			}
			if (dur > 0) {
				d += dur + " second" + (dur > 1 ? "s" : "") + ", ";
			}
			// With dur at least 1, some part has always been appended, so cutting the trailing ",
			// " always has text to cut.
			d = d.substring(0, d.length() - 2);
		}
		return d;
	}

	/**
	 * 3723 gives "01:02:03". Hours are not wrapped at 24, so 90000 gives "25:00:00". leftPad only
	 * pads to a width of two and never truncates.
	 */
	public static String formatDuration(final long secs) {
		long seconds = secs;
		long hours = seconds / 3600;
		seconds = seconds - hours * 3600;

		long minutes = seconds / 60;
		seconds = seconds - minutes * 60;
		return StringUtils.leftPad(Long.toString(hours), 2, "0") + ":" + StringUtils.leftPad(Long.toString(minutes), 2, "0") + ":"
				+ StringUtils.leftPad(Long.toString(seconds), 2, "0");
	}

	/**
	 * format receives three zero-padded strings in the order hours, minutes, seconds, and may use
	 * positional specifiers to reorder them.
	 */
	public static String formatDuration(final long secs, final String format) {
		long seconds = secs;
		long hours = seconds / 3600;
		seconds = seconds - hours * 3600;

		long minutes = seconds / 60;
		seconds = seconds - minutes * 60;
		return String.format(format, StringUtils.leftPad(Long.toString(hours), 2, "0"), StringUtils.leftPad(Long.toString(minutes), 2,
				"0"), StringUtils.leftPad(Long.toString(seconds), 2, "0"));
	}

	/**
	 * The parse is strict "yyyy-MM-dd HH:mm:ss" in the default zone, and Joda throws
	 * IllegalArgumentException on text that does not fit.
	 */
	public static DateTime stringToDateTime(final String input) {
		return DF_ISO8601.parseDateTime(input);
	}

	public static DateTime stringToDateTime(final String input, final boolean lenient) {
		DateTimeFormatter pattern = DateTimeFormat.forPattern(STANDARD_DATE_PATTERN);
		if (lenient) {
			// A lenient chronology rolls out-of-range fields over instead of rejecting them, so
			// "2001-01-32 00:00:00" becomes 1 February.
			pattern = pattern.withChronology(LenientChronology.getInstance(new DateTime().getChronology()));
		}
		return pattern.parseDateTime(input);
	}

	public static String monthIntToString(int month) {
		return monthIntToString(month, Translator.DEFAULT_LOCALE);
	}

	/**
	 * month is 0-based: 0 is January and 11 is December. Adding it to 1 January 2001 lands in that
	 * month before formatting the short name.
	 */
	public static String monthIntToString(int month, Locale locale) {
		if (month > 11 || month < 0) {
			throw new MonthOutOfBoundsException(month, new RuntimeException());
		}
		return A_MONDAY_IN_JANUARY.plusMonths(month).toString(DateTimeFormat.forPattern("MMM").withLocale(locale));
	}

	public static String monthIntToFullString(int month) {
		return monthIntToFullString(month, Translator.DEFAULT_LOCALE);
	}

	public static String monthIntToFullString(int month, Locale locale) {
		if (month > 11 || month < 0) {
			throw new MonthOutOfBoundsException(month, new RuntimeException());
		}
		return A_MONDAY_IN_JANUARY.plusMonths(month).toString(DateTimeFormat.forPattern("MMMM").withLocale(locale));
	}

	public static String dateToMonthString(Date date) {
		return dateToMonthString(date, Translator.DEFAULT_LOCALE);
	}

	public static String dateToMonthString(Date date, Locale locale) {
		// Joda months run from 1 to 12, so 1 is subtracted to reach the 0-based index expected
		// here.
		return monthIntToString(new DateTime(date).getMonthOfYear() - 1, locale);
	}

	public static String dateToFullMonthString(Date date) {
		return dateToFullMonthString(date, Translator.DEFAULT_LOCALE);
	}

	public static String dateToFullMonthString(Date date, Locale locale) {
		return monthIntToFullString(new DateTime(date).getMonthOfYear() - 1, locale);
	}

	public static String workDayIntToString(int day) {
		return workDayIntToString(day, Translator.DEFAULT_LOCALE);
	}

	/**
	 * Because the base date is a Monday, 0 gives Monday and 6 gives Sunday.
	 */
	public static String workDayIntToString(int day, Locale locale) {
		if (day > 6 || day < 0) {
			throw new WeekdayOutOfBoundsException(day, new RuntimeException());
		}
		return A_MONDAY_IN_JANUARY.plusDays(day).toString(DateTimeFormat.forPattern(DAY_OF_WEEK_PATTERN).withLocale(locale));
	}

	public static String toWorkDay(Date date) {
		return toWorkDay(date, Translator.DEFAULT_LOCALE);
	}

	public static String toWorkDay(Date date, Locale locale) {
		return new DateTime(date).toString(DateTimeFormat.forPattern(DAY_OF_WEEK_PATTERN).withLocale(locale));
	}

	public static List<String> getWeekdays() {
		return getWeekdays(Translator.DEFAULT_LOCALE);
	}

	/**
	 * The list always holds seven names, starting with Monday.
	 */
	public static List<String> getWeekdays(Locale locale) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			list.add(A_MONDAY_IN_JANUARY.plusDays(i).toString(DateTimeFormat.forPattern(DAY_OF_WEEK_PATTERN).withLocale(locale)));
		}
		return list;
	}

	public static List<String> getShortMonthNames() {
		return getShortMonthNames(Translator.DEFAULT_LOCALE);
	}

	public static List<String> getShortMonthNames(Locale locale) {
		List<String> monthnames = new ArrayList<String>(12);
		for (int month = 0; month < 12; month++) {
			monthnames.add(monthIntToString(month, locale));
		}
		return monthnames;
	}

	static class TextualDateString extends TranslatableContainer {
		/**
		 * Each Translatable looks its key up in this translator when tr is called, so text follows
		 * the locale passed at that time.
		 */
		private static final Translator TRANSLATOR = new Translator("MessageBundle");

		public static final Translatable YESTERDAY = TRANSLATOR.createTranslatable("yesterday");
		public static final Translatable TOMORROW = TRANSLATOR.createTranslatable("tomorrow");
		public static final Translatable TODAY = TRANSLATOR.createTranslatable("today");
		public static final Translatable IN_LESS_THAN_ONE_MINUTE = TRANSLATOR.createTranslatable("in_less_than_one_minute");
		public static final Translatable IN_ONE_MINUTE = TRANSLATOR.createTranslatable("in_one_minute");
		public static final Translatable IN_X_MINUTES = TRANSLATOR.createTranslatable("in_x_minutes");
		public static final Translatable LESS_THAN_ONE_MINUTE_AGO = TRANSLATOR.createTranslatable("less_than_one_minute_ago");
		public static final Translatable ONE_MINUTE_AGO = TRANSLATOR.createTranslatable("one_minute_ago");
		public static final Translatable X_MINUTE_AGO = TRANSLATOR.createTranslatable("x_minutes_ago");
	}

	public static String getTextualDateTime(Date date, Date now, Locale locale) {
		// A positive ms means the date lies in the past. The windows are under 1, 2 and 10 minutes
		// on either side, so exactly equal times give "less than one minute ago".
		long ms = now.getTime() - date.getTime();
		String s;
		if (ms >= 0 && ms < 60000) {
			s = TextualDateString.LESS_THAN_ONE_MINUTE_AGO.tr(locale);
		} else if (ms >= 0 && ms < 120000) {
			s = TextualDateString.ONE_MINUTE_AGO.tr(locale);
		} else if (ms >= 0 && ms < 600000) {
			// Integer division truncates, so 9 minutes 59 seconds ago passes 9.
			s = TextualDateString.X_MINUTE_AGO.tr(locale, Long.valueOf(ms / 60000));
		} else if (ms < 0 && ms > -60000) {
			s = TextualDateString.IN_LESS_THAN_ONE_MINUTE.tr(locale);
		} else if (ms < 0 && ms > -120000) {
			s = TextualDateString.IN_ONE_MINUTE.tr(locale);
		} else if (ms < 0 && ms > -600000) {
			s = TextualDateString.IN_X_MINUTES.tr(locale, -ms / 60000);
		} else {
			// A new SimpleDateFormat is created on each call because the class is not thread-safe.
			// Anything 10 minutes or more away is shown as a day word plus the clock time, for
			// example a day label followed by "14:05".
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			s = getTextualDay(new DateTime(date), new DateTime(now), locale) + " " + format.format(date);
		}

		return s;
	}

	private static String getTextualDay(DateTime date, DateTime now, Locale locale) {
		// The reference point is the end of now's day, with the milliseconds kept from now, so the
		// day windows below are measured from that last second.
		DateTime refDatetime = now.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
		String result;
		if (date.year().equals(refDatetime.year()) && date.monthOfYear().equals(refDatetime.monthOfYear())
				&& date.dayOfMonth().equals(refDatetime.dayOfMonth())) {
			result = TextualDateString.TODAY.tr(locale);
		} else if (date.isAfter(refDatetime)) {
			// The day after today counts as tomorrow. Dates within the next six day-ends show only
			// the weekday name, and later dates add day/month.
			if (date.isBefore(refDatetime.plusDays(1))) {
				result = TextualDateString.TOMORROW.tr(locale);
			} else if (date.isBefore(refDatetime.plusDays(6))) {
				result = date.toString(DateTimeFormat.forPattern(DAY_OF_WEEK_PATTERN).withLocale(locale));
			} else {
				result = date.toString(DateTimeFormat.forPattern(DAY_OF_WEEK_WITH_DATE_PATTERN).withLocale(locale));
			}
			// The year is added only past tomorrow and when the year differs. For example, now 30
			// Dec 2001 and date 5 Jan 2002 gives the weekday name followed by "2002".
			if (!date.isBefore(refDatetime.plusDays(1)) && !date.year().equals(refDatetime.year())) {
				result += " " + date.toString(DateTimeFormat.forPattern(ONLY_YEAR_PATTERN).withLocale(locale));
			}
		} else {
			// Subtracting two days from the end of today reaches the end of the day before
			// yesterday, so the whole previous day counts as yesterday. Dates up to six days back
			// show the weekday name.
			if (date.isAfter(refDatetime.minusDays(2))) {
				result = TextualDateString.YESTERDAY.tr(locale);
			} else if (date.isAfter(refDatetime.minusDays(7))) {
				result = date.toString(DateTimeFormat.forPattern(DAY_OF_WEEK_PATTERN).withLocale(locale));
			} else {
				result = date.toString(DateTimeFormat.forPattern(DAY_OF_WEEK_WITH_DATE_PATTERN).withLocale(locale));
			}
			if (!date.isAfter(refDatetime.minusDays(2)) && !date.year().equals(refDatetime.year())) {
				result += " " + date.toString(DateTimeFormat.forPattern(ONLY_YEAR_PATTERN).withLocale(locale));
			}
		}
		// Capitalises the first character, because weekday names and translated words may start in
		// lower case.
		return result.substring(0, 1).toUpperCase() + result.substring(1);
	}

	public static String getTextualDateTime(Date date, Date now) {
		return getTextualDateTime(date, now, Translator.DEFAULT_LOCALE);
	}

	public static String getTextualDateTime(Date date) {
		return getTextualDateTime(date, new Date());
	}

	public static String getTextualDateTime(Date date, Locale locale) {
		return getTextualDateTime(date, new Date(), locale);
	}

	/**
	 * Counts the whole months between two dates, ignoring the time of day.
	 * 
	 * @param from
	 *            the start date which should be less than to date
	 * @param to
	 *            the end date which should be after the from date
	 * @return the whole months between the dates with the time of day ignored.
	 */
	public static int monthsBetweenIgnoreTimeOfDay(DateTime from, DateTime to) {
		// Pinning from to 1 ms and to to 2 ms into their days makes the clock time irrelevant. For
		// example, 15 Jan 18:00 to 15 Mar 08:00 counts 2 months rather than 1.
		return Months.monthsBetween(from.withMillisOfDay(1), to.withMillisOfDay(2)).getMonths();
	}

	public static DateTime getStartOfMonth(DateTime date) {
		// Returns the first millisecond of the month in the date's own zone.
		return date.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	public static DateTime getEndOfMonth(DateTime date) {
		// dayOfMonth().getMaximumValue() gives the month's real length, so February ends on the
		// 28th or the 29th.
		return date.withDayOfMonth(date.dayOfMonth().getMaximumValue()).withHourOfDay(23).withMinuteOfHour(59)
				.withSecondOfMinute(59).withMillisOfSecond(999);
	}

	/**
	 * Both dates are formatted in the default time zone, and they match when year and month agree.
	 */
	public static boolean isSameMonth(Date d1, Date d2) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

		return sdf.format(d1).equals(sdf.format(d2));
	}

	/**
	 * The order matters for parseDate. ISO8601's regex also matches strings with seconds and a
	 * colon-separated zone, and its "Z" pattern then fails, so the ParseException passes control
	 * on to ISO8601_SECONDS. SimpleDateFormat ignores trailing text, so the optional ".d" fraction
	 * allowed in DATE_TIME_SECONDS is dropped.
	 */
	protected enum DATE_FORMAT {

		DATE_TIME_SECONDS("^\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}(\\.\\d)?$", STANDARD_DATE_PATTERN), ISO8601(
				"^\\d{4}-\\d{1,2}-\\d{1,2}T\\d{1,2}:\\d{1,2}.*", "yyyy-MM-dd'T'HH:mmZ"), ISO8601_SECONDS(
				"^\\d{4}-\\d{1,2}-\\d{1,2}T\\d{1,2}:\\d{1,2}:\\d{1,2}.*", "yyyy-MM-dd'T'HH:mm:ssXXX"), ISO8601_ZONE(
				"^\\d{4}-\\d{1,2}-\\d{1,2}T\\d{1,2}:\\d{1,2}.*", "yyyy-MM-dd'T'HH:mmXXX"), DATE_TIME(
				"^\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}$", "yyyy-MM-dd HH:mm"), DATE("^\\d{4}-\\d{1,2}-\\d{1,2}$",
				YEAR_MONTH_DAY_PATTERN);

		private Pattern pattern;
		private String format;

		private DATE_FORMAT(String regexp, String format) {
			pattern = Pattern.compile(regexp);
			this.format = format;
		}

		public boolean matches(String date) {
			return pattern.matcher(date).matches();
		}

		/**
		 * A fresh SimpleDateFormat uses the default locale and zone and is lenient, so a date such
		 * as "2001-13-01" rolls into the next year instead of failing.
		 */
		public Date parseDate(String date) throws ParseException {
			return new SimpleDateFormat(format).parse(date);
		}
	}
}
