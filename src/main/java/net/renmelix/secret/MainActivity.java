package net.renmelix.secret;

import android.app.Activity;
import android.os.Bundle;

import com.mirerio.sdk.GHView;

/**
 * The launcher: opens the database that DBHelper's methods use and shows the ad banner.
 */
public class MainActivity extends Activity {
	static final String AD_UNIT_ID = "renmelix_secret_banner";

	GHView ghView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBHelper.helper = new DBHelper(this);
		DBHelper.helper.getWritableDatabase();

		ghView = new GHView(this);
		ghView.setAdUnitId(AD_UNIT_ID);
		setContentView(ghView);
		ghView.startLoadAd();
	}
}
