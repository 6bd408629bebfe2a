/*
 * Settings screen shown during a streaming session. It shows the app version and a formatted user
 * id, opens link preferences in WebViewContainerActivity, and returns to StreamingModeActivity on
 * Back or the title button. Its lifecycle callbacks broadcast stop-session and resume-session
 * intents when the app is left or returned to. They skip this right after the screen starts one of
 * its own activities, which two flags mark. Every navigation starts the target and then finishes
 * this activity.
 */
package jp.co.tb.kan4.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.tb.kan4.cts.R;
import jp.ralrerio.util.ApplicationInfo;

public class StreamingModeInputOnlyPreferenceActivity extends PreferenceActivity implements View.OnClickListener,
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    protected static final String PREFERENCE_KEY_VIBRATION = "streaming_vibration_checkbox_key";
    protected static final String PREFERENCE_KEY_GAMEPAD_MODE =  "streaming_gamepad_mode_checkbox_key";
    protected static final String PREFERENCE_KEY_SHOW_GAMEPAD = "streaming_gamepad_show_checkbox_key";
    protected static final String PREFERENCE_KEY_FADEOUT_GAMEPAD = "streaming_gamepad_fadeout_checkbox_key";

    /**
     * Static and filled only from launch extras. A launch without extras keeps the values from an
     * earlier instance, or null in a fresh process.
     */
    private static String Game_user_info;
    private static int GamePad_mode_enable;


    private static final int END_GAME_DIALOG = 1;


    private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";

    private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";

    private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";


    private static final String KEY_SIG = "SIGNATURE";
    private static final String KEY_TOKEN = "TOKEN";

    private static final String KEY_PAYLOAD = "PAYLOAD";
    private static final String KEY_PACKAGENAME = "PACKAGENAME";
    private static final String KEY_ORDERID = "ORDERID";
    private static final String KEY_ITEMTYPE = "ITEMTYPE";

    private static final String KEY_ORIGINAL = "ORIGINAL";
    private static final String KEY_PURCHASE_STATE = "PURCHASESTATE";

    private static final String PREFERENCE_KEY_LINK_INQUIRY =  "streaming_preference_link_inquiry";


    private boolean m_bInputOnly;


    /**
     * Maps each link preference key to its base URL. onCreate calls setOnPreferenceClickListener
     * on findPreference for every key without a null check, so each key must exist in
     * R.xml.streaming_preference.
     */
    private HashMap<String, String> linkPreferenceKeyUrlMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(PREFERENCE_KEY_LINK_INQUIRY, WebViewContainerActivity.URL_INQUIRY);
            put(PREFERENCE_KEY_LINK_FAQ, WebViewContainerActivity.URL_FAQ);
        }
    };

    /**
     * Set just before starting another activity of this app. onUserLeaveHint skips its broadcast
     * while one is set, and the first of onPause or onResume to run afterwards clears both flags
     * and skips its broadcast.
     */
    private boolean transitToStreamingModeActivity = false;
    private boolean transitToWebView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            GamePad_mode_enable = extras.getInt("gamepadmode");
            Game_user_info = extras.getString("userinfo");
        }
        // The custom layout supplies the title bar whose left button is set up below;
        // addPreferencesFromResource then fills the preference list.
        LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.streaming_preference_listview, null);
        setContentView(layout);
        addPreferencesFromResource(R.xml.streaming_preference);

        Button backButton = (Button) findViewById(R.id.title_image_left_button);
        backButton.setText(R.string.streaming_preference_back_button_label);


        backButton.setBackgroundResource(R.drawable.setting_01_selector);
        backButton.setOnClickListener(this);


        for ( Map.Entry<String, String> entry : linkPreferenceKeyUrlMap.entrySet() ) {
            final Preference preference = findPreference(entry.getKey());
            preference.setOnPreferenceClickListener(this);
        }

        findPreference(PREFERENCE_KEY_VERSION).setSummary(ApplicationInfo.getAppVersionName(ApplicationInfo.getApplicationPackageName()));

        // Needs at least 12 characters, formatted as 4-4-4 with a double dash before the last
        // group. For example, "ABCDEFGHIJKL" becomes "ABCD-EFGH--IJKL". The value comes only from
        // the extras, so without them in a new process no user info is shown.
        if (Game_user_info != null) {
            String userInfo = Game_user_info.substring(0, 4) + "-" + Game_user_info.substring(4, 8) + "--" + Game_user_info.substring(8, 12);
            findPreference(PREFERENCE_KEY_USER_INFORMATION).setSummary(userInfo);
        }

        // Keeps the screen from sleeping through both the window flag and the root layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        layout.setKeepScreenOn(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back navigates; other keys and the Back key-up go to the default
        // handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            backToGame();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onResume() {

        super.onResume();

        // A resume after own navigation clears the flags without a broadcast. Any other resume,
        // including the first one after onCreate, sends the resume action.
        if(transitToStreamingModeActivity || transitToWebView){
            transitToStreamingModeActivity = false;
            transitToWebView = false;
        } else {
            // Each action in the array is broadcast as a bare intent with no extras.
            String[] resumeStreamingSessionAction = {
                    "jp.co.tb.kan4.resumeStreamingSession"
            };
            for (int i = 0; i < resumeStreamingSessionAction.length; i++) {
                String action = resumeStreamingSessionAction[i];
                Intent intent = new Intent(action);
                this.sendBroadcast(intent);
            }
        }


    }

    @Override
    protected void onPause() {

        super.onPause();


        // Leaving through backToGame or a link sends no stop broadcast here. The flags are
        // cleared, so a later pause reports normally.
        if(transitToStreamingModeActivity || transitToWebView){
            transitToStreamingModeActivity = false;
            transitToWebView = false;
        } else {
            String[] stopStreamingSessionAction = {
                    "jp.co.tb.kan4.stopStreamingSession"
            };
            for (int i = 0; i < stopStreamingSessionAction.length; i++) {
                String action = stopStreamingSessionAction[i];
                Intent intent = new Intent(action);
                this.sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Own navigation leaves the flags set for the onPause that follows.
        if(!transitToStreamingModeActivity && !transitToWebView){
            // When the user leaves by other means, onPause runs afterwards with the flags still
            // clear, so the stop action is broadcast twice.
            String[] stopStreamingSessionAction = {
                "jp.co.tb.kan4.stopStreamingSession"
            };
            for (int i = 0; i < stopStreamingSessionAction.length; i++) {
                String action = stopStreamingSessionAction[i];
                Intent intent = new Intent(action);
                this.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the title bar's left button is handled; other ids are ignored.
        switch (viewId) {
            case R.id.title_image_left_button:
                backToGame();
                break;
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        String key = preference.getKey();
        // Only keys of linkPreferenceKeyUrlMap get this listener, so the lookup finds a URL.
        String url = linkPreferenceKeyUrlMap.get(key);

        // Every link but the FAQ gets the parameters appended directly, so its base URL must
        // already end in "?" or "&" for them to parse.
        if(key.equals(PREFERENCE_KEY_LINK_FAQ) == false){
            // The raw user info is appended, not the dashed form. With "ABCDEFGHIJKL" the suffix
            // is ref=singleApp&notes=ABCDEFGHIJKL&title=SampleMakerApp, and with no user info,
            // notes gets the text null.
            url += "ref=singleApp&notes=" + Game_user_info+ "&title=SampleMakerApp";
        }


        // Set before transition, so the onPause caused by finish skips the stop broadcast.
        transitToWebView =true;
        Intent intent = new Intent(getApplicationContext(), WebViewContainerActivity.class);
        intent.putExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL, url);
        intent.putExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY,
                WebViewContainerActivity.ACTIVITY_BACK_STREAMINGMODEINPUTONLYPREFERENCEACTIVITY);

        transition(intent);

        return true;
    }

    private void backToGame() {
        transitToStreamingModeActivity = true;

        Intent newActivity = new Intent(getApplicationContext(), StreamingModeActivity.class);

        newActivity.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        transition(newActivity);
    }

    private void transition(Intent intent) {
        startActivity(intent);
        // Finishing keeps the settings screen off the back stack and brings on the onPause that
        // reads the flags.
        finish();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns true for every change, so the new value is always accepted.
        return true;
    }
}
