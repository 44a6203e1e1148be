package net.renmelix.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startSetsHelperMakesDatabaseAndShowsBanner() throws Exception {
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
		// the request went out: with no ad server reachable it fails and a retry is set for 20 s
		for (int i = 0; i < 500 && activity.ghView.isLoading(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(20, activity.ghView.getRefreshTimeSeconds());
	}
}
