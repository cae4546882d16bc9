/*
 * Shared logger over android.util.Log: debug level without a throwable, error level with one.
 */
package com.galtavio.utils;

import android.util.Log;

public class LogUtil {
	private static final LogUtil instance = new LogUtil();

	public static LogUtil getInstance() {
		return instance;
	}

	public void log(String tag, String message, Throwable throwable) {
		if (throwable == null) {
			Log.d(tag, message);
		} else {
			Log.e(tag, message, throwable);
		}
	}
}
