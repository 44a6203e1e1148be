package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * run: mvn -B -q test -Dtest=StartRun; -Dadserver.answer=native_admob has a native entry answer.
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

			PhoneAndPage.idleUntil(() -> PhoneAndPage.page(banner) != null || server.count("/imp.php") > 0);
			String page = PhoneAndPage.page(banner);
			if (page != null) {
				System.out.println("[app] the WebView got: " + page);
				PhoneAndPage.finishLoad(banner);
				PhoneAndPage.idleUntil(() -> server.count("/imp.php") > 0);
			}
			System.out.println("[app] the banner, once the ad showed:");
			describe(banner, "  ");

			if (page != null) {
				String link = PhoneAndPage.link(banner);
				System.out.println("[page] a tap on " + link);
				PhoneAndPage.open(banner, link);
				Intent[] browser = new Intent[1];
				PhoneAndPage.idleUntil(() -> server.count("/click.php") > 0
						&& (browser[0] = shadowOf(activity).getNextStartedActivity()) != null);
				System.out.println("[app] opened the browser at " + browser[0].getData());
			} else {
				System.out.println("[user] a tap on the network ad");
				banner.getChildAt(0).performClick();
				PhoneAndPage.idleUntil(() -> server.count("/click.php") > 0);
			}
			System.out.println("[app] refresh every " + banner.getRefreshTimeSeconds() + " s");
			if (page != null) { // a network ad that came before the window took the GHAdView out of it
				PhoneAndPage.idleUntil(() -> server.count("au_start") > 0 && server.count("stats") > 0
						&& server.count("stats_app_list") > 0 && server.count("/appinfo.php") > 0);
			}
		} finally {
			server.stop();
		}
	}

	static void describe(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " "
				+ (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
				+ (view.getLayoutParams() == null ? "" : " " + view.getLayoutParams().width + "x" + view.getLayoutParams().height)
				+ (view instanceof TextView text ? " \"" + text.getText() + "\"" : ""));
		if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
