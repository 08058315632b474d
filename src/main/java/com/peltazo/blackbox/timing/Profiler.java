/*
 * Times code sections by storing a start time for each counter id 0–99 in a shared static array
 * and logging the elapsed milliseconds when that counter stops.
 */
package com.peltazo.blackbox.timing;

import android.util.Log;

public class Profiler {
	static long[] startTimes = new long[100];
	public static void startCounter(int id) {
		startTimes[id] = System.currentTimeMillis();
	}
	
	public static void stopCounter(int id, String label) {
		long stopTime = System.currentTimeMillis();
		long elapsed = stopTime - startTimes[id];
		Log.d("PROFILER", "[" + elapsed + "] " + label);
	}
}
