/*
 * Robolectric tests of the streaming and input-only settings screens. open launches a screen with
 * a "userinfo" extra. click calls a preference's click listener and returns the next started
 * activity. The checks cover the summaries shown, the URL and back-target extras passed to
 * WebViewContainerActivity, closing on a link, a relaunch without extras, and which ways of
 * leaving send STOP_SESSION_BROADCAST_NAME.
 */
package jp.co.tb.kan4.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import jp.co.tb.kan4.cts.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private static <T extends PreferenceActivity> ActivityController<T> open(Class<T> screen) {
		// This extra feeds the user-information summary and the notes parameter of the inquiry
		// URL.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("userinfo", "ABCDEFGHIJKL");
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Clicks a link preference the way the list does and returns the screen it opened. */
	static Intent click(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		// Calls the listener directly, as a tap in the list would.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		return shadowOf(a).getNextStartedActivity();
	}

	private static List<String> broadcasts() {
		// Lists the action of each broadcast sent so far in the test, so tests compare counts
		// before and after a step.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction).toList();
	}

	@Test
	public void streamingSettingsShowInfoAndOpenLinksInTheWebView() {
		PreferenceActivity a = open(StreamingModePreferenceActivity.class).get();
		// The 12-character user info is shown as "ABCD-EFGH--IJKL".
		assertEquals("ABCD-EFGH--IJKL", a.findPreference("streaming_preference_user_information").getSummary());
		assertEquals("1.0.0", a.findPreference("streaming_preference_version").getSummary());

		Intent inquiry = click(a, "streaming_preference_link_inquiry");
		assertEquals(WebViewContainerActivity.class.getName(), inquiry.getComponent().getClassName());
		// The inquiry URL adds ref, the raw user info as notes, and a title to URL_INQUIRY.
		assertEquals(WebViewContainerActivity.URL_INQUIRY + "ref=singleApp&notes=ABCDEFGHIJKL&title=TechnoBrainATC4Cts",
				inquiry.getStringExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL));
		assertEquals(WebViewContainerActivity.ACTIVITY_BACK_STREAMINGMODEPREFERENCEACTIVITY,
				inquiry.getIntExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY, 0));
		// Opening a link finishes the settings screen.
		assertTrue(a.isFinishing());

		// A fresh screen, because the first one finished.
		PreferenceActivity b = open(StreamingModePreferenceActivity.class).get();
		assertEquals(WebViewContainerActivity.URL_LICENSE,
				click(b, "streaming_preference_link_license").getStringExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL));

		// the web view relaunches it without extras in a new process
		ReflectionHelpers.setStaticField(StreamingModePreferenceActivity.class, "Game_user_info", null);
		PreferenceActivity relaunched = Robolectric.buildActivity(StreamingModePreferenceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StreamingModePreferenceActivity.class)).setup().get();
		// With no user info at all, the screen still opens and shows the version.
		assertEquals("1.0.0", relaunched.findPreference("streaming_preference_version").getSummary());
	}

	@Test
	public void streamingSettingsBackReturnsToTheGameAndHomeStopsTheSession() {
		ActivityController<StreamingModePreferenceActivity> c = open(StreamingModePreferenceActivity.class);
		Activity a = c.get();
		// Leaving with the user's home action sends the stop-session broadcast.
		c.userLeaving();
		assertTrue(broadcasts().contains(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));

		int before = broadcasts().size();
		// The title bar's left button returns to StreamingModeActivity. Leaving and pausing after
		// that send no further broadcasts.
		a.findViewById(R.id.title_image_left_button).performClick();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(StreamingModeActivity.class.getName(), back.getComponent().getClassName());
		c.userLeaving();
		c.pause();
		assertEquals(before, broadcasts().size());
	}

	@Test
	public void inputOnlySettingsOpen() {
		ActivityController<StreamingModeInputOnlyPreferenceActivity> c = open(StreamingModeInputOnlyPreferenceActivity.class);
		PreferenceActivity a = c.get();
		assertEquals("ABCD-EFGH--IJKL", a.findPreference("streaming_preference_user_information").getSummary());
		// The input-only screen opens the FAQ with its own back target.
		Intent faq = click(a, "streaming_preference_faq");
		assertEquals(WebViewContainerActivity.URL_FAQ, faq.getStringExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL));
		assertEquals(WebViewContainerActivity.ACTIVITY_BACK_STREAMINGMODEINPUTONLYPREFERENCEACTIVITY,
				faq.getIntExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY, 0));
		// leaving for its own web view keeps the session
		int before = broadcasts().size();
		c.userLeaving();
		c.pause();
		assertEquals(before, broadcasts().size());
	}
}
