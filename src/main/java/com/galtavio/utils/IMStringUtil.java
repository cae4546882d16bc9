package com.galtavio.utils;

public class IMStringUtil {
	/** null 或 "" 时为 true */
	public static boolean isEmpty(String str) {
		// A whitespace-only string such as " " counts as not empty.
		return str == null || str.length() == 0;
	}
}
