package com.welbefen.opendoor;

import android.util.Log;

/**
 * 日志类，替换SDK原生LOG
 *
 */
public class Logger {
	/**
	 * Higher is more verbose: 6 logs everything, 2 only errors, 1 only warnAlways, and 0 nothing.
	 * setDebugLevel does not check the range.
	 */
	static int debugLevel = 6;
	
	public static void v(String tag, String msg) {
		if (debugLevel >= 6) {
			Log.v(tag, msg);
		}
	}
	public static void d(String tag, String msg) {
		if (debugLevel >= 5) {
			Log.d(tag, msg);
		}
	}
	public static void i(String tag, String msg) {
		if (debugLevel >= 4) {
			Log.i(tag, msg);
		}
	}
	public static void w(String tag, String msg) {
		if (debugLevel >= 3) {
			Log.w(tag, msg);
		}
	}
	public static void e(String tag, String msg) {
		if (debugLevel >= 2) {
			Log.e(tag, msg);
		}
	}

	/*
	 * Logs a warning at any debug level of 1 or above.
	 * */
	public static void warnAlways(String tag, String msg) {
		if (debugLevel >= 1) {
			Log.w(tag, msg);
		}
	}

	/**
	 * @return can be one of VERBOSE(6), DEBUG(5), INFO(4), WARN(3), or ERROR(2)
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * @param debugLevel should be one of VERBOSE(6), DEBUG(5), INFO(4), WARN(3), or ERROR(2).
	 */
	public static void setDebugLevel(int debugLevel) {
		Logger.debugLevel = debugLevel;
	}
}
