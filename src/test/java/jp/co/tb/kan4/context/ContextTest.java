/*
 * Checks under Robolectric that ErrorCodeManager uses the shared error texts for a code it does
 * not know, and that SharedStbPreference keeps, replaces and removes stored values.
 */
package jp.co.tb.kan4.context;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.tb.kan4.cts.R;

@RunWith(RobolectricTestRunner.class)
public class ContextTest {

	@Test
	public void unknownErrorFallsBackToTheCommonTexts() {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_normal),
				ErrorCodeManager.getErrorMessage("login", "E1"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error_dialog_header),
				ErrorCodeManager.getErrorTitle("login", "E1"));
	}

	@Test
	public void storedValues() {
		SharedStbPreference pref = SharedStbPreference.getInstance();
		// Clears any stored token first so the check starts from a known state.
		pref.removeStreamingToken();
		pref.setStreamingToken(" abc ");
		// An all-blank token is expected to be ignored, so the earlier value stays, spaces
		// included.
		pref.setStreamingToken("   ");
		assertEquals(" abc ", pref.getStreamingToken());

		assertEquals(-1, pref.getPairingServer());
		pref.setPairingServer(2);
		pref.setPairingAccesstoken("pt");
		assertEquals(2, pref.getPairingServer());
		assertEquals("pt", pref.getPairingAccesstoken());
		pref.removePairingAccesstoken();
		assertNull(pref.getPairingAccesstoken());
	}
}
