/*
 * Settings screen opened over the streaming game. It copies the gamepad mode and user info from
 * the launching intent's extras into static fields. It shows the preference list inside a custom
 * layout with a title-bar back button, and opens link preferences in WebViewContainerActivity,
 * naming this screen as the place to return to. The back key and the back button both start
 * StreamingModeActivity and finish this screen. The lifecycle callbacks broadcast a stop or resume
 * of the streaming session, unless a transit flag marks a move made by this screen itself; in that
 * case pause or resume clears the flags instead.
 */
package jp.co.tb.kan4.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.tb.kan4.cts.R;
import jp.ralrerio.util.ApplicationInfo;

@SuppressWarnings("deprecation")
public class StreamingModePreferenceActivity extends PreferenceActivity implements View.OnClickListener,
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Set just before moving to the game or the web view so the next leave, pause or resume
     * callback skips its broadcast. Whichever of pause or resume runs first with a flag set clears
     * both flags.
     */
    private boolean transitToStreamingModeActivity = false;
    private boolean transitToWebView = false;

    /**
     * Both fields are static, so their values outlive this instance and stay until a later launch
     * with extras replaces them.
     */
    private static int GamePad_mode_enable;
    private static String Game_user_info;
    private static final int END_GAME_DIALOG = 1;

    /**
     * Keys of the purchase detail fields that loadDetailData reads from this activity's private
     * SharedPreferences.
     */
    private static final String KEY_ITEMTYPE = "ITEMTYPE";
    private static final String KEY_ORDERID = "ORDERID";
    private static final String KEY_ORIGINAL = "ORIGINAL";
    private static final String KEY_PACKAGENAME = "PACKAGENAME";
    private static final String KEY_PAYLOAD = "PAYLOAD";
    private static final String KEY_PURCHASETIME = "PURCHASETIME";
    private static final String KEY_PURCHASE_STATE = "PURCHASESTATE";
    private static final String KEY_SIG = "SIGNATURE";
    private static final String KEY_SKU = "SKU";
    private static final String KEY_TOKEN = "TOKEN";

    /**
     * Preference keys. Every key passed to findPreference in onCreate must exist in the loaded
     * XML, because the result is used without a null check and a missing one throws
     * NullPointerException during creation.
     */
    protected static final String PREFERENCE_KEY_VIBRATION = "streaming_vibration_checkbox_key";
    protected static final String PREFERENCE_KEY_AUTO_ZOOM = "streaming_autozoom_checkbox_key";
    protected static final String PREFERENCE_KEY_SHOW_GAMEPAD = "streaming_gamepad_show_checkbox_key";
    protected static final String PREFERENCE_KEY_GAMEPAD_MODE = "streaming_gamepad_mode_checkbox_key";
    protected static final String PREFERENCE_KEY_FADEOUT_GAMEPAD = "streaming_gamepad_fadeout_checkbox_key";
    private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";
    private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";
    private static final String PREFERENCE_KEY_LINK_INQUIRY = "streaming_preference_link_inquiry";
    private static final String PREFERENCE_KEY_LINK_LICENSE = "streaming_preference_link_license";
    private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";
    /**
     * Maps each link preference key to the URL it opens. onCreate registers a click listener for
     * every key here, and onPreferenceClick looks the clicked key up again, so a new link needs
     * both an entry here and a preference with the same key.
     */
    private HashMap<String, String> linkPreferenceKeyUrlMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(PREFERENCE_KEY_LINK_INQUIRY, WebViewContainerActivity.URL_INQUIRY);
            put(PREFERENCE_KEY_LINK_LICENSE, WebViewContainerActivity.URL_LICENSE);
            put(PREFERENCE_KEY_LINK_FAQ, WebViewContainerActivity.URL_FAQ);
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are absent when WebViewContainerActivity starts this screen again on its back
        // path, so the static values from the earlier launch are kept rather than reset.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // intentからゲームパッドモードとユーザ情報を取得し、変数に格納する
            GamePad_mode_enable = extra.getInt("gamepadmode");
            Game_user_info = extra.getString("userinfo");
        }

        // The custom layout is set before the preferences are added. PreferenceActivity places
        // them in the layout's ListView with id android.R.id.list, so the layout must contain one.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.streaming_preference_listview, null);
        setContentView(layout);

        addPreferencesFromResource(R.xml.streaming_preference);

        // 左上の戻るボタンにイベントリスナ追加
        Button back = (Button) findViewById(R.id.title_image_left_button);
        back.setText(R.string.streaming_preference_back_button_label);
        back.setBackgroundResource(R.drawable.setting_01_selector);
        // onClick dispatches on the view id, and this button's id is the only one it handles.
        back.setOnClickListener(this);

        // WebViewで表示するURLのPreferenceにイベントリスナ追加
        for (Map.Entry<String, String> entry : linkPreferenceKeyUrlMap.entrySet()) {
            findPreference(entry.getKey()).setOnPreferenceClickListener(this);
        }

        // 自動ズーム補正のチェックボックスの取得
        CheckBoxPreference autoZoom = (CheckBoxPreference) findPreference(PREFERENCE_KEY_AUTO_ZOOM);

        // バージョン表記を追加
        findPreference(PREFERENCE_KEY_VERSION).setSummary(
                ApplicationInfo.getAppVersionName(ApplicationInfo.getApplicationPackageName()));

        // ユーザ情報表記を追加
        // The summary shows the first 12 characters as three groups of four, the last two joined
        // by a double hyphen: "abcdefghijkl" shows as "abcd-efgh--ijkl". Game_user_info needs at
        // least 12 characters or substring throws; it is null in a new process started without
        // extras, and then no user info is shown.
        if (Game_user_info != null) {
            String showUserInfo = Game_user_info.substring(0, 4) + "-" + Game_user_info.substring(4, 8)
                    + "--" + Game_user_info.substring(8, 12);
            findPreference(PREFERENCE_KEY_USER_INFORMATION).setSummary(showUserInfo);
        }

        /** 設定画面でもスリープ禁止 */
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout.setKeepScreenOn(true);
    }

    /**
     * Builds a text dump of the stored purchase details as labelled fields joined with newlines. A
     * key that was never stored reads as the string null for text fields and as 0 for the numeric
     * ones.
     */
    private String loadDetailData() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // 購入情報の詳細をキーと共に取得
        String payload = pref.getString(KEY_PAYLOAD, null);
        String itemType = pref.getString(KEY_ITEMTYPE, null);
        String orderID = pref.getString(KEY_ORDERID, null);
        long purchaseTime = pref.getLong(KEY_PACKAGENAME, 0);
        int purchaseState = pref.getInt(KEY_PURCHASE_STATE, 0);
        String token = pref.getString(KEY_TOKEN, null);
        String original = pref.getString(KEY_ORIGINAL, null);
        String signature = pref.getString(KEY_SIG, null);
        // 取得したキーを文字列化して、戻り値とする
        String data = "PAYLOAD:" + payload + "\n" + "ITEMTYPE:" + itemType + "\n" + "ORDERID:"
                + orderID;
        // 購入時間は数値であるため、文字列化して、改行文字で結んで、戻り値として追加する
        data = data + "PURCHASE TIME:" + Long.toString(purchaseTime) + "\n";
        data = data + "PURCHASE STATE:" + Integer.toString(purchaseState) + "\n";
        data = data + KEY_TOKEN + ":" + token + "\n" + "ORIGINAL:" + original + "\n" + KEY_SIG + ":"
                + signature;

        // 文字列が帰る
        return data;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed and turned into backToGame. Every other
        // event, including the back key's up event, goes to the default dispatch.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        backToGame();
                        return true;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        // Home, recents and similar exits arrive here with both flags false and broadcast a stop.
        // The onPause of the same exit sends another one, so receivers can get the stop twice.
        super.onUserLeaveHint();
        // ユーザーのアクション(Home、Recentactivityなど)を検知 、他のactivityに行くのか、再生ボタンを押す
        if (transitToStreamingModeActivity == false && transitToWebView == false) {
            // バックランチャーに落ちる等
            final String actions[] = {
                "jp.co.tb.kan4.stopStreamingSession",
            };
            for (int i = 0; i < actions.length; i++) {
                final String act = actions[i];
                final Intent intent = new Intent(act);
                sendBroadcast(intent);
            }
        }
        // Own navigation leaves the flags set for the onPause that follows.
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause not caused by this screen's own navigation, such as another app coming to the
        // front, stops the session. A pause after backToGame or a link tap resets both flags
        // instead.
        if (transitToStreamingModeActivity == false && transitToWebView == false) {
            // 言葉はpauseだけどランチャー系のやつはこっち
            final String actions[] = {
                "jp.co.tb.kan4.stopStreamingSession",
            };
            for (int i = 0; i < actions.length; i++) {
                final String act = actions[i];
                final Intent intent = new Intent(act);
                sendBroadcast(intent);
            }
        } else {
            transitToStreamingModeActivity = false;
            transitToWebView = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new instance starts with both flags false, so the first resume after creation also
        // broadcasts a resume, as does each return after an outside pause.
        if (transitToStreamingModeActivity == false && transitToWebView == false) {
            final String actions[] = {
                "jp.co.tb.kan4.resumeStreamingSession",
            };
            for (int i = 0; i < actions.length; i++) {
                final String act = actions[i];
                final Intent intent = new Intent(act);
                sendBroadcast(intent);
            }
        } else {
            transitToStreamingModeActivity = false;
            transitToWebView = false;
        }
    }

    @Override
    public void onClick(View v) {

        // Only the title-bar back button is handled, and it behaves like the hardware back key.
        switch (v.getId()) {
            case R.id.title_image_left_button:
                // 左上の戻るボタンをタップ
                backToGame();
                break;

            default:
                break;
        }
    }

    private void setCheckBoxPreferenceResourcesToChangeFocusability(boolean GamePad_mode_enable) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String preferenceKey = preference.getKey();
        // The map holds the same constant object as URL_INQUIRY, which is why the reference
        // comparison below matches only the inquiry link. The FAQ and license URLs pass through
        // unchanged.
        String openUrl = linkPreferenceKeyUrlMap.get(preferenceKey);

        // FAQ以外のお問い合わせ場合は、ユーザが入力フォームにデバイス情報やユーザ情報を手動入力しなくかてよいようにする
        if (!preferenceKey.equals(PREFERENCE_KEY_LINK_FAQ)
                && openUrl == WebViewContainerActivity.URL_INQUIRY) {
            // Only the inquiry link gets parameters. URL_INQUIRY ends with "?", so these go on
            // directly as the query string: ref=singleApp&notes=<user
            // info>&title=TechnoBrainATC4Cts.
            openUrl = openUrl + "ref=singleApp" + "&notes=" + Game_user_info
                    + "&title=TechnoBrainATC4Cts";
        }

        // Set before leaving so the onPause that follows skips the stop broadcast and clears the
        // flag instead.
        transitToWebView = true;

        Intent intent = new Intent(getApplicationContext(), WebViewContainerActivity.class);
        // This back code makes WebViewContainerActivity start this screen again when the user goes
        // back from the page.
        intent.putExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL, openUrl);
        intent.putExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY,
                WebViewContainerActivity.ACTIVITY_BACK_STREAMINGMODEPREFERENCEACTIVITY);
        transition(intent);

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String preferenceKey = preference.getKey();

        if (preferenceKey.equals(PREFERENCE_KEY_SHOW_GAMEPAD)) {

        }
        // Returning true accepts every change, so the framework stores the new value.
        return true;
    }

    private void backToGame() {
        // Set before starting the game so the pause that follows skips the stop broadcast.
        transitToStreamingModeActivity = true;
        Intent intent = new Intent(getApplicationContext(), StreamingModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        transition(intent);
    }

    private void transition(Intent intent) {
        // Starting the next screen and then finishing this one keeps it off the back stack, so
        // each return creates a new instance through onCreate.
        startActivity(intent);
        finish();
    }

}
