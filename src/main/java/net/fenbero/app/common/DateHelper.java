/*
 * Formats epoch-millisecond timestamps as text: two fixed date patterns, plus a relative form that
 * picks a phrase from the whole minutes elapsed since now.
 */
package net.fenbero.app.common;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class DateHelper {

	public static String timeToDate(Long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
		return formatter.format(time);
	}

	public static String timeToDateDetail(Long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(time);
	}

	/** 转换为人情味字符串 */
	public static String timeToHumanityStr(Long time) {
		// A null time becomes epoch zero, so it always falls through to the dated branch.
		if (time == null) {
			time = 0L;
		}
		Long intervalTime = Calendar.getInstance().getTimeInMillis() - time;
		// Integer division truncates, so 150000 ms gives 2 minutes and shows "just now"; future
		// times give negative minutes and also land there.
		int intervalMinutes = (int) (intervalTime / (60 * 1000));
		String s = "";
		if (intervalMinutes <= 3) {
			s = "刚刚";
		} else if (intervalMinutes > 3 && intervalMinutes < 60) {
			// Since intervalMinutes is between 4 and 59 here, the loop always finds a matching i.
			for (int i = 3; i < 60; i++) {
				if (intervalMinutes == i) {
					s = i + "分钟前";
					break;
				}
			}
		} else if (intervalMinutes >= 60 && intervalMinutes < (12 * 60)) {
			// Integer division already floors, so 150 minutes gives 2 hours.
			int retNum = (int) Math.floor(intervalMinutes / 60);
			s = retNum + "小时前";
		} else {
			// 720 minutes (12 hours) or more switch to month-day and time.
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
			return formatter.format(time);
		}
		return s;

	}

}
