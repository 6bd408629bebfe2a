/*
 * Drives StreamingModeActivity's touch handling on a connected session and checks the input events
 * logged by the native client. It covers gamepad keys and mouse moves and clicks from taps on the
 * picture. It also covers a two-finger wheel scroll, the pinch zoom status, raw multitouch when
 * the gamepad is hidden, and key release with the menu guide on pause. Events are synthetic
 * MotionEvents dispatched straight to a view or to the activity. Where sends are delayed, settle
 * waits past the delay before the log is read.
 */
package jp.co.tb.kan4.activity;

import static jp.co.tb.kan4.activity.StreamingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.tb.kan4.cts.R;

@RunWith(RobolectricTestRunner.class)
public class StreamingUiControlTest {

	/**
	 * One pointer per x,y pair, with ids 0, 1, … in order: event(ACTION_MOVE, 100, 300, 200, 250)
	 * has pointer 0 at (100,300) and pointer 1 at (200,250). Down time and event time are both the
	 * current uptime.
	 */
	private static MotionEvent event(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * One pointer at (5,5), which falls inside the button, sent to the button view itself.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(event(action, 5, 5));
	}

	@Test
	public void gamepadKeysReachTheGame() {
		ActivityController<StreamingModeActivity> c = connect();
		StreamingModeActivity a = c.get();
		long m = mark();
		touch(a.findViewById(R.id.gamepad_a), MotionEvent.ACTION_DOWN);
		touch(a.findViewById(R.id.gamepad_a), MotionEvent.ACTION_UP);
		touch(a.findViewById(R.id.gamepad_up), MotionEvent.ACTION_DOWN);
		touch(a.findViewById(R.id.gamepad_up), MotionEvent.ACTION_UP);
		settle();
		// Button A sends key 0 with 1 then 0. Up sends key 10000 with 1 on press and -1 on
		// release. settle is needed because these sends are delayed.
		assertEquals(List.of("gcclient: sendInput 0 1", "gcclient: sendInput 0 0",
				"gcclient: sendInput 10000 1", "gcclient: sendInput 10000 -1"), since(m));

		View pad = a.findViewById(R.id.gamepad_layout);
		// Each press of gamepad_mode toggles the pad between invisible and visible.
		a.findViewById(R.id.gamepad_mode).performClick();
		idle();
		assertEquals(View.INVISIBLE, pad.getVisibility());
		a.findViewById(R.id.gamepad_mode).performClick();
		idle();
		assertEquals(View.VISIBLE, pad.getVisibility());
		end(c);
	}

	/**
	 * The preference is committed before connect so the activity sees it while starting.
	 */
	private static ActivityController<StreamingModeActivity> connectWith(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean(key, value).commit();
		return connect();
	}

	@Test
	public void tapsOnThePictureMoveAndClickTheMouse() {
		ActivityController<StreamingModeActivity> c = connect();
		StreamingModeActivity a = c.get();
		long m = mark();
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 150));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 160));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 110, 160));
		settle();
		// A tap with a small drag moves the mouse to where the finger ended, (110,160), then back
		// to the down point, (100,150). It then clicks with button 258 pressed and released.
		assertEquals(List.of("gcclient: sendMouse 256 110 257 160", "gcclient: sendMouse 256 100 257 150",
				"gcclient: sendInput 258 1", "gcclient: sendInput 258 0"), since(m));
		end(c);
	}

	@Test
	public void secondFingerCancelsTheClickAndScrollsTheWheel() {
		ActivityController<StreamingModeActivity> c = connect();
		StreamingModeActivity a = c.get();
		long m = mark();
		// step is a tenth of the screen height; moving both fingers up by that much gives one
		// wheel event, key 262, and cancels the click, leaving only a mouse move to the first
		// finger's start (100,300).
		int step = a.getResources().getDisplayMetrics().heightPixels / 10;
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		// Pointer index 1, shifted into the pointer-index bits, marks the second finger going
		// down.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300 - step, 200, 300 - step));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300 - step, 200, 300 - step));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 300 - step));
		settle();
		assertEquals(List.of("gcclient: sendInput 262 1", "gcclient: sendMouse 256 100 257 300"), since(m));
		end(c);
	}

	@Test
	public void pinchZoomsWithStatusWhileAutoZoomIsOn() {
		ActivityController<StreamingModeActivity> c = connectWith("streaming_autozoom_checkbox_key", true);
		StreamingModeActivity a = c.get();
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		// The fingers go from 100 px apart to 150 px apart, and 150 / 100 gives the 150% shown
		// while pinching.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 75, 200, 225, 200));
		idle();
		assertEquals("拡大・縮小モード（150%）", StreamingModeActivity.mouse_status.getText().toString());
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75, 200, 225, 200));
		idle();
		// Lifting the second finger clears the status text and hides it.
		assertEquals("", StreamingModeActivity.mouse_status.getText().toString());
		assertEquals(View.INVISIBLE, StreamingModeActivity.mouse_status.getVisibility());
		end(c);
	}

	@Test
	public void hiddenPadSendsRawTouches() {
		ActivityController<StreamingModeActivity> c = connectWith("streaming_gamepad_show_checkbox_key", false);
		StreamingModeActivity a = c.get();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.gamepad_layout).getVisibility());
		long m = mark();
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 50));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40, 50));
		idle();
		// With the pad hidden, touches go straight out as sendMultitouchMove 240 with x, y and 1
		// for down or 0 for up. idle is enough here because these sends are not delayed.
		assertEquals(List.of("gcclient: sendMultitouchMove 240 40 50 1", "gcclient: sendMultitouchMove 240 40 50 0"), since(m));
		end(c);
	}

	@Test
	public void pauseReleasesHeldKeysAndShowsTheMenuGuideUntilResumed() {
		ActivityController<StreamingModeActivity> c = connect();
		StreamingModeActivity a = c.get();
		// Button B (key 1) is held down; the pause must release it, so the client does not keep a
		// key pressed while the game is paused.
		touch(a.findViewById(R.id.gamepad_b), MotionEvent.ACTION_DOWN);
		idle();
		long m = mark();
		c.pause();
		idle();
		assertTrue(since(m).contains("gcclient: sendInput 1 0"));
		View guide = a.findViewById(R.id.menu_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		c.resume();
		// On the looper's clock the menu guide is still shown 1900 ms after resume and hidden by
		// 2100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(View.VISIBLE, guide.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.INVISIBLE, guide.getVisibility());
		end(c);
	}
}
