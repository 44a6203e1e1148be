package com.mirerio.sdk.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads what the ad requests and stats report about the device and the app, through the Context
 * given to init.
 */
public class GHDataGrub {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/** The device's ANDROID_ID, "" when it has none. */
	public static String getDeviceIDString() {
		String id = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** "wifi", the mobile access point's name (such as "cmnet"), "mobile" when it has none, or "none". */
	public static String getNetworkAccessMode() {
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return info.getExtraInfo() == null ? "mobile" : info.getExtraInfo();
	}

	public static String getAppVersion() {
		try {
			return sContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/** The GSM cell id, -1 when unknown. */
	public static int getCellId() {
		try {
			TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
			Object location = tm.getCellLocation();
			if (location instanceof GsmCellLocation) {
				return ((GsmCellLocation) location).getCid();
			}
		} catch (RuntimeException e) {
			// no permission or no phone
		}
		return -1;
	}

	public static String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static String getCurTimeAsFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	public static String getAppName() {
		return sContext.getPackageManager().getApplicationLabel(sContext.getApplicationInfo()).toString();
	}

	public static String getPackageName() {
		return sContext.getPackageName();
	}

	/** "&permissions=" and the permissions the app asks for, comma separated and URL encoded. */
	public static String getPermissionsString() {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo info = sContext.getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					sb.append(sb.length() == 0 ? "" : ",").append(permission);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// no permissions to report
		}
		return "&permissions=" + URLEncoder.encode(sb.toString());
	}
}
