/*
 * Tests WebViewContainerActivity. It loads the URL extra into its WebView and titles the bar from
 * the finished page. It returns to the activity picked by the back-target extra and shows a
 * network error dialog when offline. It also broadcasts the session stop when the user leaves.
 */
package jp.co.tb.kan4.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.tb.kan4.cts.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewContainerActivityTest {

	private static final String PAGE = "https://example.test/page";

	/**
	 * Returns an unstarted controller so each test chooses how far to take the lifecycle; back is
	 * one of the activity's back-target constants.
	 */
	private static ActivityController<WebViewContainerActivity> open(String url, int back) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewContainerActivity.class)
				.putExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL, url)
				.putExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY, back);
		return Robolectric.buildActivity(WebViewContainerActivity.class, intent);
	}

	@Test
	public void loadsTheUrlTitlesThePageAndGoesBack() {
		WebViewContainerActivity a = open(PAGE, WebViewContainerActivity.ACTIVITY_BACK_STREAMINGMODEPREFERENCEACTIVITY).setup().get();
		WebView web = a.findViewById(R.id.web_view);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		TextView title = a.findViewById(R.id.title_bar_label_text);
		// Any URL starting with URL_INQUIRY gets the fixed title お問い合わせ, whatever follows it.
		shadowOf(web).getWebViewClient().onPageFinished(web, WebViewContainerActivity.URL_INQUIRY + "ref=x");
		assertEquals("お問い合わせ", title.getText().toString());
		// the shadow reports the loaded URL as the page's own title
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		assertEquals(PAGE, title.getText().toString());
		// After loading an empty URL the page has no title, so the bar falls back to the app name.
		web.loadUrl("");
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		assertEquals(a.getString(R.string.app_name), title.getText().toString());

		// The left title button starts the back target and finishes this screen.
		a.findViewById(R.id.title_bar_left_button).performClick();
		assertEquals(StreamingModePreferenceActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineShowsTheNetworkErrorAndOkGoesBack() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline: nothing is loaded and the error dialog is shown
		// instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		WebViewContainerActivity a = open(PAGE, WebViewContainerActivity.ACTIVITY_BACK_BROWSERPREFERENCEACTIVITY).setup().get();
		WebView web = a.findViewById(R.id.web_view);
		assertNull(shadowOf(web).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.web_view_network_error_dialog_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		// The browser back target resolves to a class in another package, started once OK is
		// pressed.
		assertEquals("jp.ralrerio.browser.BrowserPreferenceActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingForHomeStopsTheSessionAndNoBackTargetThrows() {
		ActivityController<WebViewContainerActivity> c = open(PAGE, WebViewContainerActivity.ACTIVITY_BACK_STREAMINGMODEPREFERENCEACTIVITY).setup();
		// userLeaving stands for the user pressing Home; the screen then sends the same stop
		// broadcast that StreamingModeActivity handles as going to the background.
		c.userLeaving();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> StreamingModeActivity.STOP_SESSION_BROADCAST_NAME.equals(i.getAction())));
		// A back target of 0 matches no constant, so creating the activity throws.
		assertThrows(RuntimeException.class, () -> open(PAGE, 0).create());
	}
}
