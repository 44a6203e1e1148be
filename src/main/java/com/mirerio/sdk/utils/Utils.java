package com.mirerio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Utils {
	/** Network types as the server sends them in G-NetworkType; a native ad view's id is its type. */
	public static final int TYPE_ADMOB = 1;
	public static final int TYPE_ADWO = 2;
	public static final int TYPE_DOMOB = 3;
	public static final int TYPE_SMARTMAD = 4;
	public static final int TYPE_VPON = 5;
	public static final int TYPE_WOOBOO = 6;
	public static final int TYPE_WIYUN = 7;
	public static final int TYPE_YOUMI = 8;
	public static final int TYPE_INMOBI = 9;
	public static final int TYPE_BAIDU = 10;

	static final String PREFS_NAME = "gh_sdk";
	static final String CACHE_DIR_NAME = "ghad";

	/** The SDK's own settings: last upload times ("luu…") and the last AU stop URL ("kaeu"). */
	public SharedPreferences sp;

	public Utils(Context context) {
		sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return the ad cache folder on external storage, ending in "/", made when missing; null when
	 *         no external storage is mounted or the folder can't be made
	 */
	public static String getCacheDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR_NAME);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir.getAbsolutePath() + "/";
	}
}
