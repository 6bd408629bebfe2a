/*
 * Checks StreamingModeActivity once a session is running. Areas covered are the parameters passed
 * to the native client, the system menu, and refusal of input outside a session. Further tests
 * reject bad intent extras and cover backgrounding with its notification, the settings button,
 * vibration, the render timeout and the native callbacks. Most tests begin with connect, which
 * launches with sessionIntent("tok-1") and waits until the client logs setTouchInputName. They
 * finish with end, which stops the local socket receiver thread so nothing keeps running into the
 * next test.
 */
package jp.co.tb.kan4.activity;

import static jp.co.tb.kan4.activity.StreamingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.tb.kan4.context.ErrorCodeManager;
import jp.co.tb.kan4.cts.R;
import jp.co.tb.kan4.nativeInterface.GCGamePad;

@RunWith(RobolectricTestRunner.class)
public class StreamingModeActivityTest {

	/**
	 * Its shadow lists posted notifications, used to check that backgrounding posts exactly one
	 * and coming back removes it.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void connectsAndSystemMenuEndsGame() {
		long m = mark();
		ActivityController<StreamingModeActivity> c = connect();
		List<String> lines = since(m);
		assertTrue(lines.toString(), lines.contains("gcclient: setServerAddress 127.0.0.1 5000"));
		assertTrue(lines.contains("gcclient: setSecurityToken tok-1"));
		assertTrue(lines.contains("gcclient: setOpenslesAudio 48000 512"));
		assertTrue(lines.contains("gcclient: set_decoder_type 0 0"));

		StreamingModeActivity a = c.get();
		a.findViewById(R.id.system_menu).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clearing the flags first means the following assertion proves that cancelling the menu
		// hides the navigation bar again, rather than it having stayed hidden.
		a.getWindow().getDecorView().setSystemUiVisibility(0);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		a.findViewById(R.id.system_menu).performClick();
		long m2 = mark();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("gcclient: sendInput 65535 1", "gcclient: sendInput 65535 0"), since(m2));
		end(c);
	}

	@Test
	public void inputIsRefusedBeforeConnectAndAfterTheSessionStops() {
		// GCGamePad.sendInput returns false before any connect and again after end, and true only
		// while the session runs.
		assertFalse(GCGamePad.sendInput(0, 1));
		ActivityController<StreamingModeActivity> c = connect();
		assertTrue(GCGamePad.sendInput(0, 0));
		end(c);
		assertFalse(GCGamePad.sendInput(0, 1));
	}

	@Test
	public void staleOrMissingExtrasShowTheCommonErrorAndOkFinishes() {
		// A starttime 6000 ms in the past is old enough to be rejected; a null token is rejected
		// too. Both must show the common error and finish on OK.
		Intent stale = sessionIntent("tok-1").putExtra("starttime", System.currentTimeMillis() - 6000);
		Intent noToken = sessionIntent(null);
		for (Intent intent : new Intent[]{stale, noToken}) {
			long m = mark();
			StreamingModeActivity a = Robolectric.buildActivity(StreamingModeActivity.class, intent).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(ErrorCodeManager.getCommonErrorTitle(), shadowOf(dialog).getTitle().toString());
			assertEquals(ErrorCodeManager.getCommonErrorMessage(), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(a.isFinishing());
			// No CreateClient line proves the rejection happens before the native client is
			// started.
			assertFalse(since(m).contains("gcclient: CreateClient connected"));
		}
	}

	@Test
	public void backgroundPausesTheGameWithANotificationAndResumeClearsIt() {
		ActivityController<StreamingModeActivity> c = connect();
		long m = mark();
		// Pausing sends key 116 and Pause 1 and posts one notification; resuming sends key 117 and
		// Pause 0 and removes it.
		c.pause();
		assertTrue(since(m).containsAll(List.of("gcclient: sendInput 116 1", "gcclient: Pause 1")));
		assertEquals(1, shadowOf(notifications()).size());
		long m2 = mark();
		c.resume();
		assertTrue(since(m2).containsAll(List.of("gcclient: sendInput 117 1", "gcclient: Pause 0")));
		assertEquals(0, shadowOf(notifications()).size());

		// the settings screen's broadcasts drive the same paths
		long m3 = mark();
		// The stop broadcast takes the same background path as a pause: key 116 and one
		// notification.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
		idle();
		assertTrue(since(m3).contains("gcclient: sendInput 116 1"));
		assertEquals(1, shadowOf(notifications()).size());
		// the real pause that follows the stop broadcast replaces its idle timer
		Timer first = ReflectionHelpers.getField(c.get(), "mBackgroundedIdleTimer");
		c.pause();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(StreamingModeActivity.RESUME_SESSION_BROADCAST_NAME));
		idle();
		assertTrue(since(m3).contains("gcclient: sendInput 117 1"));
		assertEquals(0, shadowOf(notifications()).size());
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1));
		end(c);
	}

	@Test
	public void settingsButtonOpensSettingsWithoutNotification() {
		ActivityController<StreamingModeActivity> c = connect();
		StreamingModeActivity a = c.get();
		// The settings screen receives the same userinfo, and the pause that follows still pauses
		// the game but posts no notification.
		a.findViewById(R.id.settings).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(StreamingModePreferenceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ABCDEFGHIJKL", next.getStringExtra("userinfo"));
		long m = mark();
		c.pause();
		assertTrue(since(m).contains("gcclient: Pause 1"));
		assertEquals(0, shadowOf(notifications()).size());
		end(c);
	}

	@Test
	public void vibrationIsOnlyReadWithTheGamepadShown() {
		// With vibration on but the gamepad hidden, pressing gamepad_mode must not vibrate.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("streaming_vibration_checkbox_key", true)
				.putBoolean("streaming_gamepad_show_checkbox_key", false).commit();
		ActivityController<StreamingModeActivity> c = connect();
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		c.get().findViewById(R.id.gamepad_mode).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("streaming_gamepad_show_checkbox_key", true).commit();
		// The pause/resume cycle is what makes the changed gamepad preference apply, after which
		// the same press vibrates for 30 ms.
		c.pause().resume();
		c.get().findViewById(R.id.gamepad_mode).performClick();
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
		end(c);
	}

	@Test
	public void noFrameWithinTenSecondsShowsTheCommonError() throws Exception {
		ActivityController<StreamingModeActivity> c = connect();
		// Real time is slept because the render timeout runs on wall-clock time; with no frame
		// rendered it fires, and idle runs the error dialog it posts.
		Thread.sleep(10000);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ErrorCodeManager.getCommonErrorMessage(), shadowOf(dialog).getMessage().toString());
		end(c);
	}

	@Test
	public void nativeCallbacks() {
		ActivityController<StreamingModeActivity> c = connect();
		// the first rendered frame cancels the render timeout that the connect started
		assertNotNull(ReflectionHelpers.getStaticField(StreamingModeActivity.class, "mRenderTimer"));
		StreamingModeActivity.renderCallbackForNative();
		assertNull(ReflectionHelpers.getStaticField(StreamingModeActivity.class, "mRenderTimer"));

		// the portal gets the game start message
		long m0 = mark();
		// A portal message while idle sends GAMESTART with the app name, then p plus the userinfo
		// extra (ABCDEFGHIJKL), then 0 and 0, each field ending in a semicolon.
		StreamingModeActivity.recvAppMsgCallbackForNative("INPUTCONFIG:portal:");
		assertEquals(List.of("gcclient: sendAppMessage GAMESTART:TechnoBrainATC4Cts;pABCDEFGHIJKL;0;0;"), since(m0));

		// "ribbon" is recorded as TechnoBrainATC4Cts while any other name is kept as given;
		// "other" is not accepted, so the start fails once the looper runs.
		StreamingModeActivity.recvAppMsgCallbackForNative("INPUTCONFIG:ribbon:1");
		assertEquals("TechnoBrainATC4Cts", StreamingModeActivity.gamepad_name);
		StreamingModeActivity.recvAppMsgCallbackForNative("INPUTCONFIG:other:1");
		assertEquals("other", StreamingModeActivity.gamepad_name);
		// an unaccepted gamepad fails the start with the common error
		idle();
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals(ErrorCodeManager.getCommonErrorMessage(), shadowOf(failed).getMessage().toString());

		// a portal message while the game is starting stops the client
		long m = mark();
		// Once the game start is under way, a further portal message stops the client instead of
		// sending GAMESTART again.
		StreamingModeActivity.recvAppMsgCallbackForNative("INPUTCONFIG:portal:");
		assertEquals(List.of("gcclient: stopClient"), since(m));

		// the stand-in reports no close reason: the screen ends at once
		StreamingModeActivity.stopCallbackForNative();
		idle();
		assertTrue(c.get().isFinishing());
		end(c);
	}
}
