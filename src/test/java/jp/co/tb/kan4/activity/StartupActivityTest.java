/*
 * Exercises StartupActivity's launch routing under Robolectric. A token extra stores the token,
 * sends a session request to a local SessionServer and forwards the reply to
 * StreamingModeActivity. A failed request shows the common error and stays, a startGameName extra
 * goes straight to streaming, and no extras leave the screen idle. Native client output is checked
 * with mark and since, which return only the log lines written after a byte offset.
 */
package jp.co.tb.kan4.activity;

import static jp.co.tb.kan4.activity.StreamingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.tb.kan4.app.TransitionDispatcher;
import jp.co.tb.kan4.context.ErrorCodeManager;
import jp.co.tb.kan4.context.SharedStbPreference;
import jp.co.tb.kan4.cts.R;
import stubs.SessionServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	/**
	 * Extras are alternating name/value pairs, so ("token", "abc", "hhId", "ABCDEFGHIJKL") puts
	 * two extras; an odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static StartupActivity launch(String... extras) {
		// Clearing the saved token first means a token stored by an earlier test cannot change
		// which route this launch takes.
		SharedStbPreference.getInstance().removeStreamingToken();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
	}

	/**
	 * The server listens at the URL the app reads from the same resource, so the activity's
	 * request reaches it.
	 */
	private static String startUrl() {
		return RuntimeEnvironment.getApplication().getString(R.string.session_start_url);
	}

	@Test
	public void tokenRouteOpensTheStreamingScreenWithTheSession() throws Exception {
		SessionServer server = SessionServer.start(startUrl());
		try {
			// The token is saved before the request finishes, which is why it can be asserted
			// while the progress dialog is still showing.
			StartupActivity a = launch("token", "abc", "hhId", "ABCDEFGHIJKL");
			assertEquals("abc", SharedStbPreference.getInstance().getStreamingToken());
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			// Finishing marks the end of the network step; the next activity is only queued once
			// the reply has arrived.
			waitFor(a::isFinishing);
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(StreamingModeActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("ABCDEFGHIJKL", next.getStringExtra("userinfo"));
			assertEquals("0x101", next.getStringExtra("systemtype"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			// Marking before the streaming screen is built keeps lines from earlier tests out of
			// the check.
			long m = mark();
			ActivityController<StreamingModeActivity> c = Robolectric.buildActivity(StreamingModeActivity.class, next).setup();
			waitFor(() -> since(m).contains("gcclient: CreateClient connected"));
			List<String> lines = since(m);
			// The port carried in the forwarded intent must be the one the client was told to
			// connect to.
			assertTrue(lines.toString(), lines.contains("gcclient: setServerAddress 127.0.0.1 " + next.getIntExtra("port", 0)));
			// The client gets st-abc- followed by digits, not the raw launch token abc.
			assertTrue(lines.stream().anyMatch(l -> l.matches("gcclient: setSecurityToken st-abc-\\d+")));
			end(c);
		} finally {
			server.stop();
		}
	}

	@Test
	public void noSessionServerShowsTheCommonErrorAndStays() {
		// No server is started here, so the session request fails.
		StartupActivity a = launch("token", "abc");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(ErrorCodeManager.getCommonErrorTitle(), shadowOf(dialog).getTitle().toString());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aReplyWhilePausedDismissesTheProgressOnResume() {
		SharedStbPreference.getInstance().removeStreamingToken();
		// Built without an intent, so no route runs and the listener callbacks can be driven by
		// hand.
		ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class).setup();
		c.get().onPreNetworkAccess();
		Dialog progress = ShadowDialog.getLatestDialog();
		c.pause();
		// A reply delivered while paused must leave the progress dialog up; it is only dismissed
		// once the activity resumes.
		c.get().onDispatcherEnd(null);
		assertTrue(progress.isShowing());
		c.resume();
		assertFalse(progress.isShowing());
	}

	@Test
	public void startGameNameGoesStraightToTheStreamingScreen() {
		// No waiting is done before reading the next activity, so this route starts streaming
		// within setup itself, without a session request.
		StartupActivity a = launch("startGameName", "game1");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(StreamingModeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("game1", next.getStringExtra("startGameName"));
		assertTrue(next.getBooleanExtra("restart_game", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void blankTokenKeepsTheStoredOneAndNothingStoredStays() {
		StartupActivity a = launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		// A whitespace-only token must not overwrite the stored "old" one, yet the dispatcher
		// still reaches its network step, shown by onPreNetworkAccess being called exactly once.
		SharedStbPreference.getInstance().setStreamingToken("old");
		final int[] preAccess = {0};
		Bundle params = new Bundle();
		params.putString(TransitionDispatcher.TOKEN, "  ");
		new TransitionDispatcher(new TransitionDispatcher.OnDispatcherListener() {
			@Override
			public void onDispatcherEnd(Intent intent) {
			}

			@Override
			public void onPreNetworkAccess() {
				preAccess[0]++;
			}
		}, params).execute();
		assertEquals("old", SharedStbPreference.getInstance().getStreamingToken());
		assertEquals(1, preAccess[0]);
	}
}
