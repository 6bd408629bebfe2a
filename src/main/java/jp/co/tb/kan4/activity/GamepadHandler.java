/*
 * Routes Android joystick motion to per-device GamepadDevice objects. Each device is registered
 * with the native layer on its first joystick move, under a name from a fixed list or a generic
 * one. A background poller, started by the first registration, checks once a second that each
 * registered id is still among InputDevice.getDeviceIds, and reports and forgets any that
 * vanished. It ends when none remain, and the next registration starts a new one. Key events are
 * not routed here, as dispatchKeyEvent always returns false.
 */
package jp.co.tb.kan4.activity;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.tb.kan4.nativeInterface.GCGamePad;

public class GamepadHandler {

    private static final int UNPLUG_POLLER_INTERVAL_MS = 1000;

    private StreamingModeActivity mParent;
    private GCMouseDelay mGCMouseDelay;
    /**
     * Keyed by Android device id; each value carries the native id reported to GCGamePad.
     */
    private SparseArray<GamepadDevice> mGamepadDevices;
    private GamepadDeviceUnplugPoller mUnplugPoller;


    public GamepadHandler(StreamingModeActivity parent) {
        mParent = parent;
        mGamepadDevices = new SparseArray<GamepadDevice>();
        mUnplugPoller = null;
    }

    /**
     * Creates and registers a device on its first event. When the event carries no InputDevice, it
     * returns null and registers nothing. The map is shared with the unplug poller, so both hold
     * this handler's lock while they use it.
     */
    public synchronized GamepadDevice getGamepadDevice(InputEvent event) {

        int deviceId = event.getDeviceId();

        GamepadDevice gamepadDevice = mGamepadDevices.get(deviceId);
        if (gamepadDevice == null) {
            InputDevice device = event.getDevice();
            if (device == null) {
                return null;
            }

            gamepadDevice = new GamepadDevice(device, mParent);
            // The id is the lowest one that no registered device holds: the first device gets 1
            // and the second gets 2, and a device plugged after an unplug takes the freed id.
            int gcDeviceId = 1;
            for (int i = 0; i < mGamepadDevices.size(); i++) {
                if (mGamepadDevices.valueAt(i).getGCDeviceId() == gcDeviceId) {
                    gcDeviceId++;
                    i = -1;
                }
            }
            gamepadDevice.setGCDeviceId(gcDeviceId);
            mGamepadDevices.put(deviceId, gamepadDevice);

            boolean isGamepad;
            // Names must match the trimmed device name exactly, case included; any other device is
            // announced as "Android common gamepad".
            String[] gamepadList = {
                    "Generic X-Box pad",
                    "Logitech Gamepad F710",
                    "Logicool Logicool Cordless RumblePad 2",
                    "Logitech Logitech Cordless RumblePad 2",
                    "Mad Catz C.T.R.L.R",
                    "Amazon Fire Game Controller",
                    "Wireless Controller",
                    "Air Commander",
                    "TS-201 Remote",
                    "SteelSeries Stratus XL",
                    "Xbox Wireless Controller"
            };

            String target = device.getName().trim();
            isGamepad = false;
            for (int i = 0; i < gamepadList.length; i++) {
                if (gamepadList[i].compareTo(target) == 0) {
                    isGamepad = true;
                    break;
                }
            }
            if (isGamepad == false) {
                target = "Android common gamepad";
            }

            // The axis count sent is the number of joystick-class axes the device reported.
            GCGamePad.sendDevicePlugged(gamepadDevice.getGCDeviceId(), target, gamepadDevice.getAxisCount());

            // A poller that ended because its map emptied is replaced here, so polling resumes
            // with the new device.
            if (mUnplugPoller == null || mUnplugPoller.isAlive() == false) {
                mUnplugPoller = new GamepadDeviceUnplugPoller();
                mUnplugPoller.start();
            }
        }
        return gamepadDevice;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        boolean handled = false;

        // All joystick-class source bits must be set, and only ACTION_MOVE events register or
        // update a device; every other event returns false.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK){
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                GamepadDevice gamepadDevice = getGamepadDevice(event);
                if (gamepadDevice != null) {
                    handled = gamepadDevice.onJoystickMotion(event);
                }
            }
        }

        return handled;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    class GamepadDeviceUnplugPoller extends Thread {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // The loop count is refreshed only when a device is removed, so the poller exits after
            // a pass that leaves the map empty.
            int n = mGamepadDevices.size();

            while (n > 0) {

                synchronized (GamepadHandler.this) {
                    for (int i = 0; i < mGamepadDevices.size(); ++i) {
                        int deviceId = mGamepadDevices.keyAt(i);
                        boolean found = false;

                        for (int j : InputDevice.getDeviceIds()) {
                            if (j == deviceId) {
                                found = true;
                                break;
                            }

                        }

                        if (found == false) {
                            // The native id is read before delete, since it is lost with the
                            // entry.
                            GCGamePad.sendDeviceUnplugged(mGamepadDevices.get(deviceId).getGCDeviceId());
                            mGamepadDevices.delete(deviceId);
                            n = mGamepadDevices.size();
                        }
                    }
                }

                try {
                    Thread.sleep(UNPLUG_POLLER_INTERVAL_MS);
                } catch (InterruptedException ex) {
                    synchronized (GamepadHandler.this) {
                        for (int i = 0; i < n; ++i) {
                            int deviceId = mGamepadDevices.keyAt(i);
                            GCGamePad.sendDeviceUnplugged(mGamepadDevices.get(deviceId).getGCDeviceId());
                        }
                        mGamepadDevices.clear();
                    }

                    break;
                }
            }
        }
    }
}
