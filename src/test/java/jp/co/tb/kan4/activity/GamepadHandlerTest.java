/*
 * Robolectric tests that drive StreamingModeActivity through StreamingTestSupport's connect, mark,
 * since, waitFor and end, and compare the logged native calls. plug adds a joystick with an X
 * range of -1 to 1 and a flat of 0.1 to the shadow InputManager. stick builds a joystick move
 * event for one device. The first test covers plugging a controller on its first motion, scaling
 * axis values and unplugging. The second covers keys sent as axes through the delay queue.
 */
package jp.co.tb.kan4.activity;

import static jp.co.tb.kan4.activity.StreamingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GamepadHandlerTest {

	private static InputDevice plug(int id, String name) {
		InputDevice device = new InputDevice.Builder().setId(id).setName(name).setSources(InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f).build();
		InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
		shadowOf(im).addInputDevice(device);
		return device;
	}

	private static MotionEvent stick(int deviceId, float x) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		long t = SystemClock.uptimeMillis();
		// A one-pointer ACTION_MOVE from the joystick source, tagged with the device id.
		MotionEvent event = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, deviceId, 0,
				InputDevice.SOURCE_JOYSTICK, 0);
		// Robolectric's events carry their device only when it is set
		shadowOf(event).setDevice(InputDevice.getDevice(deviceId));
		return event;
	}

	private static KeyEvent key(int action, int code) {
		return new KeyEvent(action, code);
	}

	@Test
	public void controllersArePluggedMovedAndUnplugged() {
		ActivityController<StreamingModeActivity> c = connect();
		StreamingModeActivity a = c.get();
		plug(7, "Xbox Wireless Controller");
		plug(8, "Some Pad");
		long m = mark();
		// Device 7 is plugged as client device 1 under its own name on its first motion. Its 0.05
		// lies inside the 0.1 flat, so it is sent as 0, while 0.5 becomes 16384.
		assertTrue(a.dispatchGenericMotionEvent(stick(7, 0.05f)));
		assertTrue(a.dispatchGenericMotionEvent(stick(7, 0.5f)));
		// Device 8 becomes client device 2 under the generic name "Android common gamepad", and -1
		// becomes -32768.
		assertTrue(a.dispatchGenericMotionEvent(stick(8, -1f)));
		assertEquals(List.of("gcclient: sendDevicePlugged 1 Xbox Wireless Controller 1",
				"gcclient: sendDeviceAnalogAxis 1 0 0", "gcclient: sendDeviceAnalogAxis 1 0 16384",
				"gcclient: sendDevicePlugged 2 Android common gamepad 1", "gcclient: sendDeviceAnalogAxis 2 0 -32768"),
				since(m));

		long m2 = mark();
		InputManager im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
		shadowOf(im).removeInputDevice(7);
		// Removing device 7 sends the unplug for client id 1 only; the unplug arrives
		// asynchronously, so the test waits for it.
		waitFor(() -> since(m2).contains("gcclient: sendDeviceUnplugged 1"));
		assertFalse(since(m2).contains("gcclient: sendDeviceUnplugged 2"));

		// a pad plugged after that takes the freed id, not the one pad 8 still holds
		plug(10, "Other Pad");
		long m3 = mark();
		assertTrue(a.dispatchGenericMotionEvent(stick(10, 0.5f)));
		// The new pad reuses the freed client id 1.
		assertEquals("gcclient: sendDevicePlugged 1 Android common gamepad 1", since(m3).get(0));
		end(c);
	}

	@Test
	public void keysGoThroughTheDelayQueueAsAxes() {
		ActivityController<StreamingModeActivity> c = connect();
		// Builds GamepadDevice directly and gives it client id 3 instead of plugging it through
		// motion.
		GamepadDevice pad = new GamepadDevice(plug(9, "Wireless Controller"), c.get());
		pad.setGCDeviceId(3);
		long m = mark();
		assertTrue(pad.onKeyDown(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertTrue(pad.onKeyUp(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
		assertTrue(pad.onKeyDown(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertTrue(pad.onKeyDown(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// A key with no mapping returns false and sends nothing.
		assertFalse(pad.onKeyDown(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// The key inputs pass through the delay queue, so the test waits until all four are
		// logged.
		waitFor(() -> since(m).size() >= 4);
		// DPAD_UP is sent as axis 2050 with -1, then 0 on release; DPAD_RIGHT as 2049 with 1; BACK
		// as 109 with 1.
		assertEquals(List.of("gcclient: sendInput 2050 -1", "gcclient: sendInput 2050 0",
				"gcclient: sendInput 2049 1", "gcclient: sendInput 109 1"), since(m));
		end(c);
	}
}
