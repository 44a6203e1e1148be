package com.mirerio.sdk;

import static com.mirerio.sdk.PhoneAndPage.finishLoad;
import static com.mirerio.sdk.PhoneAndPage.idleUntil;
import static com.mirerio.sdk.PhoneAndPage.page;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.renmelix.secret.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServer;

/** The launcher's banner against the stand-in ad server, once its first ad's page has come. */
@RunWith(RobolectricTestRunner.class)
public abstract class BannerTestBase {
	AdServer server;
	MainActivity activity;
	GHView banner;
	List<String> events = new ArrayList<>();

	@Before
	public void start() throws Exception {
		server = AdServer.start();
		PhoneAndPage.setUpPhone();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		banner = (GHView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		banner.setOnAdWillLoadListener(v -> events.add("willLoad"));
		banner.setOnAdLoadedListener(v -> events.add("loaded"));
		banner.setOnAdFailedListener(v -> events.add("failed"));
		banner.setOnAdClosedListener(v -> events.add("closed"));
		banner.setOnAdClickedListener(v -> events.add("clicked"));
		idleUntil(() -> page(banner) != null);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Finishes the current page, then loads the unit's ad. */
	void load(String unitId) throws Exception {
		finishLoad(banner);
		banner.setAdUnitId(unitId);
		banner.startLoadAd();
	}

	/** Loads the unit's ad and waits for the next page that the WebView gets, which it returns. */
	String loadPage(String unitId) throws Exception {
		ShadowWebView webView = shadowOf(PhoneAndPage.adView(banner));
		Object before = webView.getLastLoadDataWithBaseURL();
		load(unitId);
		idleUntil(() -> webView.getLastLoadDataWithBaseURL() != before);
		return page(banner);
	}
}
