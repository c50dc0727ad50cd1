/*
 * Holds a schedule's start and end date and time, its weekday mask, repeat type and attached
 * macro, and formats these for display. The constructor sets the start to now and the end to the
 * same time tomorrow in the default timezone. The weekday formatter walks the mask bits and maps
 * each one to a string resource through getDayOfWeek.
 */
package com.ralmevex.me.define;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScheduleInfo {

	public String title;
	public String icon;
	public String iconName;
	public int start_month;
	public int start_day;
	public int start_hour;
	public int start_minute;
	public int end_month;
	public int end_day;
	public int end_hour;
	public int end_minute;

	public int enabled;
	public int weekdays; // bit 0 = Sunday ... bit 6 = Saturday
	public int repeat_type;

	public int home_security_alarm;
	public MacroInfo macroInfo;

	public boolean isIncludeFormScene = false;
	public boolean isInclude = false;

	public ScheduleInfo(String title) {
		super();
		this.repeat_type = 2;
		this.home_security_alarm = 0;
		this.title = title;
		this.icon = "";
        this.iconName = "";
		Calendar calendar = ScheduleInfo.getDate(0);
		// Calendar.MONTH counts from 0, so 1 is added to store January as 1.
		start_month = calendar.get(Calendar.MONTH)+1;
		start_day = calendar.get(Calendar.DAY_OF_MONTH);
		start_hour = calendar.get(Calendar.HOUR_OF_DAY);
		start_minute = calendar.get(Calendar.MINUTE);

		calendar = ScheduleInfo.getDate(1);
		end_month = calendar.get(Calendar.MONTH)+1;
		end_day = calendar.get(Calendar.DAY_OF_MONTH);
		end_hour = calendar.get(Calendar.HOUR_OF_DAY);
		end_minute = calendar.get(Calendar.MINUTE);
		// All seven bits set means every day, which getWeekdayString shows as the daily label.
		weekdays = 0b1111111;
		this.macroInfo = new MacroInfo();

	}

	public static boolean isScheduleExisted(List<ScheduleInfo> schedules,
			ScheduleInfo scheduleInfo) {

		return isScheduleExisted(schedules, scheduleInfo.title);
	}

	public static boolean isScheduleExisted(List<ScheduleInfo> schedules,
			String title) {
		for (ScheduleInfo info : schedules) {
			if (info.title.equals(title))
				return true;
		}
		return false;
	}

	public ScheduleInfo() {
		this("Schedule");
	}

	/**
	 * Relies on Calendar leniency: on 31 January, a delta of 1 gives 1 February.
	 */
	private static Calendar getDate(int delta) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, day + delta);
		return calendar;
	}

	/**
	 * The hour stays on a 24-hour clock and is only prefixed: 13:05 becomes "PM 13:05" and 0:30
	 * becomes "AM 00:30".
	 */
	public String getStartDate() {
		String amPM = "AM";
		if (start_hour >= 12)
			amPM = "PM";

		return String.format("%s %02d:%02d", amPM, start_hour, start_minute);
	}

	public String getEndDate() {
		String amPM = "AM";
		if (end_hour >= 12)
			amPM = "PM";

		return String.format("%s %02d:%02d", amPM, end_hour, end_minute);
	}

	public String getWeekdayString(Context ctx) {
		String ret = "";
		if (weekdays == 0)
			ret = "";
		else if (weekdays == 0b1111111)
			ret = ctx.getString(R.string.dialog_list_item_daily);
		else {
			// For example, weekdays 0b0100010 has bits 1 and 5 set, so it yields the Monday and
			// Friday strings joined by ", ".
			for (int i = 0; i < 7; i++) {
				int val = (1 << i);
				if ((weekdays & val) > 0)
					ret += ctx.getString(getDayOfWeek(val)) + ", ";
			}
			// Cuts the string at the last comma to drop the trailing ", "; this is safe here
			// because weekdays is nonzero, so at least one bit of 0 to 6 added text.
			ret = ret.substring(0, ret.lastIndexOf(","));
		}
		return ret;
	}

	/**
	 * Takes a single-bit mask, not a bit index; any other value falls back to the daily string.
	 */
	private int getDayOfWeek(int bit) {
		int ret = R.string.dialog_list_item_daily;
		switch (bit) {
		case 0x01:
			ret= R.string.dialog_list_item_sunday;
			break;
		case 0x02:
			ret=R.string.dialog_list_item_monday;
			break;
		case 0x04:
			ret=R.string.dialog_list_item_tuesday;
			break;
		case 0x08:
			ret=R.string.dialog_list_item_wednsday;
			break;
		case 0x10:
			ret=R.string.dialog_list_item_thursday;
			break;
		case 0x20:
			ret=R.string.dialog_list_item_friday;
			break;
		case 0x40:
			ret=R.string.dialog_list_item_saturday;
			break;
		}

		return ret;

	}
}
