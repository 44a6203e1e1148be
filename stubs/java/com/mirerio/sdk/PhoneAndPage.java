package com.mirerio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone and for the page in the banner's WebView, for the start run and the
 * tests. The phone: external storage mounted, an ANDROID_ID and a last known location, as a real
 * one has them. The page, which Robolectric's WebView neither renders nor scripts: its script
 * calling window.external.pagefinished(), and a tap handing the WebViewClient the link it opens.
 */
public class PhoneAndPage {
	public static final String ANDROID_ID = "9774d56d682e549c";

	public static void setUpPhone() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.2304);
		location.setLongitude(121.4737);
		location.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Runs the main looper until the condition holds, 10 s at most: the network runs on other threads. */
	public static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("not reached in 10 s");
	}

	public static AdView adView(GHView banner) {
		return banner.ghAdView.mAdView;
	}

	/** The HTML the banner's WebView was last given, null before any. */
	public static String page(GHView banner) {
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(adView(banner)).getLastLoadDataWithBaseURL();
		return load == null ? null : load.data;
	}

	/** The first link on the page. */
	public static String link(GHView banner) {
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page(banner));
		return m.find() ? m.group(1) : null;
	}

	/** The page's script once it has loaded: window.external.pagefinished(). */
	public static void finishLoad(GHView banner) throws Exception {
		Object external = shadowOf(adView(banner)).getJavascriptInterface("external");
		Method pagefinished = external.getClass().getMethod("pagefinished");
		// from Android 4.2 on, a page reaches only the methods marked @JavascriptInterface
		if (!pagefinished.isAnnotationPresent(JavascriptInterface.class)) {
			throw new AssertionError("the page can't call external.pagefinished()");
		}
		pagefinished.setAccessible(true);
		pagefinished.invoke(external);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page opening a URL, as a tap on a link or its script does. */
	public static void open(GHView banner, String url) {
		AdView adView = adView(banner);
		shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, url);
	}
}
