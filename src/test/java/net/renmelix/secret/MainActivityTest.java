/*
 * Checks the launcher's start: DBHelper.helper is set, the database is made with one Users row
 * holding id 1 and an empty password and an empty Files table, and the GHView is the content view
 * and sends its first ad request for AD_UNIT_ID.
 */
package net.renmelix.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import com.mirerio.sdk.PhoneAndPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startSetsHelperMakesDatabaseAndLoadsBanner() throws Exception {
		// Started before the activity so the banner's first request reaches it; stopped in finally
		// even when an assertion fails.
		AdServer server = AdServer.start();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

			assertNotNull(DBHelper.helper);
			SQLiteDatabase db = DBHelper.helper.getReadableDatabase();
			Cursor users = db.rawQuery("select UsersID, pwd from Users", null);
			users.moveToFirst();
			assertEquals(1, users.getCount());
			assertEquals(1, users.getInt(0));
			assertEquals("", users.getString(1));
			assertEquals(0, db.rawQuery("select * from Files", null).getCount());

			assertSame(activity.ghView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
			// The request runs in the background, so the test waits for it to arrive.
			PhoneAndPage.idleUntil(() -> server.count("/getad.php") == 1);
			assertTrue(server.lastQuery("/getad.php").startsWith("client=2&unit_id=" + MainActivity.AD_UNIT_ID + "&"));
		} finally {
			server.stop();
		}
	}
}
