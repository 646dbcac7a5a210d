/*
 * Formats dates and durations for display, and parses the stored default-duration syntax into a
 * ProfileDuration. Short dates are relative to today: a plain time for today, a time plus a
 * localized word for tomorrow or yesterday, and a date for anything else. Duration splits a second
 * count into days, hours, minutes and seconds and renders them in colon or letter style. The
 * shared formatters are static, and the numeric one is used only under the class lock.
 */
package se.valtatix.android.otg.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.valtatix.android.otg.R;

public abstract class DateFormatHelper
{
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	public static final long DAY_MILLISECONDS = 86400000;
	public static final long WEEK_MILLISECONDS = DAY_MILLISECONDS * 7;
	/**
	 * A month is counted as a fixed 31 days here.
	 */
	public static final long MONTH_MILLISECONDS = DAY_MILLISECONDS * 31;
	private static final int FORMAT_BRIEF_DATE = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
	private static final int FORMAT_BRIEF = FORMAT_BRIEF_DATE | DateUtils.FORMAT_SHOW_TIME;
	private final static SimpleDateFormat FORMAT_ONLY_TIME = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat sdfyyMMddHHmm = new SimpleDateFormat("yy-MM-dd HHmm");

	/**
	 * Checks are tried in order: today, then tomorrow, then yesterday. For example, 14:05 tomorrow
	 * gives "14:05" plus the tomorrow string. When brief is set, yesterday loses its time and
	 * older dates use the month-and-day format without a time.
	 */
	private static String getShortDate(Context context, long time, boolean brief)
	{
		String res;
		if (DateUtils.isToday(time))
			res = FORMAT_ONLY_TIME.format(new Date(time));
		else if (DateUtils.isToday(time - DAY_MILLISECONDS))
			res = FORMAT_ONLY_TIME.format(new Date(time)) + " " + context.getString(R.string.tomorrow);
		else if (DateUtils.isToday(time + DAY_MILLISECONDS))
			if (brief)
				res = context.getString(R.string.yesterday);
			else
				res = FORMAT_ONLY_TIME.format(new Date(time)) + " " + context.getString(R.string.yesterday);
		else if (brief)
			res = DateUtils.formatDateTime(context, time, FORMAT_BRIEF_DATE);
		else
			res = DateUtils.formatDateTime(context, time, FORMAT_BRIEF);
		return res;
	}

	public static final String formatBrief(Context context, Date date, boolean briefer)
	{
		// A null date returns null instead of a string.
		return date == null ? null : getShortDate(context, date.getTime(), briefer);
	}

	/**
	 * Parse the duration syntax time and create a ProfileDuration with actual
	 * date.
	 *
	 * @param aDefaultDuration Duration in "0", "1;weeks;days;hours;minutes",
	 * "2;[0-1];hours;minutes" format.
	 * @return ProfileDuration object
	 * @throws IOException if the input is not syntax correct
	 */
	public static ProfileDuration parseDefaultDuration(String aDefaultDuration) throws IOException
	{
		// Starts from the current moment; the leading digit chooses how that moment is changed.
		// Only the prefix is checked, so a missing or non-numeric token throws from array indexing
		// or parseInt rather than as IOException.
		Calendar c = Calendar.getInstance();
		ProfileDuration.Type type;
		if ("0".equals(aDefaultDuration))
		{
			// INDEFINITE
			type = ProfileDuration.Type.INDEFINITE;
			// A cleared Calendar gives a fixed moment that does not depend on the current time.
			c.clear();
		}
		else if (aDefaultDuration.startsWith("1"))
		{
			// RELATIVE
			type = ProfileDuration.Type.RELATIVE;
			String[] tokens = aDefaultDuration.split(";");
			// Offsets add up, so "1;0;2;3;30" gives now plus 2 days, 3 hours and 30 minutes.
			c.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(tokens[1]));
			c.add(Calendar.DATE, Integer.parseInt(tokens[2]));
			c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens[3]));
			c.add(Calendar.MINUTE, Integer.parseInt(tokens[4]));
		}
		else if (aDefaultDuration.startsWith("2"))
		{
			// FIXED
			type = ProfileDuration.Type.FIXED;
			String[] tokens = aDefaultDuration.split(";");
			// Hour and minute fields in the token list are set to an absolute time of day;
			// "2;1;8;0" means 08:00:00 on the next work day.
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens[2]));
			c.set(Calendar.MINUTE, Integer.parseInt(tokens[3]));
			c.set(Calendar.SECOND, 0);
			if ("0".equals(tokens[1]))
			{
				// 0: until Monday next week
				c.add(Calendar.WEEK_OF_YEAR, 1);
				c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			}
			else if ("1".equals(tokens[1]))
			{
				// 1 "Until the next work day"
				if (c.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY)
				{
					c.add(Calendar.WEEK_OF_YEAR, 1);
					c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				}
				else
				{
					c.add(Calendar.DAY_OF_WEEK, 1);
				}
			}
			else
			{
				// Unknown type of default duration?
				throw new IOException("Default duration syntax error: '" + aDefaultDuration + "'");
			}
		}
		else
		{
			// Unknown type of default duration?
			throw new IOException("Default duration syntax error: '" + aDefaultDuration + "'");
		}

		// Profile Duration type: "0, "1;...;...;...;...", "2;...;...;..."
		return new ProfileDuration(type, c.getTime());
	}

	/**
	 * Holds fields as given without normalizing them, so the setters can leave values such as 75
	 * minutes.
	 */
	public static class Duration
	{
		private int seconds;
		private int minutes;
		private int hours;
		private int days;

		/**
		 * Successive remainder and division: 93784 seconds gives 4 s, 3 min, 2 h and 1 day.
		 */
		public Duration(int durationInSeconds)
		{
			this.seconds = durationInSeconds % 60;
			durationInSeconds /= 60;
			this.minutes = durationInSeconds % 60;
			durationInSeconds /= 60;
			this.hours = durationInSeconds % 24;
			durationInSeconds /= 24;
			this.days = durationInSeconds;
		}

		public Duration(int days, int hours, int minutes, int seconds)
		{
			this.days = days;
			this.hours = hours;
			this.seconds = seconds;
			this.minutes = minutes;
		}

		public int getDays()
		{
			return days;
		}

		public void setDays(int days)
		{
			this.days = days;
		}

		public int getHours()
		{
			return hours;
		}

		public void setHours(int hours)
		{
			this.hours = hours;
		}

		public int getMinutes()
		{
			return minutes;
		}

		public void setMinutes(int minutes)
		{
			this.minutes = minutes;
		}

		public int getSeconds()
		{
			return seconds;
		}

		public void setSeconds(int seconds)
		{
			this.seconds = seconds;
		}

		/**
		 * Days appear only when above zero, and hours when either hours or days are. For 1 d 2 h 3
		 * min 4 s, COLON gives " 1: 2:03:04" and ALPHA gives " 1d 2h 3m04s"; 125 seconds in COLON
		 * gives "02:05".
		 */
		public String getString(FormatType formatType)
		{
			String dateString = "";
			if (getDays() > 0)
			{
				dateString += String.format("%2d", getDays());
				dateString += (formatType == FormatType.ALPHA ? "d" : ":");
			}
			if (getHours() > 0 || getDays() > 0)
			{
				dateString += String.format("%2d", getHours());
				dateString += (formatType == FormatType.ALPHA ? "h" : ":");
			}
			// Minutes are zero-padded only in COLON style, while seconds are always zero-padded.
			if (getMinutes() < 10 && formatType == FormatType.COLON)
				dateString += String.format("%02d", getMinutes());
			else
				dateString += String.format("%2d", getMinutes());
			dateString += (formatType == FormatType.ALPHA ? "m" : ":");

			if (getSeconds() < 10)
				dateString += String.format("%02d", getSeconds());
			else
				dateString += String.format("%2d", getSeconds());
			dateString += (formatType == FormatType.ALPHA ? "s" : "");

			return dateString;
		}

		public enum FormatType
		{
			/**
			 * Format like 9:02:10
			 */
			COLON,
			/**
			 * Format HH:mm:ss is replaced by 9d9h10m10s
			 */
			ALPHA
		}
	}

	/**
	 * Same split as the seconds constructor, for example 3661 seconds gives 0 days, 1 hour, 1
	 * minute and 1 second.
	 */
	public static Duration formatDuration(int numberOfSeconds)
	{
		int seconds = numberOfSeconds % 60;
		numberOfSeconds /= 60;
		int minutes = numberOfSeconds % 60;
		numberOfSeconds /= 60;
		int hours = numberOfSeconds % 24;
		numberOfSeconds /= 24;
		int days = numberOfSeconds;
		Duration duration = new Duration(days, hours, minutes, seconds);
		return duration;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so this class-level lock keeps concurrent callers from
	 * sharing it at the same time.
	 */
	public static synchronized String formatDateToyyMMdd_HHmm(long date)
	{
		String res = sdfyyMMddHHmm.format(new Date(date));
		return res;
	}
}
