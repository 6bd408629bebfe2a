/*
 * Shows a settings screen of links and account details, using a user info string taken from the
 * launching Intent's "userinfo" extra. onCreate fills a key-to-URL map and shows the campaign
 * entry only before a fixed cutoff. It then registers this activity as click listener for every
 * mapped key, so the map and the XML preferences must stay in step. onPreferenceClick looks the
 * clicked key up in that map and opens either an external browser or WebViewContainerActivity. The
 * back key and the title button both return to GCBrowserActivity, and transition() starts the next
 * activity and finishes this one.
 */
package jp.ralrerio.browser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.tb.kan4.activity.WebViewContainerActivity;
import jp.co.tb.kan4.cts.R;
import jp.ralrerio.util.ApplicationInfo;

public class BrowserPreferenceActivity extends PreferenceActivity implements View.OnClickListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{

	/**
	 * Keys under which loadDetailData reads purchase details from this activity's private
	 * preferences.
	 */
	private static final String KEY_PAYLOAD			= "PAYLOAD";
	private static final String KEY_ITEMTYPE			= "ITEMTYPE";
	private static final String KEY_ORDERID			= "ORDERID";
	private static final String KEY_PACKAGENAME		= "PACKAGENAME";
	private static final String KEY_PURCHASE_STATE	= "PURCHASESTATE";
	private static final String KEY_TOKEN			= "TOKEN";
	private static final String KEY_ORIGINAL			= "ORIGINAL";
	private static final String KEY_SIG				= "SIGNATURE";
	
	private static final String PREFERENCE_KEY_LINK_INQUIRY = "streaming_preference_link_inquiry";
	private static final String PREFERENCE_KEY_LINK_CAMPAIN = "browser_preference_campain";
	private static final String PREFERENCE_KEY_LINK_GAMEINFO = "browser_preference_gameinfo";
	private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";
	private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";
	private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";
	
	private static final int END_GAME_DIALOG = 1;
	


	// ゲーム情報ページのURL（外部ブラウザで開く）
	private static String URL_GAMEINFO = "https://gameinfo.example/sp/app/index.html"; 


	
	
	// 起動時のIntentから受け取るユーザー情報
	private static String Game_user_info;


	// Preferenceのキーとリンク先URLの対応
	private HashMap<String, String> linkPreferenceKeyUrlMap = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
	{
		// The inquiry and FAQ URLs come from WebViewContainerActivity; the campaign entry is added
		// in onCreate, and only while the campaign runs.
		put(PREFERENCE_KEY_LINK_INQUIRY, WebViewContainerActivity.URL_INQUIRY);
		put(PREFERENCE_KEY_LINK_GAMEINFO,URL_GAMEINFO);
		put(PREFERENCE_KEY_LINK_FAQ, WebViewContainerActivity.URL_FAQ);
	}};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The value is held in a static field, so it outlives this instance and is read again by
		// onPreferenceClick; when there are no extras, the value from an earlier launch remains.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			Game_user_info = b.getString("userinfo");
		}
		
		LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
				inflate(R.layout.streaming_preference_listview, null);

		setContentView(linearLayout);
		addPreferencesFromResource(R.xml.browser_preference);
		
		
		// The category is needed only to remove the campaign entry once the cutoff has passed.
		PreferenceCategory pc = (PreferenceCategory)findPreference("browser_preference_category");
		
		//キャンペーンのリンク
		Preference campain = findPreference(PREFERENCE_KEY_LINK_CAMPAIN);
		
		SpannableString campainTitle = new SpannableString("\u2605\u2606\u30ad\u30e3\u30f3\u30da\u30fc\u30f3\u306e\u5fdc\u52df\u306f\u3053\u3061\u3089\u2606\u2605");
		// Colors the whole title opaque yellow.
		campainTitle.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, campainTitle.length(), 0);
		campain.setTitle(campainTitle);
		
		// キャンペーン期間内かどうかを判定する
		Calendar date = Calendar.getInstance();
		date.getTime();
		
		//期限を2016/11/6 0:00に設定
		Calendar backtimeCal = Calendar.getInstance();
		// Calendar months are zero-based, so 10 is the eleventh month; set() leaves the
		// milliseconds at their current value, so the cutoff can fall up to a second after
		// 0:00:00.
		backtimeCal.set(2016, 10, 6, 0,0,0);
		
		/* 期限内の場合はキャンペーンへのリンクを設定する */
		if(date.compareTo(backtimeCal)<0){
			// URL_CAMPAIN is a format string whose placeholder receives the user info. This put
			// must come before the listener loop below, or the campaign entry gets no click
			// listener.
			String campainUrl = String.format(WebViewContainerActivity.URL_CAMPAIN, Game_user_info);
			linkPreferenceKeyUrlMap.put(PREFERENCE_KEY_LINK_CAMPAIN, campainUrl);			
		}
		
		/* 期限を超えている場合キャンペーンのリンクを削除する */
		else{
			
			// Once the entry is removed, the campaign key is also absent from the map, so the loop
			// below never looks it up.
			pc.removePreference(campain);
			
		}
		
		
	
		// Both this button and the hardware back key end in backToGame.
		Button done = (Button) findViewById(R.id.title_image_left_button);
		done.setText(R.string.streaming_preference_back_button_label);
		done.setBackgroundResource(R.drawable.setting_01_selector);
		done.setOnClickListener(this);
		
		// add OnclickListener.
		Iterator<Map.Entry<String, String>> iterator = linkPreferenceKeyUrlMap.entrySet().iterator();
		Map.Entry<String, String> entry;
		// Every key in the map must name a preference in the XML, because findPreference would
		// return null here and the call on it would throw.
		while (iterator.hasNext()) {
			entry = iterator.next();
			findPreference(entry.getKey()).setOnPreferenceClickListener(this);
		}

		
		// show application version.
		findPreference(PREFERENCE_KEY_VERSION).setSummary(ApplicationInfo.getAppVersionName(ApplicationInfo.getApplicationPackageName()));

		//show userInformation
		//ユーザー情報をXXXX-XXXX--XXXXのように構成
		String userinfo = Game_user_info.substring(0,4) + "-" + Game_user_info.substring(4,4+4) + "--" + Game_user_info.substring(8,8+4);
		// The userinfo string must be at least 12 characters long: for example, ABCDEFGHIJKL is
		// shown as ABCD-EFGH--IJKL, and any characters past the twelfth are dropped.
		findPreference(PREFERENCE_KEY_USER_INFORMATION).setSummary(userinfo);
		
		
		// keep screen on.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window flag and the view flag both keep the display on while this screen is shown.
		linearLayout.setKeepScreenOn(true);
	}

	/**
	 * Builds a text report from the saved purchase fields, with one label per field; a missing
	 * string prints as null and a missing number as 0, and the long read under KEY_PACKAGENAME is
	 * printed under the PURCHASE TIME label.
	 */
	private String loadDetailData()
	{
        SharedPreferences setting = getPreferences(MODE_PRIVATE);

        String payload			= setting.getString(KEY_PAYLOAD, null);
		String item_type		= setting.getString(KEY_ITEMTYPE, null);
        String order_id			= setting.getString(KEY_ORDERID, null);
        long package_name		= setting.getLong(KEY_PACKAGENAME, 0);
        int purchase_state		= setting.getInt(KEY_PURCHASE_STATE, 0);
        String token			= setting.getString(KEY_TOKEN, null);
        String original			= setting.getString(KEY_ORIGINAL, null);
        String sig				= setting.getString(KEY_SIG, null);

        String detailData = "";
        detailData = detailData + "PAYLOAD:"		+ payload + "\n";
        detailData = detailData + "ITEMTYPE:"		+ item_type + "\n";
        detailData = detailData + "ORDERID:"		+ order_id;
        detailData = detailData + "PURCHASE TIME:"	+ Long.toString(package_name) + "\n";
        detailData = detailData + "PURCHASE STATE:"	+ Integer.toString(purchase_state) + "\n";
        detailData = detailData + "TOKEN:"			+ token + "\n";
        detailData = detailData + "ORIGINAL:"		+ original + "\n";
        detailData = detailData + "SIGNATURE:"		+ sig;
		
		return detailData;
	}
	

	@Override
	public boolean dispatchKeyEvent(KeyEvent args){
		// Only the key-down of back is consumed; returning true keeps the default back handling
		// from finishing the activity without reopening the game.
		if(args.getAction() == KeyEvent.ACTION_DOWN &&
				args.getKeyCode() == KeyEvent.KEYCODE_BACK){
			backToGame();

			return true;
		}

		return super.dispatchKeyEvent(args);
	}
	
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
    }
	
	
	@Override
	protected void onPause() {
    	super.onPause();
    }
	
	
	@Override
	protected void onResume() {
    	super.onResume();
		}



		//OnClick設定UI
		@Override
		public void onClick(View v) {
		// Only the title bar button is handled; any other view passed here does nothing.
		if (v.getId() == R.id.title_image_left_button) {
			backToGame();
		}
	}
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only preferences whose keys are in the map get this listener, so url is non-null for
		// every key that reaches here.
		String key = preference.getKey();
		String url = linkPreferenceKeyUrlMap.get(key);
		
		// The user info is sent as the notes parameter, appended directly to the mapped URL text
		// with no separator added here.
		if(key.equals(PREFERENCE_KEY_LINK_INQUIRY)){
			//特定のキーであれば追加IDを与える
			url = url + "ref=singleApp&notes=" + Game_user_info + "&title=SampleTitleCts";
		}

		
		//ブラウザの起動は別アプリを呼び出すので、Activity管理において別枠とする
		if(key.equals(PREFERENCE_KEY_LINK_GAMEINFO)){
			
			
			// ACTION_VIEW hands the URL to another app, and this activity is not finished, so
			// going back from the browser returns to this screen.
			Intent intentExternalBrowser =
					new Intent(Intent.ACTION_VIEW);
			
			intentExternalBrowser.setData(Uri.parse(url));			
			startActivity(intentExternalBrowser);
			return true;
		}
		
		transitToWebView = true;

		Intent i = new Intent(getApplicationContext(), WebViewContainerActivity.class);
		// intent temp url.
		i.putExtra(WebViewContainerActivity.INTENT_KEY_OPEN_URL, url);
		// intent back activity type.
		i.putExtra(WebViewContainerActivity.INTENT_KEY_BACK_ACTIVITY, WebViewContainerActivity.ACTIVITY_BACK_BROWSERPREFERENCEACTIVITY);

		transition(i);
		return true;
	}

	// Back game.
	private void backToGame(){
		Intent intent = new Intent(getApplicationContext(), GCBrowserActivity.class);
        // setFlags replaces any other flags on this Intent with
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        transition(intent);
	}
	
	// change activity.
	private boolean transitToStreamingModeActivity = false;
	private boolean transitToWebView = false;
	/**
	 * Starts the target and then finishes this activity, so this screen is not left on the back
	 * stack.
	 */
	private void transition(Intent intent){
		startActivity(intent);
		finish();
	}



	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true accepts every new value unchanged.
		return true;
	}
}
