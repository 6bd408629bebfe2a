/*
 * Runs one streaming game session as a full-screen activity, with a video view under an on-screen
 * gamepad overlay. onCreate reads connection extras from the launching intent, checks them, picks
 * audio settings and one of two buffer views by system type, and starts a native client thread
 * through GCGamePad. Touches and button presses go to StreamingUiControl, which posts typed
 * messages to the static mHandler; the handler forwards each one to GCGamePad. Native code calls
 * back through static methods that reach the live instance via mStreamingModeActivity. onPause
 * pauses the game and arms a 15-minute idle timer that ends the session, and onResume cancels it;
 * errors raised while in the background are stored and shown on the next onResume.
 */
package jp.co.tb.kan4.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.tb.kan4.app.MyFragmentActivity;
import jp.co.tb.kan4.context.ErrorCodeManager;
import jp.co.tb.kan4.cts.R;
import jp.co.tb.kan4.gcdongle.GCClientBufferView;
import jp.co.tb.kan4.gcdongle.GCClientNativeBufferView;
import jp.co.tb.kan4.nativeInterface.GCGamePad;
import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.util.DeviceInfo;
import jp.ralrerio.util.Log;

/**
 * ストリーミングモード画面
 */
public class StreamingModeActivity extends MyFragmentActivity implements View.OnClickListener{

	 private static final String TAG = "streaming";
	 
	 private final String LOCAL_SOCKET_NAME = "jp.co.tb.kan4.comittee";
	 
	 public static final String INTENT_KEY_RESTART_GAME = "restart_game";
	 
	 /**
	  * Thread created by startClient that waits for a surface and then creates the native client;
	  * cleared in onDestroy.
	  */
	 private GCClientNativeThread clientNativeThread = null;
	 /**
	  * Static, like gcclientBufferView, so the static native callbacks and setScale can reach it;
	  * startSession creates only one of the two views per session, and stopSession and onDestroy
	  * null them.
	  */
	 private static GCClientNativeBufferView gcclientNativeBufferView = null;
	 private static GCClientBufferView gcclientBufferView = null;
	 /**
	  * Set by connectServer and cleared by stopSession and onDestroy; it gates render requests and
	  * the "timeout" record written by the idle timer.
	  */
	 private static boolean gameServerConnected = false;
	 /**
	  * Loaded from preferences in each onResume (default true); it also gates vibrationEnabled and
	  * is passed with every touch to StreamingUiControl.
	  */
	 private boolean showGamepad = true;
	 /**
	  * Marks that the layout may have changed; the next focus change, content change or touch
	  * clears it and calls FocusChange to re-measure the gamepad area.
	  */
	 private boolean changeContext = false;
	 private boolean gamepad_mode = true;
	 private boolean autozoom_mode = false;
	 /**
	  * Toggles between 0 and 1 on each MESSAGE_TYPE_MODECHG: at 0 the handler loads the layout-6
	  * keys and hides gamepad_layout, at 1 it loads the layout-5 keys and shows it again.
	  */
	 private int showGamepadPage = 0;
	 private View gamepadView;
	 private View gamepadViewSub;
	 private ViewGroup customLayout;
	 /**
	  * True from commonInit until the native thread has created the client, or until stopSession;
	  * while true, onClick forwards the click to StreamingUiControl but skips the menu and
	  * settings actions.
	  */
	 private boolean sessionStartTaskProcessing = false;
	 /**
	  * Set after the settings button opens the preference screen; the next onPause takes its own
	  * branch and clears it, and connectServer skips re-pausing while it is set.
	  */
	 private boolean transitToPreference = false;
     /**
      * Armed in clientConnectedCallback and cancelled by the first renderCallbackForNative or by
      * stopSession; if it fires after RENDER_TIMEOUT the common error is shown.
      */
     private static Timer mRenderTimer = null;
	 /**
	  * Milliseconds the activity may stay paused before the session is ended: 900000 ms is 15
	  * minutes.
	  */
	 private final int BACKGROUND_IDLE_TIMEOUT = 900000;
	 /**
	  * Non-null only between onPause and the next onResume, so connectServer treats a non-null
	  * value as "activity is in the background".
	  */
	 private Timer mBackgroundedIdleTimer = null;
	 private final int RENDER_TIMEOUT = 10000;
	 private boolean vibrationEnabled = false;
	 public String mUserId;//ユーザーID
	 /**
	  * Static self reference set in onCreate; mHandler and the static native callbacks reach
	  * instance fields and methods only through it.
	  */
	 static StreamingModeActivity mStreamingModeActivity = null;
	 static NotificationManager mNotificationManager = null;
	 static String gamepad_name = null;
	 /**
	  * Compared with "0x100", "0x101" and "0x200" in startSession to choose the audio sample rate
	  * and the buffer view type; it must be present in the extras when the session is valid.
	  */
	 static String mSystemtype = null;//システム区分
	 /**
	  * mPlaytime and mPurchased come from the intent extras and are written into the game start
	  * message.
	  */
	 private int mPlaytime = 0;//従量制の時間
	 private boolean mPurchased = false;//購入したか
	 /**
	  * Once true, sendStartGameMsg sends nothing more.
	  */
	 private static boolean m_bStartGameMsg = false;//ゲーム起動メッセージを送ったか
	 /**
	  * When true, sendStartGameMsg sends nothing and renderCallbackForNative skips requestRender.
	  */
	 private static boolean m_bInputonly = false;//Exinputstartか

	 public static Surface gcSurface = null;
	 /**
	  * Set when an INPUTCONFIG for the game arrives or after the start message is sent, and
	  * cleared by stopCallbackForNative; a later "portal" config while it is set stops the client.
	  */
	 private static boolean m_bstartingGame = false;
	 private static long last_status_set_time = 0;
	 
     /**
      * App-private file that the idle timer appends "timeout" to when it ends a connected session.
      */
     public static final String LOCAL_FILE = "technobrain-cts";
    
	
	private SparseArray<GamepadDevice> mGamepadDevices;
	private ScaleGestureDetector mScaleDetector;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the stop broadcast runs this
	 * activity's whole onPause.
	 */
	private StopSessionBroadcastReceiver broadcastReceiver = new StopSessionBroadcastReceiver();
	//起動時リスナー
	private ResumeSessionBroadcastReceiver resumeBroadcastReceiver = new ResumeSessionBroadcastReceiver();
	public static final String STOP_SESSION_BROADCAST_NAME = "jp.co.tb.kan4.stopStreamingSession";
	public static final String RESUME_SESSION_BROADCAST_NAME = "jp.co.tb.kan4.resumeStreamingSession";
	
	private static int m_game_title=0;
	/**
	 * Set when an app message contains GC_ExitFromSystemMenuConfirmation.
	 */
	private static boolean m_bSystemEnd = false;
	/**
	 * Ensures MESSAGE_TYPE_GAME_CONFIG is posted only for the first matching INPUTCONFIG message.
	 */
	private static boolean m_bConnectGame = false;
	
	/**
	 * Created in startClient only on API 12 and later; while null, generic motion events go
	 * straight to the framework.
	 */
	private GamepadHandler mGamepadDeviceHandler = null;

	/**
	 * Set to 1 when an error arrives while the activity is backgrounded; onResume then shows the
	 * stored dialog.
	 */
	private int mErrorFlag = 0;
	/**
	 * Progress dialog state: 1 while the dialog opened in onCreate may still be showing, 2 when
	 * connectServer ran in the background and onResume must dismiss it, 0 when none is pending.
	 */
	private int mProgressDlg = 0;
	/**
	 * False from the end of onPause until onResume; decides whether dialogs are shown at once or
	 * deferred to onResume.
	 */
	private boolean isForeground = true;
	
	/*
	 * ズーム：見やすいようにゲーム画面を拡大・縮小するモード
	 * ここではズーム機能のために、ズーム度合い、X,Y スクロールを変数に確保しておき、
	 * ズームモードが変化したときに、これらを動的に変化させる。 */
	private static final int SCALING_CLEAR = 0;
	private static final int SCALING_FIRST_PUSH = 1;
	private static final int SCALING_SECOND_PUSH = 2;
	/**
	 * Written by StreamingUiControl through setScaleFlag; while it is SCALING_CLEAR, setScale
	 * ignores new zoom factors but still applies scrolling.
	 */
	private static int mScalingFlag = SCALING_CLEAR;
	/**
	 * Current zoom factor, 1.0 meaning 100%; kept when setScale receives 0.
	 */
	private static float mScale = 1.0f;
	/**
	 * Last pointer position used as the base for scroll deltas; onCreate sets both to -1.
	 */
	private static float mOldX, mOldY;
	// キーの定義
	protected static final int GC_AXIS_PAUSE_BUTTON = 19;					// PAUSEボタン
	protected static final int GC_AXIS_BUTTON_9 = 9;						// BUTTON9
	private static final int GC_AXIS_TOUCH_0 = 240;						// Android専用1
	private static final int GC_AXIS_TOUCH_1 = 241;						// Android専用2
	private static final int GC_AXIS_ANALOGL_X = 128;					// 左アナログスティックX軸
	private static final int GC_AXIS_ANALOGL_Y = 129;					// 左アナログスティックY軸
	private static final int GC_AXIS_ANALOGR_X = 130;					// 右アナログスティックX軸
	private static final int GC_AXIS_ANALOGR_Y = 131;					// 右アナログスティックY軸
	private static final int GAMEPAD_RES_NONE = 0;
	// マウス
	private static final int GC_AXIS_MOUSE_X = 256;						// マウスX軸
	private static final int GC_AXIS_MOUSE_Y = 257;						// マウスY軸
	private static final int GC_AXIS_MOUSE_BUTTON_LEFT = 258;			// マウス左ボタン
	private static final int GC_AXIS_MOUSE_BUTTON_RIGHT = 259;			// マウス右ボタン
	private static final int GC_AXIS_MOUSE_BUTTON_MIDDLE = 261;			// マウス中ボタン
	private static final int GC_AXIS_MOUSE_WHEEL = 262;					// マウスホイール
	/**
	 * Analog stick values are clamped to this range before sending: 70000 becomes 65535 and -70000
	 * becomes -65535.
	 */
	private static final int ANALOG_MAX_DATA = 65535;				// アナログデータ最大値
	private static final int ANALOG_MIN_DATA = -65535;				// アナログデータ最小値
	private static final String INPUT_DEVICE_HEADER =	"SingleGameApp ";
	private static final String INPUT_DEVICE_FOOTER =	";Android";	
	/**
	 * Evaluates to "SingleGameApp Android"; the native thread sends it as the touch input name 500
	 * ms after the client is created.
	 */
	private static final String INPUT_DEVICE_VALUE = INPUT_DEVICE_HEADER + "Android";
	/**
	 * Created in commonInit with mHandler, started only when the session starts, and stopped and
	 * nulled in stopSession; StreamingUiControl holds the same instance.
	 */
	private static GCMouseDelay mGCMouseDelay = null;

	public static TextView mouse_status = null;						// ステータス
	/**
	 * Bundle keys: MESSAGE_KEY holds an int array of axis/value data, MESSAGE_STATUS a status
	 * string.
	 */
	private static final String MESSAGE_KEY = "sendValue";
	private static final String MESSAGE_STATUS = "sendStatus";
	private static final int MESSAGE_TYPE_DPAD = 1;							// MessageType: Dクロス
	private static final int MESSAGE_TYPE_KEY = 2;							// MessageType: キー
	private static final int MESSAGE_TYPE_MOUSE_BUTTONL = 3;				// MessageType: マウス
	private static final int MESSAGE_TYPE_MOUSE_POS = 4;
	private static final int MESSAGE_TYPE_ANALOGL = 5;
	private static final int MESSAGE_TYPE_ANALOGR = 6;
	private static final int MESSAGE_TYPE_MODECHG = 7;
	private static final int MESSAGE_TYPE_MOUSE_BUTTONR = 8;
	private static final int MESSAGE_TYPE_MOUSE_WHEEL = 9;
	private static final int MESSAGE_TYPE_MOUSE_BUTTONMID = 10;
	private static final int MESSAGE_TYPE_GAME_CONFIG = 11;
	private static final int MESSAGE_TYPE_MOUSE_STATUS = 12;
	private static final int MESSAGE_TYPE_MOUSE_STATUS_CLEAN = 13;
	private static final int MESSAGE_TYPE_MOUSE_BUTTONL_CANCEL = 14;
	
	private static final int MESSAGE_TYPE_DELAY_SEND_INPUT = 15;
	private static final int MESSAGE_TYPE_DELAY_SEND_POS = 16;
	private static final int MESSAGE_TYPE_FAIL_START = 17;
	private static final int MESSAGE_TYPE_FAIL_START_OTHER = 18;
	
	private static final int MESSAGE_TYPE_CLOSEMENU = 20;
	
	private static final int MESSAGE_TYPE_CONNECT_SERVER = 40;
	
	private static final int MESSAGE_TYPE_TOUCH0_SEND = 30; 
	private static final int MESSAGE_TYPE_TOUCH1_SEND = 31;
	private static final int MESSAGE_TYPE_STOPSCALING = 32;
	
	private static final String MESSAGE_ERROR = "error";
	
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * initialises this class; every input message, the connect step and error display run there,
	 * and the touch retries below sleep on that thread.
	 */
	private static final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b;
			String s;
			int[] val;
			
			// Each input case reads its int array from MESSAGE_KEY and forwards the values to the
			// native side; unknown types are ignored.
			switch(msg.what) {
			case MESSAGE_TYPE_MOUSE_BUTTONL:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				GCGamePad.sendInput( GC_AXIS_MOUSE_BUTTON_LEFT, val[0] );
				break;
				
			case MESSAGE_TYPE_MOUSE_WHEEL:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				GCGamePad.sendInput(GC_AXIS_MOUSE_WHEEL, val[0]);
				break;
				
			case MESSAGE_TYPE_MOUSE_BUTTONMID:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				// The pointer position is sent first only for a press (val[2] == 1) at
				// non-negative coordinates, so a release sends just the button state.
				if (val[0] >= 0 && val[1] >= 0 && val[2] == 1) {
					GCGamePad.sendMouse(GC_AXIS_MOUSE_X, val[0], GC_AXIS_MOUSE_Y, val[1]);
				}
				GCGamePad.sendInput(GC_AXIS_MOUSE_BUTTON_MIDDLE, val[2]);
				break;
				
			case MESSAGE_TYPE_ANALOGL:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				
				// Clamps each axis into [ANALOG_MIN_DATA, ANALOG_MAX_DATA] in place before sending
				// X then Y.
				if (val[0] > ANALOG_MAX_DATA) {
					val[0] = ANALOG_MAX_DATA;
				}
				if (val[0] < ANALOG_MIN_DATA) {
					val[0] = ANALOG_MIN_DATA;
				}
				if (val[1] > ANALOG_MAX_DATA) {
					val[1] = ANALOG_MAX_DATA;
				}
				if (val[1] < ANALOG_MIN_DATA) {
					val[1] = ANALOG_MIN_DATA;
				}
				GCGamePad.sendInput(GC_AXIS_ANALOGL_X, val[0]);
				GCGamePad.sendInput(GC_AXIS_ANALOGL_Y, val[1]);
				break;
				
			case MESSAGE_TYPE_ANALOGR:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				
				if (val[0] > ANALOG_MAX_DATA) {
					val[0] = ANALOG_MAX_DATA;
				}
				if (val[0] < ANALOG_MIN_DATA) {
					val[0] = ANALOG_MIN_DATA;
				}
				if (val[1] > ANALOG_MAX_DATA) {
					val[1] = ANALOG_MAX_DATA;
				}
				if (val[1] < ANALOG_MIN_DATA) {
					val[1] = ANALOG_MIN_DATA;
				}
				GCGamePad.sendInput(GC_AXIS_ANALOGR_X, val[0]);
				GCGamePad.sendInput(GC_AXIS_ANALOGR_Y, val[1]);
				break;
				
			case MESSAGE_TYPE_DPAD:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				// Mouseup を送信する際には、mask = -1 を付与しておく
				if (val[1] == 0) {
					val[0] = -1;
				}
				// Goes through GCMouseDelay's static sendInput with 10000 as the first argument
				// rather than straight to GCGamePad; for example {5, 1} sends 5 and {5, 0} sends
				// -1.
				GCMouseDelay.sendInput( 10000, val[0] );
				break;

			case MESSAGE_TYPE_KEY:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				GCGamePad.sendInput(val[0], val[1]);
				break ;

			case MESSAGE_TYPE_MOUSE_POS:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				// Negative coordinates mark an invalid point and are dropped.
				if (val[0] >= 0 && val[1] >= 0) {
					GCGamePad.sendMouse(GC_AXIS_MOUSE_X, val[0], GC_AXIS_MOUSE_Y, val[1]);
				}
				break;

			case MESSAGE_TYPE_MODECHG:
				// ViewInit5/ViewInit6 fill up to 50 rows of (name, type) pairs and return how many
				// they used; each row is resolved to a resource id, and getIdentifier yields 0 for
				// a name it cannot find.
				String[][] maxkeyIds = new String[50][2];
				int joyPadWithGameIds[], i;
				// Forces a re-measure on the next touch or focus change, since the overlay layout
				// is about to change.
				mStreamingModeActivity.changeContext = true;
				
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );

				if (mStreamingModeActivity.showGamepadPage == 0) {
					int totalKey = StreamingUiControl.ViewInit6( mStreamingModeActivity, 
							mStreamingModeActivity,	mStreamingModeActivity.customLayout,
							mStreamingModeActivity.gamepadViewSub,maxkeyIds );
					joyPadWithGameIds = new int[totalKey];
					for ( i = 0 ; i < totalKey ; i++ ) {
						joyPadWithGameIds[i] = mStreamingModeActivity.getResources().getIdentifier(
								maxkeyIds[i][0], maxkeyIds[i][1], mStreamingModeActivity.getPackageName() );
					}
					StreamingUiControl.GamePadInit6( joyPadWithGameIds );
					RelativeLayout layout = (RelativeLayout)mStreamingModeActivity.findViewById(R.id.gamepad_layout);
					layout.setVisibility(View.INVISIBLE);

					mStreamingModeActivity.showGamepadPage = 1;
				}
				else {
					int totalKey = StreamingUiControl.ViewInit5( mStreamingModeActivity, 
							mStreamingModeActivity,	mStreamingModeActivity.customLayout,
							mStreamingModeActivity.gamepadViewSub,maxkeyIds );
					joyPadWithGameIds = new int[totalKey];
					for (i = 0 ; i < totalKey ; i++) {
						joyPadWithGameIds[i] = mStreamingModeActivity.getResources().getIdentifier(
								maxkeyIds[i][0], maxkeyIds[i][1], mStreamingModeActivity.getPackageName() );
					}
					StreamingUiControl.GamePadInit5( joyPadWithGameIds );
					RelativeLayout layout = (RelativeLayout)mStreamingModeActivity.findViewById(R.id.gamepad_layout);
					layout.setVisibility(View.VISIBLE);
					mStreamingModeActivity.showGamepadPage = 0;
				}
				break;

			case MESSAGE_TYPE_MOUSE_STATUS:
				b = msg.getData();
				s = b.getString( MESSAGE_STATUS);
				StreamingUiControl.setMouseStatus( s );
				break;
			case MESSAGE_TYPE_MOUSE_STATUS_CLEAN:
				StreamingUiControl.cleanMouseStatus();
				break;

			case MESSAGE_TYPE_DELAY_SEND_INPUT:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				GCGamePad.sendInput(val[0], val[1]);
				break;

			case MESSAGE_TYPE_DELAY_SEND_POS:
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				GCGamePad.sendMouse(val[0], val[1], val[2], val[3]);
				break;
				
			case MESSAGE_TYPE_TOUCH0_SEND :
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				// Tries the touch move at most twice, sleeping 100 ms on the handler thread after
				// a failed try; negative coordinates skip sending.
				if (val[0] >= 0 && val[1] >= 0) {
					for (int k=0; k<2; ++k) {
						if (GCGamePad.sendMultitouchMove(GC_AXIS_TOUCH_0, val[0], val[1], val[2])) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;
				
			case MESSAGE_TYPE_TOUCH1_SEND :
				b = msg.getData();
				val = b.getIntArray( MESSAGE_KEY );
				if (val[0] >= 0 && val[1] >= 0) {
					for (int k=0; k<2; ++k) {
						if (GCGamePad.sendMultitouchMove(GC_AXIS_TOUCH_1, val[0], val[1], val[2])) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			
			case MESSAGE_TYPE_STOPSCALING :
				stopScaling();
				break;
				
			case MESSAGE_TYPE_CLOSEMENU :
				StreamingUiControl.closeMenuAnimation();
				break;
			
			// Posted by clientConnectedCallback so that connectServer runs on the handler's thread
			// instead of the native thread.
			case MESSAGE_TYPE_CONNECT_SERVER :
				mStreamingModeActivity.connectServer();
				break;

			case MESSAGE_TYPE_FAIL_START :
			// Both start failures, the game's own status and a config for another game, show the
			// same common error, which ends the session when dismissed.
			case MESSAGE_TYPE_FAIL_START_OTHER :
				mStreamingModeActivity.displayError( ErrorCodeManager.getCommonErrorTitle(), ErrorCodeManager.getCommonErrorMessage() );
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything can post to mHandler or before native callbacks can arrive, since
		// both reach this instance through the static reference.
		mStreamingModeActivity = this;
		changeContext = false;
		LayoutInflater inflater;
		int id;

		// FrameLayout that stacks its children in the order added, so the gamepad overlay added
		// last is drawn above the video view.
		customLayout = new GamepadViewGroup(StreamingModeActivity.this);
		gamepad_name = null;
		// Looks the gamepad layout up by name and falls back to the compiled resource id when
		// getIdentifier returns 0.
		id = getResources().getIdentifier("streaming_gamepad", "layout", getPackageName() );
		if (id != 0){
			inflater = getLayoutInflater();
			gamepadView = inflater.inflate(id, null);
		}
		else {
			inflater = getLayoutInflater();
			gamepadView = inflater.inflate(R.layout.streaming_gamepad, null);
		}
		
		// The dialog stays up until connectServer, an error dialog or stopSession dismisses it;
		// mProgressDlg records that it is showing.
		showProgressDialog();
		mProgressDlg = 1;
		// Must run before the views are added: startSession creates the buffer view, and on
		// invalid extras neither view exists and only the gamepad is added.
		commonInit();

		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		if (gcclientBufferView != null) {
			customLayout.addView(gcclientBufferView);
		}
		if (gcclientNativeBufferView != null) {
			customLayout.addView(gcclientNativeBufferView);
		}
		customLayout.addView(gamepadView);
		setContentView(customLayout);
		// Same 50-row limit as the mode-change handler; ViewInit8 returns how many rows it filled.
		String[][] maxkeyIds = new String[50][2];
		int totalKey = StreamingUiControl.ViewInit8( 
				StreamingModeActivity.this, mStreamingModeActivity,
				customLayout,
				gamepadView, maxkeyIds );
		int[] joyPadWithGameIds = new int[totalKey];
		int i;
		for (i = 0; i < totalKey; i++) {
			joyPadWithGameIds[i] = getResources().getIdentifier(
					maxkeyIds[i][0], maxkeyIds[i][1],
					getPackageName()
			);
		}

		StreamingUiControl.GamePadInit8( joyPadWithGameIds );
		// From here on, input collected by StreamingUiControl arrives at mHandler as messages.
		StreamingUiControl.handlerInit( mHandler);
		
		{
		    // Only the screen height in pixels is passed on.
		    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay(); 
		    Point size = new Point();
		    display.getSize(size);

		    StreamingUiControl.wheel_Init(size.y); // sent the screen height to UI control class
		}


		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		customLayout.setKeepScreenOn(true);
		
		// Only the view that startSession created is non-null, so at most one renderer starts.
		if(gcclientBufferView != null){
			gcclientBufferView.startRenderer();
		}
		
		if(gcclientNativeBufferView != null){
			gcclientNativeBufferView.startRenderer();
		}
		
		IntentFilter filter = new IntentFilter( STOP_SESSION_BROADCAST_NAME );
		registerReceiver(broadcastReceiver, filter);
		
		IntentFilter refilter = new IntentFilter( RESUME_SESSION_BROADCAST_NAME );
		registerReceiver(resumeBroadcastReceiver, refilter);
		// Makes the first focus gain call FocusChange after the layout has been measured.
		changeContext = true;

		
		Button btn ;
		btn = (Button)findViewById(R.id.system_menu);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.settings);
		btn.setOnClickListener(this);
		//ナビゲーションバーとステータスバー非表示の処理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		
		// The zoom state is static and outlives an activity instance, so it is reset here; -1
		// marks "no base point yet".
		mScale = 1.0f;
		mOldY = mOldX = -1;
		mClear = true;
		mScalingFlag = SCALING_CLEAR;
	}

	// ウィンドウのフォーカス変化時に呼ばれる｡
	@Override
	public void onWindowFocusChanged(boolean hasFocus){  
		// A gamepad name set by an INPUTCONFIG message also forces FocusChange, so focus changes
		// after game configuration always re-measure.
		if(changeContext || gamepad_name != null){	
			changeContext = false;
			FocusChange();
		}
	}
	
	// contentview change 時に呼ばれる｡
    @Override
	public void onContentChanged (){
    	super.onContentChanged ();

    	if(changeContext){
    		FocusChange();
    	}
	}
    
    /**
     * Passes the screen height minus the gamepad view's measured height, e.g. a 1080 px screen and
     * a 300 px overlay give 780; before measurement the view reports 0 and the full height is
     * passed.
     */
    private void FocusChange(){          
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		StreamingUiControl.WindowFocusChanged(null, metrics.heightPixels - gamepadView.getMeasuredHeight());
    }

    @Override
	protected void onUserLeaveHint(){
    	super.onUserLeaveHint();
    }
	
    
    
    @Override
	protected void onPause() {
		super.onPause();

		StreamingUiControl.Pause();
		
		// 各種ゲームパッドタイプのViewクラスにイベント振り分け
		if(gcclientBufferView != null){
			gcclientBufferView.onPause();
		}
		
		if(gcclientNativeBufferView != null){
			gcclientNativeBufferView.onPause();
		}


    	// A pause that comes again before a resume (the stop broadcast, then the real pause)
    	// replaces the idle timer, so the earlier one is cancelled.
    	if(mBackgroundedIdleTimer != null){
    		mBackgroundedIdleTimer.cancel();
    	}
    	// Three cases: finishing only arms the timer; returning from preferences pauses the game
    	// and clears the flag; any other pause also shows the menu guide and posts the ongoing
    	// notification. Each timer is a daemon that fires once after 15 minutes on its own thread,
    	// appends "timeout" if connected, ends the session and finishes.
    	if(!isFinishing()){
    		
    		if(!transitToPreference){

				StreamingUiControl.showMenuGuide();

    			// ゲーム一時停止
    			setClientRunningNotification( true );
				sendSleepToGame(1);
    			// タイマーを起動
    			mBackgroundedIdleTimer = new Timer( "BackgroundedIdleTimer", true );
    			mBackgroundedIdleTimer.schedule(new TimerTask() {

    				@Override
    				public void run() {
						if (gameServerConnected) {
							try {
								// MODE_APPEND keeps earlier records; a write failure is swallowed
								// so the session still stops.
								FileOutputStream out = openFileOutput(LOCAL_FILE, Context.MODE_APPEND);
								out.write("timeout".getBytes());
								out.close();
							} catch (IOException e) {
							}
						}
						stopSession();
    					finish();
    				}
    			}, BACKGROUND_IDLE_TIMEOUT);
    		}
    		else{
    			sendSleepToGame(1);
    			transitToPreference = false;
    			// タイマーを起動
    			mBackgroundedIdleTimer = new Timer( "BackgroundedIdleTimer", true );
    			mBackgroundedIdleTimer.schedule(new TimerTask() {

    				@Override
    				public void run() {
						if (gameServerConnected) {
							try {
								FileOutputStream out = openFileOutput(LOCAL_FILE, Context.MODE_APPEND);
								out.write("timeout".getBytes());
								out.close();
							} catch (IOException e) {
							}
						}
						stopSession();
    					finish();
    				}
    			}, BACKGROUND_IDLE_TIMEOUT);
    		}
    	}
    	else{
			// タイマーを起動
    		mBackgroundedIdleTimer = new Timer( "BackgroundedIdleTimer", true );
    		mBackgroundedIdleTimer.schedule(new TimerTask() {
    			
				@Override
				public void run() {
					if (gameServerConnected) {
						try {
							FileOutputStream out = openFileOutput(LOCAL_FILE, Context.MODE_APPEND);
							out.write("timeout".getBytes());
							out.close();
						} catch (IOException e) {
						}
					}
					stopSession();
					finish();
				}
			}, BACKGROUND_IDLE_TIMEOUT);
		}
    	
    	// Cleared last, so dialogs requested from now on are deferred to onResume.
    	isForeground = false;
	}

    /**
     * A non-zero mode presses input code 116 and a zero mode presses 117; the press is released
     * 150 ms later by a daemon timer only if sendInput accepted it, and GCGamePad.Pause gets 1 or
     * 0 either way.
     */
    private void sendSleepToGame( int mode ){
    	if( mode != 0 ){
			if( GCGamePad.sendInput(116, 1) ){
				Timer pauseButtonReleaseTimer = new Timer( "PauseButtonReleaseTimer", true );
				pauseButtonReleaseTimer.schedule( new TimerTask() {
					@Override
					public void run()
					{
						GCGamePad.sendInput(116, 0);
					}
				}, 150 );
			}
			GCGamePad.Pause(1);
		}
    	else{
			if( GCGamePad.sendInput(117, 1) ){
			Timer pauseButtonReleaseTimer = new Timer( "PauseButtonReleaseTimer", true );
				pauseButtonReleaseTimer.schedule( new TimerTask() {
					@Override
					public void run()
					{
						GCGamePad.sendInput( 117, 0 );
					}
				}, 150 );
			}
			GCGamePad.Pause(0);
		}
    }
    
	@Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// Stores the new intent, such as the one from the ongoing notification, so later getIntent
    	// calls see it; session extras are read only once, in onCreate.
    	setIntent(intent);
    }

    @Override
	protected void onResume() {
		super.onResume();
		//ナビゲーションバーとステータスバー非表示の処理
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
		}
	
		if(gcclientBufferView != null){
			gcclientBufferView.onResume();
		}
		
		if(gcclientNativeBufferView != null){
			gcclientNativeBufferView.onResume();
		}
		
		// Nulling the timer also tells connectServer that the activity is in the foreground again.
		if(mBackgroundedIdleTimer != null){
			mBackgroundedIdleTimer.cancel();
			mBackgroundedIdleTimer.purge();
			mBackgroundedIdleTimer = null;
		}
		
		setClientRunningNotification( false );

		// Defaults: gamepad shown, autozoom off, vibration off; vibration is enabled only when the
		// gamepad is shown.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		showGamepad = pref.getBoolean("streaming_gamepad_show_checkbox_key", true);
		autozoom_mode = pref.getBoolean("streaming_autozoom_checkbox_key", false);
		RelativeLayout view = (RelativeLayout)findViewById(R.id.gamepad_layout);
		if( view != null) view.setVisibility(View.VISIBLE);
		vibrationEnabled = showGamepad && pref.getBoolean( "streaming_vibration_checkbox_key", false );
		StreamingUiControl.Resume( showGamepad, vibrationEnabled , autozoom_mode );
		
		if( !transitToPreference ){
			// The flag is normally already false here, because onPause's preferences branch
			// cleared it, so the game is resumed on every return.
			sendSleepToGame(0);
		}
		transitToPreference = false;
		
		StreamingUiControl.closeMenuGuide();

		isForeground = true;
		
		// Shows an error that arrived while backgrounded, then dismisses a progress dialog that
		// connectServer could not dismiss then.
		if( mErrorFlag != 0 ) displayErrorDialog();
		if( mProgressDlg == 2 ) {
			dismissProgressDialog();
			mProgressDlg = 0;
		}
		
	}
	
	/**
	 * Does nothing below API 11. With run true it posts an ongoing notification, keyed by
	 * R.string.notification_message, that reopens this activity single-top (reaching onNewIntent);
	 * with false it cancels all of this app's notifications.
	 */
	private void setClientRunningNotification( boolean run ){
    	if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return ;
    	
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(run){
			Intent notificationIntent = new Intent( getApplicationContext(), StreamingModeActivity.class );
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0 );
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(getResources().getString(R.string.notification_message))
					.setOngoing(true)
					.setAutoCancel(true)
					.setTicker(getResources().getString(R.string.notification_ticker))
					.setContentIntent(pendingIntent);
			
			mNotificationManager.notify(R.string.notification_message, builder.build());
		}else{
			mNotificationManager.cancelAll();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	
	@Override
	protected void onDestroy() {

		SharedApplication.saveLastTime();
		SharedApplication.saveCrashCheck(false);
		// The dialog is dismissed only when the activity is in the foreground.
		if (isForeground) {
			dismissProgressDialog();
        }
		mProgressDlg = 0;
		setClientRunningNotification( false );
		unregisterReceiver( broadcastReceiver );
		unregisterReceiver( resumeBroadcastReceiver );
		
		if(mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
		gameServerConnected = false;
		clientNativeThread = null;
		gcclientBufferView = null;
		gcclientNativeBufferView = null;
		
		// kill the process directly
		android.os.Process.killProcess(android.os.Process.myPid());
		
		super.onDestroy();
	}
	
    /**
     * Runs the full onPause from the broadcast, pausing the game and arming the idle timer even
     * while the activity stays visible; the resume broadcast likewise runs onResume.
     */
    class StopSessionBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive( Context context, Intent intent ){

        	onPause();
        }
    }
    
    class ResumeSessionBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive( Context context, Intent intent ){

        	onResume();
            
        }
    }

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Joystick and other generic motion events go to GamepadHandler first; when it consumes an
		// event, the framework never sees it.
		if (mGamepadDeviceHandler != null) {
			if (mGamepadDeviceHandler.dispatchGenericMotionEvent(event)) {
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	public void onNewApplicationMessage(byte[] buffer, int length){
		
	}

	
	private void commonInit(){


		// Stays true until the native thread has created the client, blocking menu and settings
		// clicks meanwhile.
		sessionStartTaskProcessing = true;
		
		String hostname = null;
		int port = 0;
		String securityToken = null;
		long startTime = 0;
		
		{
			// With no extras, the defaults (null host and token, port 0, start time 0) make
			// startSession report the common error.
			Bundle bundle = getIntent().getExtras();
			if( bundle != null ){
				hostname = bundle.getString("hostname") ;
				port = bundle.getInt("port");
				securityToken = bundle.getString("securitytoken");
				startTime = bundle.getLong("starttime");
				mUserId = bundle.getString("userinfo");
				mSystemtype = bundle.getString( "systemtype" );
				mPurchased = bundle.getBoolean( "purchase" );
				mPlaytime = bundle.getInt( "playtime" );
			}
		}
		
		// Created before startSession because a valid session starts it there.
		mGCMouseDelay = new GCMouseDelay(mHandler);
		
		startSession( hostname, port , securityToken, startTime);

		StreamingUiControl.setmGCMouseDelay(mGCMouseDelay);
	}
	
	private boolean mClear;
	private void startSession( String hostname, int port, String securityToken, long time ){

		// The session needs a host, a token, a non-zero port and a start time no more than 5000 ms
		// old: a time stamped 6 s ago fails, while one in the future passes.
		if(hostname == null 
				|| port == 0 
				|| securityToken == null 
				|| System.currentTimeMillis() - 5000 > time )
		{

			// エラー
			String message = ErrorCodeManager.getCommonErrorMessage();
			String title = ErrorCodeManager.getCommonErrorTitle();
			setErrorDialog(title, message);
			if( isForeground ) displayErrorDialog();
			else mErrorFlag = 1;
			
		}else{
			
			
			// Defaults are 48000 Hz and 1024 frames; on API 17 and later the device's reported
			// frames-per-buffer replaces 1024, "0x200" and "0x100" switch to 44100 Hz, and a
			// positive DeviceInfo buffer size overrides the frame count, e.g. device 240 and
			// DeviceInfo 0 give 240 frames.
			int mSampleRate = 48000, mFrameCount = 1024;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
				String outputFramesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				if (outputFramesPerBuffer != null) {
					mFrameCount = Integer.parseInt(outputFramesPerBuffer);
				}
			}
				
			if (mSystemtype.equals("0x200") || mSystemtype.equals("0x100")) {
				mSampleRate = 44100;
			}
				
			int audioBufferSize = DeviceInfo.getAudiobufferSize();
			if (audioBufferSize > 0) {
				mFrameCount = audioBufferSize;
			}				
				
				
			Log.d(TAG, " decided sample rate " + mSampleRate + " decided frame size" + mFrameCount);
			GCGamePad.setOpenslesAudio( mSampleRate, mFrameCount);

			int decType = DeviceInfo.getDecoderConfiguration();
			// "0x100" and "0x101" use the Java buffer view with decoder selector 0; every other
			// type uses the native view with selector 1.
			if(mSystemtype.equals("0x100") || mSystemtype.equals("0x101")){
				gcclientBufferView = new GCClientBufferView(SharedApplication.getInstance().getApplicationContext());
				GCGamePad.set_decoder_type(0,decType);
			}else{
				gcclientNativeBufferView = new GCClientNativeBufferView(SharedApplication.getInstance().getApplicationContext());
				GCGamePad.set_decoder_type(1,decType);
			}
			
			// The mouse delay starts only after the client thread has been launched.
			startClient( hostname, port, securityToken );
			mGCMouseDelay.start();
		}
	}

	/**
	 * Waits in 100 ms steps until the native view reports a surface (only when that view exists),
	 * then creates the client; on result 0 it reports the connection, binds the native object,
	 * lifts the click block, and sets the touch input name 500 ms later unless endClient is set.
	 * Any other result leaves sessionStartTaskProcessing true.
	 */
	public class GCClientNativeThread extends Thread{
		boolean endClient = false;
		
		public GCClientNativeThread() {
			
			setName( "StreamingModeNativeThread" );
		}
		@Override
		
		public void run() {
			
			if(gcclientNativeBufferView != null)
			{
				 while(gcclientNativeBufferView.getSurfaceFlag() == false)
				 {
					 Sleep(100);
				 }
			}
			
			if( GCGamePad.CreateClient() == 0 ) {

				clientConnectedCallback();
				gc_set_object();

				try {
					sessionStartTaskProcessing = false;
					endClient = false;

					// set the touch input name after a short delay
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!endClient) {
								GCGamePad.setTouchInputName(INPUT_DEVICE_VALUE);
							}
						}
					}).start();
					
					
				} catch (Exception e) {

					Log.stackTrace( e );
				}
			}
		}
	}


	/**
	 * Sleeps the calling thread, ignoring interruption.
	 */
	private void Sleep( int millis ){
				 
		try{Thread.sleep( millis );}
		catch( InterruptedException e ){}
	}
			 
	public void startClient( String hostname, int port, String securityToken) {
		
		Log.d(TAG, "startClient");
		clientNativeThread = new GCClientNativeThread();
		// Address and token are handed over before the thread starts, so CreateClient sees them.
		GCGamePad.setServerAddress( hostname, port) ;
		GCGamePad.setSecurityToken( securityToken );
		clientNativeThread.start();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mGamepadDeviceHandler = new GamepadHandler(this);
		}
		
		// モニターする

		SharedApplication.saveCrashCheck(true);
	}
	
	/**
	 * Runs on the native thread. The connect work is posted to mHandler, and a 10 s render timer
	 * shows the common error on the UI thread unless renderCallbackForNative or stopSession cancels
	 * it first.
	 */
	public void clientConnectedCallback() {
		
		Message msg = mHandler.obtainMessage( MESSAGE_TYPE_CONNECT_SERVER );
		mHandler.sendMessage( msg );
		
		mRenderTimer = new Timer( "RenderTimer", true);
		mRenderTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// エラー
				final String message = ErrorCodeManager.getCommonErrorMessage();
				final String title = ErrorCodeManager.getCommonErrorTitle();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayError( title, message );
					}
				});
			}
		}, RENDER_TIMEOUT );
	}


	/**
	 * Shows a notice for close reasons 1 (idle timeout), 2 or 3 (paid time exceeded) and 13 (stuck
	 * connection); each dialog ends the session when dismissed. Any other reason ends the session
	 * and finishes without a dialog.
	 */
	protected void onStopNativeThread() {
		int reason = GCGamePad.getServerSideCloseReason();
		GCGamePad.getServerSideCloseKey();
		
		String message;
		String title;
		switch( reason ){
		case 1:
			message = SharedApplication.getInstance().getString(R.string.streaming_idle_timeout);
			title = SharedApplication.getInstance().getString(R.string.streaming_notice);
			setErrorDialog(title, message);
			if( isForeground ) displayErrorDialog();
			else mErrorFlag = 1;
			break;
		case 2:
		case 3:
			message = SharedApplication.getInstance().getString(R.string.streaming_paid_time_exceed);
			title = SharedApplication.getInstance().getString(R.string.streaming_notice);
			setErrorDialog(title, message);
			if( isForeground ) displayErrorDialog();
			else mErrorFlag = 1;
			break;
		case 13:
			message = SharedApplication.getInstance().getString(R.string.streaming_stuck_connection);
			title = ErrorCodeManager.getCommonErrorTitle();
			setErrorDialog(title, message);
			if( isForeground ) displayErrorDialog();
			else mErrorFlag = 1;
			break;
		default :
			
			stopSession();
			finish();
			break;
		}
		
	}

	/**
	 * Shows the dialog now in the foreground; otherwise stores it and flags it for onResume.
	 */
	public void displayError( String title, String message ){
		setErrorDialog(title, message);
		if( isForeground ) displayErrorDialog();
		else mErrorFlag = 1;
	}
	
	
	
	protected void onStopLocalSocketReceiverThread() {
		
		stopSession();
	}
	
	/**
	 * Called from the UI thread and from the idle timers' threads. Order matters: the web session
	 * is told to stop, the client is stopped before its views are dropped and the native client
	 * destroyed, the render timer is cancelled so it cannot show an error afterwards, and the
	 * mouse delay is detached from StreamingUiControl as well.
	 */
	private void stopSession(){

		String[] broadcastList = {
				"jp.ralrerio.browser.stopWebSession",
		};
		for (String b : broadcastList) {
			sendBroadcast( new Intent(b) );
		}

		// While backgrounded the dialog cannot be dismissed here, so only the state is recorded.
		if (isForeground) {
			dismissProgressDialog();
        }else
			mProgressDlg = 1;
		GCGamePad.stopClient();
		
		if( gcclientBufferView != null  ){
			gcclientBufferView.exitView();
			gcclientBufferView = null;
		}
		
		if( gcclientNativeBufferView != null  ){
			gcclientNativeBufferView = null;
		}
		GCGamePad.DestroyClient();
		if( mRenderTimer != null ){
			mRenderTimer.cancel();
			mRenderTimer.purge();
			mRenderTimer = null;
		}

		StreamingUiControl.stopSession();

		if( mGCMouseDelay != null ){
			mGCMouseDelay.Stop();
			mGCMouseDelay = null;
			StreamingUiControl.setmGCMouseDelay(null);
		}
		
		gameServerConnected = false;
		sessionStartTaskProcessing = false;
		mNotificationManager.cancelAll();
	}

	/**
	 * Only stores the text; displayErrorDialog or the next onResume shows it.
	 */
	private void setErrorDialog( String title, String message ){
		mErrorMessage = message;
		mErrorTitle = title;
	}

	private String mErrorMessage = null;
	private String mErrorTitle = null;
	/**
	 * Missing title or message falls back to the common error text; both OK and cancel end the
	 * session and finish, so every error dialog closes the activity.
	 */
	private void displayErrorDialog(){

		dismissProgressDialog();
		mProgressDlg = 0;
		
		if(mErrorTitle == null){
			mErrorTitle = ErrorCodeManager.getCommonErrorTitle();
		}
		
		if(mErrorMessage == null){
			mErrorMessage = ErrorCodeManager.getCommonErrorMessage();
		}
		
		// エラー
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this,R.style.GlusterDialogStyle);
		alertDlgBuilder.setTitle( mErrorTitle );
		alertDlgBuilder.setMessage( mErrorMessage );
		alertDlgBuilder.setIcon(R.drawable.ic_launcher);
		alertDlgBuilder.setPositiveButton( 
				getResources().getString(R.string.general_ok), 
				new DialogInterface.OnClickListener() {
    		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
			    dialog.dismiss();
			    stopSession();
			    finish();
		    }
		});
		
		alertDlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
		    	
			    dialog.dismiss();
			    stopSession();
			    finish();
				
			}
		});
		
		AlertDialog alertDlg = alertDlgBuilder.create();
		alertDlg.setOwnerActivity( this );
		alertDlg.show();
	}

	private void transition( Intent intent )
    {
    	startActivity( intent );
    	finish();
    }

	/** view control **/
	 private void transitToPreference(){
	    	
		 changeContext = true;
		    Intent intent = new Intent( getApplicationContext(), StreamingModePreferenceActivity.class );
		    intent.putExtra("gamepadmode",0);
			intent.putExtra("userinfo",mUserId);
		    intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		    startActivity( intent );
		   
		    
	    }
	 
	 /**
	  * Runs on mHandler's thread. Marks the server connected and settles the progress dialog; if
	  * the activity is already in the background (idle timer present), it waits 500 ms and, unless
	  * preferences are opening, posts the notification and pauses the game so a session that
	  * connects in the background is paused too.
	  */
	 public void connectServer(){
		 
		
		 gameServerConnected = true;
		 
		 // UI周りの処理
		 if ( isForeground ) {
			 dismissProgressDialog();
			 mProgressDlg = 0;
		 }
		 else mProgressDlg = 2;
		 
		 
		 	Log.d(TAG, "Sorata connect with network");
			// バックグランドで接続された場合でプリファレンスから戻ってこない場合の対処
			if(mBackgroundedIdleTimer != null){
				try{
					Thread.sleep( 500 );
				}
				catch( InterruptedException e ){
						Log.stackTrace( e );
				}
				Log.d(TAG, "Sorata connect with network " + "  STOP" );
				if(!transitToPreference){
					
					Log.d(TAG, "Sorata connect with network " + "  STOP EXEC" );
					setClientRunningNotification( true );
					sendSleepToGame(1);
				}
			}
	 }
	
	
	
	/**
	 * Called by native code; the close handling runs on the UI thread because it may show a dialog
	 * or finish the activity.
	 */
	public static void stopCallbackForNative(){
		m_bstartingGame = false;
		mStreamingModeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "StreamingModeNativeThread callback");
				mStreamingModeActivity.onStopNativeThread();
			}
		});
	}

	public void renderCallback(){
	}

	/**
	 * The first rendered frame cancels the render timeout; afterwards only the Java buffer view is
	 * asked to render, and only while connected.
	 */
	public static void renderCallbackForNative(){
		if( mRenderTimer != null ){
			mRenderTimer.cancel();
			mRenderTimer.purge();
			mRenderTimer = null;
		}
		if( gameServerConnected ){
			if( gcclientBufferView != null && !m_bInputonly ){
				gcclientBufferView.requestRender();
			}
		}
	}

	/**
	 * Parses text messages from the game server. An INPUTCONFIG naming the game or "ribbon" marks
	 * the game as starting; an INPUTCONFIG containing "portal" either stops the client (game
	 * already starting) or sends the start message, then returns; any other config name triggers
	 * the "other game" failure; a GAMESTART status other than 1 triggers the start failure.
	 */
	public static void recvAppMsgCallbackForNative( String message ){

		int bGameidx, bRibbonidx, bInputConfigIdx, bStart;
		bGameidx = message.indexOf("INPUTCONFIG:TechnoBrainATC4Cts");
		bRibbonidx = message.indexOf("INPUTCONFIG:ribbon");
		bInputConfigIdx = message.indexOf("INPUTCONFIG:");
		bStart = message.indexOf("GAMESTART:");
		
		Log.d(TAG, "StreamingModeNativeThread callback");

		// game start
		if( bGameidx != -1 || bRibbonidx != -1 ){
			Log.d("game " + bGameidx + " ribbon " + bRibbonidx );
			m_bstartingGame = true;
		}

		// game input config
		if( bInputConfigIdx != -1 ){

			int portal = message.indexOf("portal");
			if( portal != -1 ){
				
				// もしすでにスタートしていた場合は終了
				if( m_bstartingGame ){
					
					Log.d(TAG, "StreamingModeNativeThread callback");
					GCGamePad.stopClient();
					
				}
				else{

					// 起動メッセージ送信
					mStreamingModeActivity.sendStartGameMsg();
					m_bstartingGame = true;
				}
				return ;
			}
			
			// Skips the 10 characters of "PUTCONFIG:" to the name: "INPUTCONFIG:ribbon:1" gives
			// start 12 and end 18, so the name is "ribbon", which is then mapped to the game's own
			// name.
			int start = message.indexOf("PUTCONFIG:");
			int end = -1;
			if( start != -1 ){
				start += 10;	//strlen("PUTCONFIG:");
				end = message.indexOf(":",start );
			}
			
			if( start != -1 && end != -1 ){
				gamepad_name = message.substring(start, end );
				if( gamepad_name.equals("ribbon")){
					gamepad_name = "TechnoBrainATC4Cts";
				}
				
				if( !gamepad_name.equals("TechnoBrainATC4Cts") ){
					Message msg = mHandler.obtainMessage( MESSAGE_TYPE_FAIL_START_OTHER );
					mHandler.sendMessage( msg );
					return ;
				}else{
					if( !m_bConnectGame ){
						Bundle b = new Bundle();
						int[] val = new int[2];
						val[0] = 0;
						val[1] = 0;
						b.putIntArray( MESSAGE_KEY, val );
						Message msg = mHandler.obtainMessage( MESSAGE_TYPE_GAME_CONFIG );
						msg.setData(b);
						mHandler.sendMessage( msg );
						m_bConnectGame = true;
					}
				}
			}
		}
		

		// GAME START
		if( bStart != -1 ){
			Log.d("GAME START " + message );
			// Reads the status between "GAMESTART:" and ';': "GAMESTART:1;" passes,
			// "GAMESTART:-3;" posts MESSAGE_TYPE_FAIL_START with -3 under MESSAGE_ERROR.
			Pattern pattern = Pattern.compile("GAMESTART:([-|\\d]+);");
			Matcher matcher = pattern.matcher(message);
			if(matcher.find()){
				int status = Integer.parseInt(matcher.group(1));
				if( status != 1 ){
					Bundle b = new Bundle();
		    		b.putInt( MESSAGE_ERROR, status );
		    		Message msg = mHandler.obtainMessage( MESSAGE_TYPE_FAIL_START );
		    		msg.setData( b );
		    		mHandler.sendMessage( msg );
					return ;
				}
			}
		}
		
		if( message.indexOf("GC_ExitFromSystemMenuConfirmation") != -1 ){
			m_bSystemEnd = true;
		}
	}
	
	/**
	 * Presses BUTTON9 and releases it 100 ms later on a daemon timer, but only if the press was
	 * accepted.
	 */
	private void sendSelectToGame(){
		
		if( GCGamePad.sendInput( GC_AXIS_BUTTON_9, 1 ) ){
			Timer pauseButtonReleaseTimer = new Timer( "PauseButtonReleaseTimer", true );
			pauseButtonReleaseTimer.schedule( new TimerTask() {
				@Override
				public void run()
				{
					GCGamePad.sendInput( GC_AXIS_BUTTON_9, 0 );
				}
			}, 100 );
		}
	}
	
	/**
	 * Same press-and-release pattern as sendSelectToGame, using the PAUSE button.
	 */
	private void sendPauseToGame(){
		
		if( GCGamePad.sendInput( GC_AXIS_PAUSE_BUTTON, 1 ) ){
			Timer pauseButtonReleaseTimer = new Timer( "PauseButtonReleaseTimer", true );
			pauseButtonReleaseTimer.schedule( new TimerTask() {
				@Override
				public void run()
				{
					GCGamePad.sendInput( GC_AXIS_PAUSE_BUTTON, 0 );
				}
			}, 100 );
		}
	}

	/**
	 * Builds "GAMESTART:<name>;p<userId>;1;-1;" for a purchase or
	 * "GAMESTART:<name>;p<userId>;0;<playtime>;" otherwise, e.g. user "abc" with 30 gives
	 * "...;pabc;0;30;". The flag is set before sending, so a failed send is not retried; returns
	 * false when nothing was sent.
	 */
	private boolean sendStartGameMsg(){
		if( m_bStartGameMsg == false && m_bInputonly == false )
		{
			m_bStartGameMsg = true;
			String msg ;
			if( mPurchased ){
				msg = String.format("GAMESTART:%s;p%s;1;-1;", "TechnoBrainATC4Cts", mUserId );
			}else{
				msg = String.format("GAMESTART:%s;p%s;0;%d;", "TechnoBrainATC4Cts", mUserId, mPlaytime );
			}
			Log.d( msg );
			return GCGamePad.sendAppMessage( msg );
		}
		return false;
	}

	/**
	 * Native binding, called once from the native thread after the client has been created.
	 */
	private static native void gc_set_object();

	@Override
	public void onClick(View v) {
		
		// StreamingUiControl sees every click, even while the session is still starting.
		StreamingUiControl.Click(v);
		
		if(sessionStartTaskProcessing) return;
		int id = v.getId();
		switch(id) {

		// システムメニュー
		case R.id.system_menu:
				
				Resources res = getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GlusterDialogStyle);
				builder.setTitle( "" )
				.setMessage( res.getString(R.string.streaming_preference_end_game_dialog_header) )
				.setPositiveButton( res.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming presses and at once releases input code 65535; cancelling
						// re-applies the immersive full-screen flags.
						GCGamePad.sendInput(65535, 1);
						GCGamePad.sendInput(65535, 0);
					}
				})
				.setNegativeButton(res.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//ナビゲーションバーとステータスバー非表示の処理
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
							getWindow().getDecorView().setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
											| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
											| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
						}
					}
				})
				.show();
				break;
				
		case R.id.settings:
			StreamingUiControl.vibration();
			// The flag is set after the preference screen is requested; onPause reads it.
			transitToPreference();
			transitToPreference = true;
			break;
		}
	}
	

	@Override
	public boolean onTouchEvent( MotionEvent event ){
		
		
		// Consumes a pending layout change before handing the event on.
		if( changeContext ){
			changeContext = false;
			FocusChange();
		}

		// Every touch is routed to StreamingUiControl with the handler, and the event is always
		// reported as consumed.
		StreamingUiControl.onTouchEvent( mHandler, event, showGamepad );
		
		return true;
	}
	
	public static void setScaleFlag(int flag){
		mScalingFlag = flag;
	}
	
	public static void setScalePoint(float basex, float basey){
		mOldX = basex;
		mOldY = basey;
	}
	
	/**
	 * A non-zero scale is kept only while scaling is active and its percentage is posted as
	 * status, e.g. 1.5 gives "150%". Scrolling is half the movement since the last point: from
	 * (100, 200) to (140, 180) gives (20, -10). A point with x or y equal to 0 is ignored.
	 */
	public static void setScale(float scale, float x, float y)
	{
		if( scale != 0 && mScalingFlag != SCALING_CLEAR )
		{
			mScale = scale;
			String status = String.format("拡大・縮小モード（%3.0f%%）", scale*100);
			
			Bundle b = new Bundle();
			
			b.putString( MESSAGE_STATUS, status );
			Message msg = mHandler.obtainMessage( MESSAGE_TYPE_MOUSE_STATUS );
			msg.setData( b );
			mHandler.sendMessage(msg);
		}
		
		if( x != 0 && y != 0)
		{
			float scrollx = (x - mOldX) / 2;
			float scrolly = (y - mOldY) / 2;
			
			mOldX = x;
			mOldY = y;
			
			if(null != gcclientBufferView) gcclientBufferView.setScale(mScale, scrollx, scrolly);
			if( null != gcclientNativeBufferView ) gcclientNativeBufferView.setScale( mScale, scrollx, scrolly );
		}
	}

	/**
	 * Clearing the status text is posted so it runs on the handler's thread.
	 */
	public static void clearScale()
	{
		Message msg = mHandler.obtainMessage( MESSAGE_TYPE_MOUSE_STATUS_CLEAN );
		mHandler.sendMessage(msg);
	}
	
	public static void stopScaling() {
		StreamingUiControl.stopScaling();
	}

	private class GamepadViewGroup extends FrameLayout {
		public GamepadViewGroup(Context context) {
			// Built on the application context instead of the activity; onLayout only defers to
			// FrameLayout.
			super(context.getApplicationContext());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}

}
