/*
 * Checks helpers in FileUtil, NetworkUtil and GameInfo under Robolectric. Test files live in a
 * JUnit temporary folder that is removed after each test.
 */
package jp.ralrerio.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileCopyWriteAppendAndRead() throws Exception {
		// Read text is expected to end every line with the platform separator, whatever line
		// endings were written.
		String nl = System.getProperty("line.separator");
		File a = tmp.newFile("a.txt");
		File b = new File(tmp.getRoot(), "b.txt");
		File missing = new File(tmp.getRoot(), "missing.txt");
		assertTrue(FileUtil.writeStringAsFile("one\r\ntwo", a));
		assertTrue(FileUtil.fileCopy(a, b));
		assertTrue(FileUtil.appendStringToFile("\nthree", b));
		// "one\r\ntwo" is written and copied, then "\nthree" is appended, and the result reads
		// back as three lines, each ending in nl.
		assertEquals("one" + nl + "two" + nl + "three" + nl, FileUtil.readFileAsString(b));
		// Appending to a missing file should fail without creating it, and reading or copying it
		// should give null or false.
		assertFalse(FileUtil.appendStringToFile("x", missing));
		assertFalse(missing.exists());
		assertNull(FileUtil.readFileAsString(missing));
		assertFalse(FileUtil.fileCopy(missing, b));
	}

	@Test
	public void encodedQueryUrlKeepsThePortAndDropsTheOldQuery() {
		Map<String, String> query = new LinkedHashMap<>();
		query.put("token", "a b&c");
		query.put("id", "1");
		assertEquals("http://localhost:18080/api/start?token=a%20b%26c&id=1",
				NetworkUtil.getEncodedUrlWithGetQueryParameters("http://localhost:18080/api/start?old=1#f", query));
		// A host containing a space is expected to give null.
		assertNull(NetworkUtil.getEncodedUrlWithGetQueryParameters("http://bad host/", query));
	}

	@Test
	public void offlineWithoutAnActiveNetwork() {
		assertTrue(NetworkUtil.isOnline());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default environment reports a connected network, so removing the active network info
		// should turn isOnline false and isOffline true.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkUtil.isOnline());
		assertTrue(NetworkUtil.isOffline());
	}

	@Test
	public void gameAspectDefaultsToOne() {
		assertEquals(1, GameInfo.getGameAspect());
	}
}
