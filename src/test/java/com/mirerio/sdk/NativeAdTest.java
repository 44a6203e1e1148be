/*
 * Checks native network ads: the ad answer's network type picks an adapter, whose view replaces
 * the web ad and carries that type as its id, and its impression and click are reported with the
 * ad's id. Units with no key, an unmapped type or a bad type fall back to the fail URL's house ad.
 */
package com.mirerio.sdk;

import static com.mirerio.sdk.PhoneAndPage.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mirerio.sdk.adapters.AdmobAdapter;
import com.mirerio.sdk.utils.Utils;

import java.util.List;

import org.junit.Test;

/** Native network ads through the adapter that BaseAdapter's map names. */
public class NativeAdTest extends BannerTestBase {

	/**
	 * The banner then holds only the network view, so the child count is 1 and the view's id is
	 * the network type.
	 */
	void awaitNetworkAd(int type) {
		idleUntil(() -> banner.getChildCount() == 1 && banner.getChildAt(0).getId() == type);
	}

	@Test
	public void networkAdShowsCountsAndClicks() throws Exception {
		load("native_admob");
		awaitNetworkAd(Utils.TYPE_ADMOB);
		TextView ad = (TextView) banner.getChildAt(0);
		assertEquals("Admob ad, key a14e2f", ad.getText());
		// The first "loaded" is load finishing the setup's page; the second is the network ad.
		assertEquals(List.of("loaded", "willLoad", "loaded"), events);
		idleUntil(() -> "ad=5005".equals(server.lastQuery("/imp.php")));

		BaseAdapter adapter = banner.ghAdView.mAdapter;
		assertTrue(adapter instanceof AdmobAdapter);
		// Reloading the same unit makes a new view but must reuse the same adapter object.
		banner.startLoadAd();
		idleUntil(() -> banner.getChildAt(0) != ad && banner.getChildAt(0).getId() == Utils.TYPE_ADMOB);
		assertSame(adapter, banner.ghAdView.mAdapter);

		banner.getChildAt(0).performClick();
		assertEquals("clicked", events.get(events.size() - 1));
		idleUntil(() -> "ad=5005".equals(server.lastQuery("/click.php")));
	}

	@Test
	public void smartmadAdKeepsOnlyItsView() throws Exception {
		load("native_smartmad");
		awaitNetworkAd(Utils.TYPE_SMARTMAD);
		assertEquals("Smartmad ad, key sm-77", ((TextView) banner.getChildAt(0)).getText());
	}

	@Test
	public void noKeyOrNoAdapterGoesToFailUrl() throws Exception {
		// Each of these units must end on the house ad's page after exactly one fail request.
		for (String unit : new String[] { "native_nokey", "native_unmapped", "native_badtype" }) {
			int fails = server.count("/fail.php");
			assertTrue(unit, loadPage(unit).contains("Renmelix apps"));
			assertEquals(unit, fails + 1, server.count("/fail.php"));
		}
	}
}
