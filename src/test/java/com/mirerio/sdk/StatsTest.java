/*
 * Checks the usage reports: au_start when the first ad loads, an au_end URL built on destroy from
 * the session id and the impression and click counts, saved in the SDK's preferences under "kaeu"
 * and sent at the next launch, and the weekly stats and app list per unit plus app info sent once
 * for all units. Queries are matched exactly or by regex against what the server last got.
 */
package com.mirerio.sdk;

import static com.mirerio.sdk.PhoneAndPage.ANDROID_ID;
import static com.mirerio.sdk.PhoneAndPage.finishLoad;
import static com.mirerio.sdk.PhoneAndPage.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.MotionEvent;

import java.util.Locale;
import java.util.TimeZone;

import net.renmelix.secret.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/** The AU start and stop, and the weekly user stats, app list and app info. */
public class StatsTest extends BannerTestBase {
	static final String UNIT = "unit_id=renmelix_secret_banner";

	@Test
	public void auStopCarriesSessionAndIsSentOnNextStart() throws Exception {
		finishLoad(banner);
		// The session id comes back in the au_start answer; the test waits until the ad view
		// stores it.
		idleUntil(() -> PhoneAndPage.adView(banner).userInfoStatsAUStart_SID != null);
		assertEquals("type=au_start&client=2&uuid=" + ANDROID_ID + "&" + UNIT + "&ghver=1.2.1", server.lastQuery("au_start"));
		String sid = PhoneAndPage.adView(banner).userInfoStatsAUStart_SID;
		assertTrue(sid.matches("sid\\d+"));
		// a tap on the ad, which sits 20 px down in the banner under the close button's margin
		banner.ghAdView.layout(0, 20, 320, 70);
		// A DOWN then UP at (10, 10) inside the ad counts as one click.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			banner.ghAdView.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		}

		banner.destroy();
		// "gh_sdk" is Utils.PREFS_NAME; only the query after '?' is compared.
		String auStop = banner.getContext().getSharedPreferences("gh_sdk", 0).getString("kaeu", null);
		String query = auStop.substring(auStop.indexOf('?') + 1);
		// The timezone's "/" is encoded as %2F, and the time yyyy-MM-dd HH:mm:ss has its space as
		// %20 and colons as %3A; imps=1 comes from the finished page and clicks=1 from the tap.
		assertTrue(query, query.matches("type=au_end&client=2&uuid=" + ANDROID_ID + "&" + UNIT + "&sid=" + sid
				+ "&imps=1&clicks=1&timezone=" + TimeZone.getDefault().getID().replace("/", "%2F")
				+ "&time=\\d{4}-\\d\\d-\\d\\d%20\\d\\d%3A\\d\\d%3A\\d\\d&ghver=1\\.2\\.1"));

		// A second launch sends the saved stop URL unchanged.
		Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> query.equals(server.lastQuery("au_end")));
	}

	@Test
	public void statsAppListAndAppInfoOncePerWeek() throws Exception {
		idleUntil(() -> server.count("stats") == 1 && server.count("stats_app_list") == 1
				&& server.count("/appinfo.php") == 1);
		assertEquals("type=stats&client=2&uuid=" + ANDROID_ID + "&" + UNIT + "&platform=2&platform_version="
				+ Build.VERSION.SDK_INT + "&device=" + Build.MODEL + "&sys_language=" + Locale.getDefault()
				+ "&ghver=1.2.1", server.lastQuery("stats"));
		assertTrue(server.lastQuery("stats_app_list").matches(
				"type=stats_app_list&client=2&uuid=" + ANDROID_ID + "&" + UNIT + "&apps=[^&]*net\\.renmelix\\.secret[^&]*&ghver=1\\.2\\.1"));
		// The permission list is URL encoded, so its commas appear as %2C.
		assertTrue(server.lastQuery("/appinfo.php").startsWith("&" + UNIT
				+ "&version=1.0&name=Secret&package_name=net.renmelix.secret&platform=2&permissions=android.permission.INTERNET%2C"));

		GHAdView ghAdView = banner.ghAdView;
		// The first upload after changing the model sends nothing since a week has not passed;
		// backdating the unit's "luu" time by 8 days makes the next one send stats and the app
		// list again, with the space in the model as "+".
		ShadowBuild.setModel("Galaxy Nexus");
		ghAdView.uploadUserInfo();
		// a week later for this unit, not for app info, which all units share
		ghAdView.utils.sp.edit().putLong("luurenmelix_secret_banner", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		ghAdView.uploadUserInfo();
		idleUntil(() -> server.count("stats") == 2 && server.count("stats_app_list") == 2);
		assertTrue(server.lastQuery("stats").contains("&device=Galaxy+Nexus&"));
		// Waits 200 ms to show no extra stats follow, and app info stays at one since its own time
		// was not backdated.
		Thread.sleep(200);
		assertEquals(2, server.count("stats"));
		assertEquals(1, server.count("/appinfo.php"));
	}
}
