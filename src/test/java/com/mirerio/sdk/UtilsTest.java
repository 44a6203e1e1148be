/*
 * Checks that getCacheDir gives a path only while external storage is mounted, and that the folder
 * then exists.
 */
package com.mirerio.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mirerio.sdk.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void cacheDirOnlyWithExternalStorage() {
		// External storage is not mounted at this point, so there is no cache folder.
		assertNull(Utils.getCacheDir());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = Utils.getCacheDir();
		assertTrue(dir.endsWith("/"));
		assertTrue(dir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()));
		assertTrue(new File(dir).isDirectory());
	}
}
