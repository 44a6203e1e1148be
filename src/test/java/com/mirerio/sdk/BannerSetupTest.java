/*
 * Checks how the launcher's banner shapes itself from each unit's ad answer: where the close
 * button sits and how big it is, the refresh interval, and the shake mode driven by accelerometer
 * events. Each test starts from BannerTestBase's banner, whose first page has already come;
 * loadPage switches the unit and waits for the WebView's next page before the layout is read.
 */
package com.mirerio.sdk;

import static com.mirerio.sdk.PhoneAndPage.finishLoad;
import static com.mirerio.sdk.PhoneAndPage.idleUntil;
import static com.mirerio.sdk.PhoneAndPage.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The banner set up from G-Appear, G-Style and G-Refresh. */
public class BannerSetupTest extends BannerTestBase {

	/**
	 * Compares width and height as one "WxH" string so a failure shows both numbers; WRAP_CONTENT
	 * appears as -2.
	 */
	static void assertSize(int width, int height, View view) {
		assertEquals(width + "x" + height, view.getLayoutParams().width + "x" + view.getLayoutParams().height);
	}

	@Test
	public void closeButtonTypesAndSize() throws Exception {
		// right-top: the banner grows by 20 around the ad
		assertSize(340, 70, banner);
		// The close button is pinned to the top right corner and keeps its own size until a size
		// is set.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.ibClose.getLayoutParams()).gravity);
		assertSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, banner.ibClose);

		// A size set before a load applies to the next page: 30 gives a 30x30 button, and
		// float_banner's banner is 300x40, without the 20 that the first page added around the ad.
		banner.setCloseButtonSize(30);
		loadPage("float_banner");
		assertSize(300, 40, banner);
		assertSize(30, 30, banner.ibClose);

		// A size of 300 is not kept: the button goes back to WRAP_CONTENT.
		banner.setCloseButtonSize(300);
		loadPage("renmelix_secret_banner");
		assertSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, banner.ibClose);

		// house_ad has no close button, so it is taken off and the banner holds only its ad.
		loadPage("house_ad");
		assertEquals(1, banner.getChildCount());
		assertEquals(-1, banner.indexOfChild(banner.ibClose));
	}

	@Test
	public void refreshTypeAndTime() throws Exception {
		// 30 s is the first unit's interval; float_banner gives 20, while house_ad and
		// shake_banner both give 0.
		assertEquals(30, banner.getRefreshTimeSeconds());
		loadPage("float_banner");
		assertEquals(20, banner.getRefreshTimeSeconds());
		loadPage("house_ad");
		assertEquals(0, banner.getRefreshTimeSeconds());
		loadPage("shake_banner");
		assertEquals(0, banner.getRefreshTimeSeconds());
	}

	@Test
	public void shakeBannerWithoutAccelerometerShowsToast() throws Exception {
		// No accelerometer is registered with the shadow sensor manager here, so the shake banner
		// shows this toast, compared exactly as the SDK spells it, and is still marked as a shake
		// view.
		loadPage("shake_banner");

		assertEquals("Cann't find accelermeter sensor!", ShadowToast.getTextOfLatestToast());
		assertTrue(banner.ghAdView.isYYView);
	}

	@Test
	public void shakeBannerShowsOnShakeAndReloadsOnNext() throws Exception {
		// The accelerometer must be added before the second banner is made and started, or it
		// would find no sensor as in the test above.
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		shadowSensors.addSensor(accelerometer);
		GHView shakeBanner = new GHView(activity);
		shakeBanner.setAdUnitId("shake_banner");
		activity.addContentView(shakeBanner, new ViewGroup.LayoutParams(-1, -2));
		shakeBanner.startLoadAd();
		idleUntil(() -> page(shakeBanner) != null);
		finishLoad(shakeBanner);
		// After its page finishes, the shake banner stays hidden until a shake.
		assertEquals(View.GONE, shakeBanner.getVisibility());
		// Counted here so that exactly one further ad request can be awaited after the shakes.
		int requests = server.count("/getad.php");

		// 10 then 30 across 0.25 s: speeds 400 and 1200 against the normal margin of 900
		float[] x = { 0, 10, 40, 10 };
		// The third sample is the first big jump and shows the banner; the fourth, another big
		// jump while shown, keeps it visible and brings the one extra ad request awaited below.
		int[] visibility = { View.GONE, View.GONE, View.VISIBLE, View.VISIBLE };
		for (int i = 0; i < x.length; i++) {
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x[i], 0, 9.8f }).setTimestamp(i).build());
			assertEquals(visibility[i], shakeBanner.getVisibility());
			// Spaces the samples by the 0.25 s that the speeds in the comment above assume.
			Thread.sleep(250);
		}
		idleUntil(() -> server.count("/getad.php") == requests + 1);

		// Destroy must unregister the banner's sensor listener.
		shakeBanner.destroy();
		assertTrue(shadowSensors.getListeners().isEmpty());
	}
}
