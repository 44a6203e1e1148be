/*
 * Checks DBHelper's password and file records through the helper that the launcher sets, on a
 * fresh database for each test. Encoded paths get ids in order from 1, names like "xyz<id>.dat"
 * map back to their paths, and decoding returns the path and deletes its row. Icon lookup goes by
 * the file's extension.
 */
package net.renmelix.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DBHelper's methods through the helper that the launcher activity sets. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	DBHelper db;

	@Before
	public void start() {
		// Building the activity sets DBHelper.helper and makes its database.
		Robolectric.buildActivity(MainActivity.class).setup();
		db = DBHelper.helper;
	}

	@Test
	public void passwordIsEmptyUntilSet() {
		assertEquals("", db.GetPassword());
		db.SetPassword("s3cret");
		assertEquals("s3cret", db.GetPassword());
	}

	@Test
	public void encodeKeepsOneRowPerPath() {
		// Encoding a path twice keeps one row, so the second path gets id 2 and not 3; an unknown
		// path gives 0, and HasEncodeFile is true for a folder that holds an encoded file.
		db.Encode("/sdcard/photos/a.jpg");
		db.Encode("/sdcard/photos/a.jpg");
		db.Encode("/sdcard/music/b.mp3");

		assertEquals(1, db.GetEncodeID("/sdcard/photos/a.jpg"));
		assertEquals(2, db.GetEncodeID("/sdcard/music/b.mp3"));
		assertEquals(0, db.GetEncodeID("/sdcard/none.txt"));
		assertTrue(db.HasEncodeFile("/sdcard/photos"));
		assertFalse(db.HasEncodeFile("/sdcard/video"));
	}

	@Test
	public void decodeGivesPathAndDeletesRow() {
		db.Encode("/sdcard/a.jpg");
		db.Encode("/sdcard/b.txt");
		db.Encode("/sdcard/c.doc");

		// "xyz1.dat" names row 1, whose file name is returned; Decode(1) returns the path and
		// deletes the row, so a second call gives "".
		assertEquals("a.jpg", db.GetDecodeName("xyz1.dat"));
		assertEquals("/sdcard/a.jpg", db.Decode(1));
		assertEquals("", db.Decode(1));
		assertEquals("/sdcard/b.txt", db.Decode("xyz2.dat"));
		assertEquals(0, db.GetEncodeID("/sdcard/b.txt"));
		// DecodeByName returns the deleted row's id, then 0 once the row is gone.
		assertEquals(3, db.DecodeByName("/sdcard/c.doc"));
		assertEquals(0, db.DecodeByName("/sdcard/c.doc"));
		assertFalse(db.HasEncodeFile("/sdcard"));
	}

	@Test
	public void decodeNameOfAbsentOrMalformedName() {
		// An absent id gives the fixed text; a non-numeric id or a name with no dot gives text
		// starting with the other one.
		assertEquals("未知", db.GetDecodeName("xyz42.dat"));
		assertTrue(db.GetDecodeName("xyzab.dat").startsWith("出错了"));
		assertTrue(db.GetDecodeName("nodot").startsWith("出错了"));
	}

	@Test
	public void iconPerKnownExtensionElseUnknown() {
		// The extension is the text after the last dot and is case sensitive, so "JPG" and a name
		// with nothing before its dot get the unknown icon; mp4 shares the avi icon.
		assertEquals(R.drawable.jpg, DBHelper.getIcon("/sdcard/a.b.jpg"));
		assertEquals(R.drawable.avi, DBHelper.getIcon("clip.mp4"));
		assertEquals(R.drawable.unknow, DBHelper.getIcon("a.JPG"));
		assertEquals(R.drawable.unknow, DBHelper.getIcon(".profile"));
		assertEquals("gz", DBHelper.GetExtention("a.tar.gz"));
		assertEquals("", DBHelper.GetExtention("a."));
	}
}
