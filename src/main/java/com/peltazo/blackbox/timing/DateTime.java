/*
 * Wraps android.text.format.Time and builds it from the current time, milliseconds, another Time,
 * a Date or a yyyyMMdd[HHmmss] string. It exposes the fields with a 1-based month and offers
 * formatting and millisecond arithmetic. toString produces yyyyMMddHHmmss, the form that the
 * string constructor parses and getDiffDay relies on.
 */
package com.peltazo.blackbox.timing;

import android.text.format.Time;

public class DateTime {
	Time		time = null;
	
	public DateTime()
	{
		time = new Time();
		time.setToNow();
	}
	
	public DateTime(long mills)
	{
		time = new Time();
		time.set(mills);
	}
	
	public DateTime(Time time)
	{
		this.time = new Time(time);
	}
	
	/**
	 * Parts missing from the string keep the current values; strings shorter than 8 characters
	 * leave the time at now. Non-digit characters make Integer.parseInt throw
	 * NumberFormatException.
	 */
	public DateTime(String strDate)
	{
		time = new Time();
		time.setToNow();
		
		int len = strDate.length();
		if (len >= 8) {
			time.year = Integer.parseInt(strDate.substring(0, 4));
			// Time counts months from 0, so "01" is stored as 0.
			time.month = Integer.parseInt(strDate.substring(4, 6)) - 1;
			time.monthDay = Integer.parseInt(strDate.substring(6, 8));
		}
		if (len >= 14) {
			time.hour = Integer.parseInt(strDate.substring(8, 10));
			time.minute = Integer.parseInt(strDate.substring(10, 12));
			time.second = Integer.parseInt(strDate.substring(12, 14));
		}
	}
	
	public DateTime(java.util.Date date)
	{
		time = new Time();
		time.set(date.getTime());
	}
	
	public int getYear() {
		return time.year;
	}

	public int getMonth() {
		return time.month + 1;
	}
	
	public int getDay() {
		return time.monthDay;
	}

	public int getHour() {
		return time.hour;
	}

	public int getMinute() {
		return time.minute;
	}
	
	public int getSecond() {
		return time.second;
	}
	
	public long getMilliTime() {
		return time.toMillis(false);
	}
	
	public int getWeekDay() {
		return time.weekDay;
	}
	
	/**
	 * Works through milliseconds, so adding time across a month or year boundary gives a correct
	 * calendar date.
	 */
	public void addTime(long addMills) {
		long mills = time.toMillis(false) + addMills;
		time.set(mills);
	}
	
	public long getDiffTime(DateTime another)
	{
		return time.toMillis(false) - another.toTime().toMillis(false);
	}
	
	public long getDiffDay(DateTime another)
	{
		// Both dates are cut to yyyyMMdd and rebuilt with the current time of day, so the
		// difference is whole days, give or take a clock tick between the two rebuilds, which
		// rounding drops. Three calendar days apart gives 3.
		String date1 = toString().substring(0, 8);
		String date2 = another.toString().substring(0, 8);
		DateTime t1 = new DateTime(date1);
		DateTime t2 = new DateTime(date2);
		long diff = t1.getDiffTime(t2);
		
		return Math.round((double) diff / ONEDAY);
	}
		
	public String getDateStr(String sep)
	{
		// "%%" becomes a literal "%", so a sep of "/" gives the pattern "%Y/%m/%d".
		String format = String.format("%%Y%s%%m%s%%d", sep, sep);
		return time.format(format);
	}

	public String getFullTimeStr(String splitDate, String splitTime)
	{
		String format = String.format("%%Y%s%%m%s%%d %%H%s%%M%s%%S", splitDate, splitDate, splitTime, splitTime);
		return time.format(format);
	}
	
	public String getTimeStr(String split)
	{
		String format = String.format("%%H%s%%M%s%%S", split, split);
		return time.format(format);
	}
	
	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, one day.
	 */
	public static long ONEDAY = 86400000;
	
	public Time toTime()
	{
		// Returns the internal Time, not a copy, so changes made to it change this DateTime.
		return time;
	}

	public String format(String fmt)
	{
		return time.format(fmt);
	}
	@Override
	public String toString() {
		return time.format("%Y%m%d%H%M%S");
	}
}
