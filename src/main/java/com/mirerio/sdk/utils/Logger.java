package com.mirerio.sdk.utils;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log, under the tag "GH" unless one is given.
 */
public class Logger {
	static final String TAG = "GH";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
