/*
 * Checks when the banner's timed refresh runs: pause stops ad requests, restart brings them back,
 * destroy ends them for good, and hiding the window or turning the screen off disables auto
 * refresh except for the shake banner. Requests are counted at the server, and the main looper is
 * idled in virtual time to cross the 30 s intervals.
 */
package com.mirerio.sdk;

import static android.os.Looper.getMainLooper;
import static com.mirerio.sdk.PhoneAndPage.finishLoad;
import static com.mirerio.sdk.PhoneAndPage.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;

/** Pause, restart and destroy, and window visibility and the screen on auto refresh. */
public class LifecycleTest extends BannerTestBase {

	@Test
	public void pauseRestartAndDestroy() throws Exception {
		finishLoad(banner);
		int requests = server.count("/getad.php");

		banner.pauseLoadAd();
		// 60 s of looper time spans two 30 s intervals, yet a paused banner sends nothing.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(requests, server.count("/getad.php"));

		banner.restartLoadAd();
		// One interval after the restart brings exactly one request; idleUntil waits for the
		// background HTTP call to reach the server.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		idleUntil(() -> server.count("/getad.php") == requests + 1);

		AdView adView = PhoneAndPage.adView(banner);
		// Destroy turns auto refresh off and drops ghAdView, so the startLoadAd after it must send
		// nothing; the 200 ms sleep gives any stray background request time to arrive before the
		// count.
		banner.destroy();
		assertFalse(adView.getAutorefreshEnabled());
		assertTrue(banner.ghAdView == null);
		banner.startLoadAd();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(200);
		assertEquals(requests + 1, server.count("/getad.php"));

		// the destroyed banner can still be moved to another place on the screen
		ViewGroup content = (ViewGroup) banner.getParent();
		content.removeView(banner);
		content.addView(banner);
	}

	/**
	 * Runs the main looper after the broadcast so the banner's receiver has acted before the next
	 * assertion.
	 */
	void screen(String action) {
		activity.sendBroadcast(new Intent(action));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void windowAndScreenSwitchRefreshButShakeBannerKeepsIt() throws Exception {
		AdView adView = PhoneAndPage.adView(banner);
		banner.dispatchWindowVisibilityChanged(View.GONE);
		assertFalse(adView.getAutorefreshEnabled());
		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertTrue(adView.getAutorefreshEnabled());
		screen(Intent.ACTION_SCREEN_OFF);
		assertFalse(adView.getAutorefreshEnabled());
		screen(Intent.ACTION_SCREEN_ON);
		assertTrue(adView.getAutorefreshEnabled());

		// After the shake banner loads, neither a hidden window nor screen off turns its auto
		// refresh off.
		loadPage("shake_banner");
		banner.dispatchWindowVisibilityChanged(View.GONE);
		assertTrue(adView.getAutorefreshEnabled());
		screen(Intent.ACTION_SCREEN_OFF);
		assertTrue(adView.getAutorefreshEnabled());
	}
}
