/*
 * Drives the launcher's banner through web ads: the ad request's query, the HTML page shown only
 * after it reports finishing, its impression and 30 s refresh, the page cache, retries after no
 * ad, the fail URL, the links a page opens, and the close button. Pages and links come from the
 * server BannerTestBase starts; PhoneAndPage's open, page and finishLoad act on the banner's web
 * view.
 */
package com.mirerio.sdk;

import static android.os.Looper.getMainLooper;
import static com.mirerio.sdk.PhoneAndPage.finishLoad;
import static com.mirerio.sdk.PhoneAndPage.idleUntil;
import static com.mirerio.sdk.PhoneAndPage.open;
import static com.mirerio.sdk.PhoneAndPage.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import com.mirerio.sdk.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AdServer;

/** The launcher's banner against the stand-in ad server: requests, web ads, failures, links, close. */
public class WebAdTest extends BannerTestBase {

	@Test
	public void adRequestCarriesDeviceAppAndKeywords() throws Exception {
		// A GSM cell with cid 4242 so the request's cellid can be checked.
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7, 4242);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCellLocation(cell);
		banner.setKeywords("hidden files");
		int requests = server.count("/getad.php");

		load("renmelix_secret_banner");

		// willLoad fires during load itself, before the request reaches the server.
		assertEquals("willLoad", events.get(events.size() - 1));
		idleUntil(() -> server.count("/getad.php") == requests + 1);
		// keys are encoded with %20 for the space; itype, appver and pmodel are what GHDataGrub
		// reads on this phone.
		assertEquals("client=2&unit_id=renmelix_secret_banner&uuid=" + PhoneAndPage.ANDROID_ID
				+ "&ll=31.2304,121.4737&itype=mobile&ghver=1.2.1&appver=1.0&pmodel=robolectric&cellid=4242&keys=hidden%20files",
				server.lastQuery("/getad.php"));
	}

	@Test
	public void htmlAdShowsWhenPageFinishes() throws Exception {
		// The page ends by calling pagefinished; until that happens the WebView is not yet inside
		// ghAdView, so its index is -1.
		assertTrue(page(banner).contains("<script>window.external.pagefinished();</script>"));
		assertEquals(-1, banner.ghAdView.indexOfChild(PhoneAndPage.adView(banner)));
		int requests = server.count("/getad.php");

		// Finishing the page fires only "loaded", attaches the WebView as ghAdView's first child
		// and reports the impression for ad 1001.
		finishLoad(banner);

		assertEquals(List.of("loaded"), events);
		assertFalse(banner.isLoading());
		assertSame(PhoneAndPage.adView(banner), banner.ghAdView.getChildAt(0));
		idleUntil(() -> server.count("/imp.php") > 0);
		assertEquals("ad=1001", server.lastQuery("/imp.php"));
		// the refresh comes after G-Refresh's 30 s
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
		// At 29 s no refresh yet; one more second brings it.
		assertEquals(requests, server.count("/getad.php"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> server.count("/getad.php") == requests + 1);
	}

	@Test
	public void htmlAdIsCachedUntilUpdated() throws Exception {
		// "0820" is an index file listing cached pages as id_version; overwriting 1001_1 proves
		// the next load reads the page from the cache.
		String dir = Utils.getCacheDir();
		assertEquals(List.of("1001_1"), Files.readAllLines(new File(dir, "0820").toPath()));
		Files.writeString(new File(dir, "1001_1").toPath(), "<p>cached</p>");

		load("renmelix_secret_banner");
		idleUntil(() -> "<p>cached</p>".equals(page(banner)));

		// banner_updated answers with version 2: the old file is deleted, the new one written and
		// the index rewritten to name only it.
		assertTrue(loadPage("banner_updated").contains("now faster"));
		assertFalse(new File(dir, "1001_1").exists());
		assertTrue(page(banner).contains(Files.readString(new File(dir, "1001_2").toPath()).substring(0, 20)));
		assertEquals(List.of("1001_2"), Files.readAllLines(new File(dir, "0820").toPath()));
	}

	@Test
	public void noAdFailsAndRetriesIn20Seconds() throws Exception {
		// Storage is removed so no cached page is used; for each unit the failure sets a 20 s
		// retry, and after 20 s a second request fails too, giving five events beginning with the
		// "loaded" of load's finishLoad.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (String unit : new String[] { "nobody", "no_ad", "empty_ad" }) {
			events.clear();
			int requests = server.count("/getad.php");
			load(unit);
			idleUntil(() -> events.contains("failed"));
			assertEquals(20, banner.getRefreshTimeSeconds());
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
			idleUntil(() -> events.size() == 5);
			assertEquals(List.of("loaded", "willLoad", "failed", "willLoad", "failed"), events);
			assertEquals(requests + 2, server.count("/getad.php"));
		}
	}

	@Test
	public void failLoadGoesToFailUrlElseFails() throws Exception {
		// failLoad on the unfinished first page goes to the fail URL, which shows the house ad;
		// once the page has finished, failLoad only fires "failed".
		open(banner, "guohe://failLoad");
		idleUntil(() -> page(banner).contains("Renmelix apps"));
		assertEquals("unit_id=house_ad", server.lastQuery("/fail.php"));

		finishLoad(banner);
		open(banner, "guohe://failLoad");
		assertEquals(List.of("loaded", "failed"), events);
	}

	@Test
	public void pageLinksOpenTheirTargets() throws Exception {
		finishLoad(banner);
		ShadowActivity shadowActivity = shadowOf(activity);

		// The close link fires "closed"; tel: starts an activity with that data; custom takes its
		// action from fnc and its data into EXTRA_AD_CLICK_DATA and fires "clicked".
		open(banner, "guohe://close");
		open(banner, "tel:10086");
		assertEquals("tel:10086", shadowActivity.getNextStartedActivity().getDataString());
		open(banner, "guohe://custom?fnc=net.renmelix.secret.SHOW&data=42");
		Intent custom = shadowActivity.getNextStartedActivity();
		assertEquals("net.renmelix.secret.SHOW", custom.getAction());
		assertEquals("42", custom.getStringExtra(AdView.EXTRA_AD_CLICK_DATA));
		assertEquals(List.of("loaded", "closed", "clicked"), events);

		// The ad's own link opens the landing page in a browser, fires "clicked" again and reports
		// the click for ad 1001.
		open(banner, PhoneAndPage.link(banner));
		Intent[] browser = new Intent[1];
		idleUntil(() -> (browser[0] = shadowActivity.getNextStartedActivity()) != null);
		assertEquals(AdServer.URL + "/landing.php", browser[0].getDataString());
		idleUntil(() -> "ad=1001".equals(server.lastQuery("/click.php")));
		assertEquals(List.of("loaded", "closed", "clicked", "clicked"), events);

		// A link that cycles ends with about:blank being opened.
		open(banner, AdServer.URL + "/cycle.php");
		idleUntil(() -> (browser[0] = shadowActivity.getNextStartedActivity()) != null);
		assertEquals("about:blank", browser[0].getDataString());

		// a phone with neither a store nor a browser: the tap is logged, and the app goes on
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, nothing resolves the market link, so the banner logs it under
		// "GH" instead of failing.
		open(banner, "market://details?id=net.renmelix.secret");
		idleUntil(() -> ShadowLog.getLogsForTag("GH").stream()
				.anyMatch(log -> log.msg.startsWith("Could not handle market action: market://details")));
	}

	@Test
	public void closeButtonHidesBannerAndStopsRefresh() throws Exception {
		finishLoad(banner);
		// After the page finishes, the close button is the banner's second child.
		assertSame(banner.ibClose, banner.getChildAt(1));
		int requests = server.count("/getad.php");

		// Tapping it hides the banner and disables auto refresh, so 60 s brings no request.
		banner.ibClose.performClick();

		assertEquals(View.GONE, banner.getVisibility());
		assertFalse(PhoneAndPage.adView(banner).getAutorefreshEnabled());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(requests, server.count("/getad.php"));
	}
}
