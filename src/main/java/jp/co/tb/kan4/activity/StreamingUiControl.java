/*
 * All state lives in static fields, so the class serves one streaming screen at a time.
 * handlerInit and setmGCMouseDelay set the two outputs. ViewInit8 binds the gamepad view and
 * resets gesture state, and GamePadInit8 or GamePadInit5 then attach touch listeners to the
 * on-screen keys, so ViewInit8 must run first. Key presses and most gestures become Messages
 * posted to the handler, each carrying an int array under MESSAGE_KEY. The first finger's press,
 * release and position go through GCMouseDelay instead. Pause releases held keys and ends scaling;
 * stopSession drops both outputs, so later input sends nothing.
 */
package jp.co.tb.kan4.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.tb.kan4.cts.R;

/**
 * ストリーミングモード画面の画面上のゲームパッドとタッチ操作
 * 入力はすべてハンドラへのメッセージ、またはGCMouseDelayのキューとしてゲームに送る。
 */
public class StreamingUiControl {

	/**
	 * Bundle key under which post stores the int array payload; the message type travels as
	 * Message.what.
	 */
	private static final String MESSAGE_KEY = "sendValue";
	private static final int MESSAGE_TYPE_DPAD = 1;
	private static final int MESSAGE_TYPE_KEY = 2;
	private static final int MESSAGE_TYPE_MOUSE_POS = 4;
	private static final int MESSAGE_TYPE_MODECHG = 7;
	private static final int MESSAGE_TYPE_MOUSE_WHEEL = 9;
	private static final int MESSAGE_TYPE_CLOSEMENU = 20;
	private static final int MESSAGE_TYPE_TOUCH0_SEND = 30;
	private static final int MESSAGE_TYPE_TOUCH1_SEND = 31;
	private static final int MESSAGE_TYPE_STOPSCALING = 32;

	/**
	 * Axis numbers handed to GCMouseDelay for the mouse X and Y position and for the left mouse
	 * button.
	 */
	private static final int GC_AXIS_MOUSE_X = 256;
	private static final int GC_AXIS_MOUSE_Y = 257;
	private static final int GC_AXIS_MOUSE_BUTTON_LEFT = 258;

	/**
	 * Pinch-zoom stage, also passed to StreamingModeActivity.setScaleFlag: FIRST_PUSH when the
	 * second finger lands, SECOND_PUSH once the fingers move, CLEAR after stopScaling.
	 */
	private static final int SCALING_CLEAR = 0;
	private static final int SCALING_FIRST_PUSH = 1;
	private static final int SCALING_SECOND_PUSH = 2;

	private static final int VIBRATION_MS = 30;
	/**
	 * Delay before MESSAGE_TYPE_CLOSEMENU reaches the handler after closeMenuGuide.
	 */
	private static final int CLOSE_MENU_DELAY_MS = 2000;

	/** 画面上のキー: リソース名、メッセージ、値(Dクロスはマスク、ボタンはGCの軸) */
	private static final String[] KEY_NAMES = {
			"gamepad_up", "gamepad_down", "gamepad_left", "gamepad_right",
			"gamepad_a", "gamepad_b", "gamepad_select", "gamepad_pause"
	};
	/**
	 * Parallel to KEY_NAMES, so index i in all three arrays describes the same key. The D-pad
	 * values 1, 2, 4 and 8 are distinct bits, so several directions can be held at once.
	 */
	private static final int[] KEY_TYPES = {
			MESSAGE_TYPE_DPAD, MESSAGE_TYPE_DPAD, MESSAGE_TYPE_DPAD, MESSAGE_TYPE_DPAD,
			MESSAGE_TYPE_KEY, MESSAGE_TYPE_KEY, MESSAGE_TYPE_KEY, MESSAGE_TYPE_KEY
	};
	private static final int[] KEY_VALUES = {
			1, 2, 4, 8,
			0, 1, StreamingModeActivity.GC_AXIS_BUTTON_9, StreamingModeActivity.GC_AXIS_PAUSE_BUTTON
	};

	private static Handler mHandler;
	private static GCMouseDelay mGCMouseDelay;
	private static Context mContext;
	private static View mGamepadView;
	/** 押されているキーのビューとその添字 */
	private static Map<View, Integer> mPressedKeys = new HashMap<View, Integer>();

	private static boolean mVibration = false;
	private static boolean mAutoZoom = false;

	/** ゲーム画面の高さ。これより下のタッチは使わない */
	private static int mPictureHeight = 0;
	/** ホイール1段分の移動量 */
	private static int mWheelStep = 1;

	/** 2本目の指が触れたか(マウスの左ボタンは送らない) */
	private static boolean mMultiTouch = false;
	/**
	 * mStartScale and mStartDistance record the scale and the finger distance when the second
	 * finger lands. mWheelBaseY is the two-finger midpoint Y that wheel travel is measured from.
	 */
	private static int mScalingFlag = SCALING_CLEAR;
	private static float mScale = 1.0f;
	private static float mStartScale;
	private static float mStartDistance;
	private static float mWheelBaseY;

	public static void handlerInit(Handler handler) {
		mHandler = handler;
	}

	public static void setmGCMouseDelay(GCMouseDelay mouseDelay) {
		mGCMouseDelay = mouseDelay;
	}

	/**
	 * 画面上のゲームパッドを用意し、キーのリソース名をkeysに入れる。
	 * @return キーの数
	 */
	public static int ViewInit8(Context context, Activity activity, ViewGroup layout, View gamepadView, String[][] keys) {
		// Only the application context is kept in the static field; vibration looks up the
		// vibrator service through it.
		mContext = context.getApplicationContext();
		mGamepadView = gamepadView;
		// Clears zoom, multitouch and held-key state left over from an earlier session.
		mScale = 1.0f;
		mScalingFlag = SCALING_CLEAR;
		mMultiTouch = false;
		mPressedKeys.clear();
		// Publishes the status text view on StreamingModeActivity for setMouseStatus and
		// cleanMouseStatus; the view stays null until this method runs.
		StreamingModeActivity.mouse_status = (TextView) gamepadView.findViewById(R.id.mouse_status);
		gamepadView.findViewById(R.id.gamepad_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibration();
				// The mode button sends MESSAGE_TYPE_MODECHG with the payload {0}.
				post(MESSAGE_TYPE_MODECHG, new int[]{0});
			}
		});
		return fillKeys(keys);
	}

	/** ページ0(ゲームパッド表示)。ビューはViewInit8のものを使い続ける。 */
	public static int ViewInit5(Context context, Activity activity, ViewGroup layout, View gamepadView, String[][] keys) {
		// Reuses the view bound by ViewInit8 and reports the same 8 keys.
		return fillKeys(keys);
	}

	/** ページ1(ゲームパッド非表示)。キーはない。 */
	public static int ViewInit6(Context context, Activity activity, ViewGroup layout, View gamepadView, String[][] keys) {
		return 0;
	}

	/**
	 * Writes each key's resource name and the resource type "id" into keys, then returns 8. keys
	 * needs at least 8 rows of at least 2 slots, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int fillKeys(String[][] keys) {
		for (int i = 0; i < KEY_NAMES.length; i++) {
			keys[i][0] = KEY_NAMES[i];
			keys[i][1] = "id";
		}
		return KEY_NAMES.length;
	}

	public static void GamePadInit8(int[] ids) {
		attachKeys(ids);
	}

	public static void GamePadInit5(int[] ids) {
		attachKeys(ids);
	}

	/**
	 * Page 1 has no keys, so there is nothing to attach.
	 */
	public static void GamePadInit6(int[] ids) {
	}

	/** ids[i]はKEY_NAMES[i]のビュー。押下で{値, 1}、離すと{値, 0}を送る。 */
	private static void attachKeys(int[] ids) {
		// ids[i] must follow the order of KEY_NAMES, because i selects the type and value that are
		// sent. The loop reads mGamepadView, which ViewInit8 sets.
		for (int i = 0; i < ids.length; i++) {
			final int key = i;
			View view = mGamepadView.findViewById(ids[i]);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Remembered so that Pause can release a key whose up event never arrives.
						mPressedKeys.put(v, key);
						vibration();
						// For example, gamepad_left posts type 1 with {4, 1}, and gamepad_b posts
						// type 2 with {1, 1}.
						post(KEY_TYPES[key], new int[]{KEY_VALUES[key], 1});
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mPressedKeys.remove(v);
						post(KEY_TYPES[key], new int[]{KEY_VALUES[key], 0});
						break;
					}
					// Consuming ACTION_DOWN makes the view receive the matching UP or CANCEL,
					// which sends the release.
					return true;
				}
			});
		}
	}

	/**
	 * キーが受け取らなかった画面のタッチ。
	 * ゲームパッド表示中は1本指がマウス、2本指が拡大・縮小またはホイール。非表示中はタッチをそのまま送る。
	 */
	public static void onTouchEvent(Handler handler, MotionEvent event, boolean showGamepad) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		// Drops touches below the game picture, judged by the acting pointer's Y; while
		// mPictureHeight is 0 every touch passes.
		if (mPictureHeight > 0 && event.getY(index) > mPictureHeight) {
			return;
		}

		// With the gamepad hidden, raw touches for pointer ids 0 and 1 are forwarded, with touch 1
		// while down and 0 on lift.
		if (!showGamepad) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				sendTouch(event, index, 1);
				break;
			case MotionEvent.ACTION_MOVE:
				// A MOVE event carries every pointer, so each one is resent as still down.
				for (int i = 0; i < event.getPointerCount(); i++) {
					sendTouch(event, i, 1);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				sendTouch(event, index, 0);
				break;
			}
			return;
		}

		// Gamepad mode uses only the first pointer's coordinates for the mouse.
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The position and the left press go into the delay queue, so a second finger landing
			// soon after can cancel the press before it is sent.
			mMultiTouch = false;
			if (mGCMouseDelay != null) {
				GCMouseDelay.sendMouse(GC_AXIS_MOUSE_X, x, GC_AXIS_MOUSE_Y, y);
				GCMouseDelay.sendInput(GC_AXIS_MOUSE_BUTTON_LEFT, 1);
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the change from one finger to two starts a gesture; a third finger is ignored.
			if (event.getPointerCount() != 2) {
				break;
			}
			mMultiTouch = true;
			// 2本指の操作ではクリックしない
			if (mGCMouseDelay != null) {
				// Switch 1 removes the queued left-button entries, as GCMouseDelayTest checks, so
				// a pinch or scroll does not click.
				mGCMouseDelay.cancelInput(GC_AXIS_MOUSE_BUTTON_LEFT, 1);
			}
			mWheelBaseY = midY(event);
			// With auto-zoom on, two fingers pinch to scale; with it off, a vertical two-finger
			// drag scrolls the wheel.
			if (mAutoZoom) {
				mStartScale = mScale;
				mStartDistance = distance(event);
				mScalingFlag = SCALING_FIRST_PUSH;
				StreamingModeActivity.setScaleFlag(SCALING_FIRST_PUSH);
				StreamingModeActivity.setScalePoint(midX(event), midY(event));
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!mMultiTouch) {
				// Single-finger moves post the mouse position straight to the handler, without the
				// delay queue.
				post(MESSAGE_TYPE_MOUSE_POS, new int[]{x, y});
			} else if (event.getPointerCount() >= 2) {
				if (mAutoZoom) {
					// Scales only after a FIRST_PUSH and with a non-zero start distance, which
					// avoids dividing by zero when both fingers landed on the same point.
					if (mScalingFlag != SCALING_CLEAR && mStartDistance > 0) {
						mScalingFlag = SCALING_SECOND_PUSH;
						// Example: start scale 1.0 and start distance 200, with the fingers now
						// 300 apart, gives a scale of 1.5.
						mScale = mStartScale * distance(event) / mStartDistance;
						StreamingModeActivity.setScaleFlag(SCALING_SECOND_PUSH);
						StreamingModeActivity.setScale(mScale, midX(event), midY(event));
					}
				} else {
					// Example: mWheelStep 100 and a midpoint that rose 250 give travel -250. The
					// loop posts +1 twice, moves the base by -200, and carries the remaining -50
					// into the next move. Moving the fingers up sends +1 and moving them down
					// sends -1.
					float travel = midY(event) - mWheelBaseY;
					while (Math.abs(travel) >= mWheelStep) {
						post(MESSAGE_TYPE_MOUSE_WHEEL, new int[]{travel < 0 ? 1 : -1});
						mWheelBaseY += travel < 0 ? -mWheelStep : mWheelStep;
						travel = midY(event) - mWheelBaseY;
					}
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// The pointer count still includes the lifting finger, so 2 means two fingers are
			// going to one. mMultiTouch stays true, so the remaining finger does not move the
			// mouse until ACTION_UP.
			if (event.getPointerCount() == 2) {
				post(MESSAGE_TYPE_STOPSCALING, new int[]{0});
			}
			break;

		case MotionEvent.ACTION_UP:
			// The release is sent only when the press was not cancelled by a second finger.
			if (!mMultiTouch && mGCMouseDelay != null) {
				GCMouseDelay.sendInput(GC_AXIS_MOUSE_BUTTON_LEFT, 0);
			}
			mMultiTouch = false;
			break;
		}
	}

	/**
	 * Only pointer ids 0 and 1 are forwarded, each under its own message type, with the payload
	 * {x, y, touch}.
	 */
	private static void sendTouch(MotionEvent event, int index, int touch) {
		int id = event.getPointerId(index);
		if (id > 1) {
			return;
		}
		post(id == 0 ? MESSAGE_TYPE_TOUCH0_SEND : MESSAGE_TYPE_TOUCH1_SEND,
				new int[]{(int) event.getX(index), (int) event.getY(index), touch});
	}

	/**
	 * Reads the pointers at index 0 and 1; callers call this only when at least two pointers are
	 * down.
	 */
	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private static float midX(MotionEvent event) {
		return (event.getX(0) + event.getX(1)) / 2;
	}

	private static float midY(MotionEvent event) {
		return (event.getY(0) + event.getY(1)) / 2;
	}

	/** 拡大・縮小を終える */
	public static void stopScaling() {
		// mScale is kept, so the next pinch starts from the current scale.
		mScalingFlag = SCALING_CLEAR;
		StreamingModeActivity.setScaleFlag(SCALING_CLEAR);
		StreamingModeActivity.clearScale();
	}

	public static void setMouseStatus(String text) {
		// mouse_status is null until ViewInit8 has run.
		if (StreamingModeActivity.mouse_status != null) {
			StreamingModeActivity.mouse_status.setText(text);
			StreamingModeActivity.mouse_status.setVisibility(View.VISIBLE);
		}
	}

	public static void cleanMouseStatus() {
		if (StreamingModeActivity.mouse_status != null) {
			StreamingModeActivity.mouse_status.setText("");
			StreamingModeActivity.mouse_status.setVisibility(View.INVISIBLE);
		}
	}

	public static void wheel_Init(int screenHeight) {
		// One wheel step is a tenth of the screen height, at least 1; for example, 1080 gives 108,
		// and any height under 20 gives 1.
		mWheelStep = Math.max(1, screenHeight / 10);
	}

	public static void WindowFocusChanged(View view, int height) {
		mPictureHeight = height;
	}

	public static void showMenuGuide() {
		if (mGamepadView != null) {
			View guide = mGamepadView.findViewById(R.id.menu_guide);
			// Stopping a running fade-out makes the guide show at once.
			guide.clearAnimation();
			guide.setVisibility(View.VISIBLE);
		}
	}

	public static void closeMenuGuide() {
		if (mHandler != null) {
			// The handler receives MESSAGE_TYPE_CLOSEMENU 2 seconds later; closeMenuAnimation runs
			// the fade.
			mHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_CLOSEMENU, CLOSE_MENU_DELAY_MS);
		}
	}

	public static void closeMenuAnimation() {
		if (mGamepadView != null) {
			View guide = mGamepadView.findViewById(R.id.menu_guide);
			if (guide.getVisibility() == View.VISIBLE) {
				// A 500 ms fade from opaque to transparent, started only when the guide is
				// visible.
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(500);
				guide.startAnimation(fadeOut);
				guide.setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void Resume(boolean showGamepad, boolean vibration, boolean autozoom) {
		mVibration = vibration;
		mAutoZoom = autozoom;
		// Resume only hides the gamepad layout; nothing in this class makes it visible again.
		if (!showGamepad && mGamepadView != null) {
			mGamepadView.findViewById(R.id.gamepad_layout).setVisibility(View.INVISIBLE);
		}
	}

	/** 押されたままのキーを離し、拡大・縮小を終える */
	public static void Pause() {
		// Sends the same release message as ACTION_UP for each held key. The map is cleared even
		// when there is no handler and nothing is posted.
		for (int key : mPressedKeys.values()) {
			post(KEY_TYPES[key], new int[]{KEY_VALUES[key], 0});
		}
		mPressedKeys.clear();
		if (mScalingFlag != SCALING_CLEAR) {
			stopScaling();
		}
	}

	public static void Click(View view) {
		vibration();
	}

	public static void vibration() {
		if (mVibration && mContext != null) {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATION_MS);
		}
	}

	/** セッション終了後は何も送らない */
	public static void stopSession() {
		// With these null, post returns early and the touch paths skip the delay queue.
		mHandler = null;
		mGCMouseDelay = null;
		mPressedKeys.clear();
	}

	/**
	 * Does nothing until handlerInit has set a handler or after stopSession.
	 */
	private static void post(int what, int[] val) {
		if (mHandler == null) {
			return;
		}
		Bundle b = new Bundle();
		b.putIntArray(MESSAGE_KEY, val);
		Message msg = mHandler.obtainMessage(what);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
