/*
 * Tracks one Android input device's joystick axes and game keys and forwards their changes to the
 * native gamepad layer, under the id that GamepadHandler assigns. The constructor records the
 * device's joystick-class axes. onJoystickMotion sends each changed axis straight to GCGamePad,
 * scaled to ±32768, with values inside the axis's flat range sent as 0. Key presses and releases
 * are remapped and queued through GCMouseDelay instead, so buttons reach the native side delayed
 * while axis motion does not.
 */
package jp.co.tb.kan4.activity;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.tb.kan4.nativeInterface.GCGamePad;
import jp.ralrerio.util.Log;


public class GamepadDevice {

    /**
     * Scales the normalized axis value: 0.5 becomes 16384 and -1.0 becomes -32768.
     */
    private static final float MAX_AXIS_VALUE = 32768.0f;

    /**
     * The four D-pad keys are sent as these two axis codes, and the sign of the value gives the
     * direction.
     */
    private final int GC_AXIS_HWGAMEPAD_DPAD_X = 0x0801;
    private final int GC_AXIS_HWGAMEPAD_DPAD_Y = 0x0802;

    private final InputDevice mDevice;
    private final StreamingModeActivity mParent;

    /**
     * Stays 0 until setGCDeviceId; GamepadHandler sets it before returning the device to any
     * caller.
     */
    private int mGCDeviceId;

    private final int[] mAxes;
    /**
     * Last value seen per axis, in mAxes order. It starts at 0, so the first event sends only axes
     * whose value is not 0.
     */
    private final float[] mAxisValues;

    private final SparseIntArray mKeys;

    public GamepadDevice(InputDevice device,  StreamingModeActivity parent) {
        mDevice = device;
        mParent = parent;

        mGCDeviceId = 0;

        // The first pass counts joystick-class axes so the final arrays can be sized; the second
        // pass fills them in the same order.
        int count = 0;
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
                continue;
            }
            ++count;
        }

        mAxes = new int[count];
        mAxisValues = new float[count];
        count = 0;
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
                continue;
            }
            mAxes[count] = range.getAxis();
            ++count;
        }

        mKeys = new SparseIntArray();
    }

    public int getAxis(int i) {
        return mAxes[i];
    }

    public int getAxisCount() {
        return mAxes.length;
    }

    public float getAxisValue(int i) {
        return mAxisValues[i];
    }

    public int getKeyCode(int i) {
        return mKeys.keyAt(i);
    }

    public int getKeyCount() {
        return mKeys.size();
    }

    public void setGCDeviceId(int deviceId) {
        this.mGCDeviceId = deviceId;
    }

    public int getGCDeviceId() {
        return mGCDeviceId;
    }

    public boolean onJoystickMotion(MotionEvent event) {

        for (int i = 0; i < mAxes.length; ++i) {
            int axis = mAxes[i];
            float now = event.getAxisValue(axis);
            if (mAxisValues[i] != now) {
                InputDevice.MotionRange mr = mDevice.getMotionRange(axis, event.getSource());
                int nowForC = 0;
                // Inside the dead zone the value is sent as 0. For example, with flat 0.1 a
                // reading of 0.05 sends 0 and 0.5 sends 16384. The cast truncates toward zero.
                if (Math.abs(now) > mr.getFlat()) {
                    nowForC = (int)(now * MAX_AXIS_VALUE);
                }
                GCGamePad.sendDeviceAnalogAxis(mGCDeviceId, axis, nowForC);

                mAxisValues[i] = now;
            }
        }

        return true;
    }

    public boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (isGameKey(keyCode)) {
            // Auto-repeat events are not sent, but they still count as handled.
            if (event.getRepeatCount() == 0) {
                mKeys.put(keyCode, 1);

                // Up and Left keep -1 and Down and Right get 1 on their shared axis. Back is sent
                // as BUTTON_SELECT with 1. Any other game key, DPAD_CENTER included, is sent under
                // its own code with 1.
                int input = -1;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        keyCode = GC_AXIS_HWGAMEPAD_DPAD_Y;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        input = 1;
                        keyCode = GC_AXIS_HWGAMEPAD_DPAD_Y;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        input = 1;
                        // fall through
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        keyCode = GC_AXIS_HWGAMEPAD_DPAD_X;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                        input = 1;
                        break;
                    default:
                        input = 1;
                        break;
                }

                GCMouseDelay.sendDeviceAxis(mGCDeviceId, keyCode, input);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean onKeyUp(KeyEvent event) {

        int keyCode = event.getKeyCode();

        if (isGameKey(keyCode)) {
            if (mKeys.indexOfKey(keyCode) >= 0) {
                // Stored as 0 instead of removed, so the key keeps counting in getKeyCount. A
                // release is forwarded only for a key that has been pressed at least once.
                mKeys.put(keyCode, 0);

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        keyCode = GC_AXIS_HWGAMEPAD_DPAD_X;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_UP:
                        keyCode = GC_AXIS_HWGAMEPAD_DPAD_Y;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                        break;
                }

                // Both directions of a D-pad axis release to 0.
                GCMouseDelay.sendDeviceAxis(mGCDeviceId, keyCode, 0);
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Back and every D-pad key count as game keys, in addition to what KeyEvent.isGamepadButton
     * accepts; every checked code is logged.
     */
    private static boolean isGameKey(int keyCode) {

        Log.d("keycode " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;

            default:
                break;
        }

        return KeyEvent.isGamepadButton(keyCode);

    }
}
