/*
 * Drives BrowserPreferenceActivity under Robolectric. open builds the activity with a userinfo
 * extra. click fires a preference's click listener and returns the next activity that was started.
 * The tests check which preferences are shown, how the user info is formatted, where each link
 * leads and whether the screen finishes. They also check that the back button opens
 * GCBrowserActivity, which finishes when the stop-session broadcast arrives.
 */
package jp.ralrerio.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.tb.kan4.activity.WebViewContainerActivity;
import jp.co.tb.kan4.cts.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserPreferenceActivityTest {

	private static BrowserPreferenceActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserPreferenceActivity.class).putExtra("userinfo", "ABCDEFGHIJKL");
		return Robolectric.buildActivity(BrowserPreferenceActivity.class, intent).setup().get();
	}

	private static Intent click(BrowserPreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		// Calls the listener directly, so only the listener's behaviour is under test.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// Robolectric returns null here if the listener started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void campaignIsGoneAndLinksOpenTheirPages() {
		BrowserPreferenceActivity a = open();
		assertNull(a.findPreference("browser_preference_campain"));
		// The twelve-character user info is expected to be grouped in fours as ABCD-EFGH--IJKL.
		assertEquals("ABCD-EFGH--IJKL", a.findPreference("streaming_preference_user_information").getSummary());

		Intent gameInfo = click(a, "browser_preference_gameinfo");
		assertEquals(Intent.ACTION_VIEW, gameInfo.getAction());
		// The game-info link leaves this screen open, while the inquiry link below is expected to
		// finish it.
		assertFalse(a.isFinishing());

		Intent inquiry = click(a, "streaming_preference_link_inquiry");
		// The inquiry URL should end with the title parameter, and the back-activity extra tells
		// the web view to return to this screen.
		assertTrue(inquiry.getStringExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL).endsWith("&title=SampleTitleCts"));
		assertEquals(WebViewContainerActivity.ACTIVITY_BACK_BROWSERPREFERENCEACTIVITY,
				inquiry.getIntExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY, 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backReturnsToTheBrowserScreenThatEndsWithTheSession() {
		BrowserPreferenceActivity a = open();
		a.findViewById(R.id.title_image_left_button).performClick();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(GCBrowserActivity.class.getName(), back.getComponent().getClassName());

		GCBrowserActivity browser = Robolectric.buildActivity(GCBrowserActivity.class, back).setup().get();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jp.ralrerio.browser.stopWebSession"));
		// Idling the main looper delivers the broadcast before finishing is checked.
		shadowOf(browser.getMainLooper()).idle();
		assertTrue(browser.isFinishing());
	}
}
