package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.PhoneAndPage;

import net.renmelix.secret.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher activity under Robolectric against the stand-in ad server and
 * prints what the app did. PhoneAndPage plays the phone and the page. Not in the default test
 * run: mvn -B test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

	@Test
	public void start() throws Exception {
		AdServer server = AdServer.start();
		try {
			PhoneAndPage.setUpPhone();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			GHView banner = (GHView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

			PhoneAndPage.idleUntil(() -> PhoneAndPage.page(banner) != null);
			System.out.println("[app] the WebView got: " + PhoneAndPage.page(banner));
			PhoneAndPage.finishLoad(banner);
			PhoneAndPage.idleUntil(() -> server.count("/imp.php") > 0);
			System.out.println("[app] the banner, once the page finished:");
			describe(banner, "  ");

			String link = PhoneAndPage.link(banner);
			System.out.println("[page] a tap on " + link);
			PhoneAndPage.open(banner, link);
			Intent[] browser = new Intent[1];
			PhoneAndPage.idleUntil(() -> server.count("/click.php") > 0
					&& (browser[0] = shadowOf(activity).getNextStartedActivity()) != null);
			System.out.println("[app] opened the browser at " + browser[0].getData());
			System.out.println("[app] refresh every " + banner.getRefreshTimeSeconds() + " s");
			PhoneAndPage.idleUntil(() -> server.count("au_start") > 0 && server.count("stats") > 0
					&& server.count("stats_app_list") > 0 && server.count("/appinfo.php") > 0);
		} finally {
			server.stop();
		}
	}

	static void describe(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " "
				+ (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
				+ (view.getLayoutParams() == null ? "" : " " + view.getLayoutParams().width + "x" + view.getLayoutParams().height));
		if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
